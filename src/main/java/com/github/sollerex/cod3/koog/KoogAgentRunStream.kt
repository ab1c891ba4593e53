/*
 * Runs an agent loop that streams model output, executes the tools the model asks for and feeds
 * their results back into the conversation. The loop ends when the model finishes, the iteration
 * cap is reached or the scope stops being active. The function resolves the model and streaming
 * client, filters the tool definitions through the skill overrides and builds the system prompt,
 * then compresses the history if needed. Each pass calls runStreamingIteration and branches on a
 * Completed or ToolRequests result. State shared across passes is the mutable conversation list
 * plus counters for consecutive errors and empty-response recoveries.
 */
package com.github.sollerex.cod3.koog

import com.github.sollerex.cod3.koog.glm.GlmNativeStreamingClient
import com.github.sollerex.cod3.koog.skills.SkillOverrides
import com.github.sollerex.cod3.services.metrics.Metric
import com.github.sollerex.cod3.settings.PluginSettingsState
import com.github.sollerex.cod3.toolWindow.chat.model.ChatMessage
import com.github.sollerex.cod3.toolWindow.chat.model.ChatRole
import com.github.sollerex.cod3.toolWindow.chat.model.ChatToolCall
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Reports results only through listener as ContentDelta, Completed or Error events. An
 * initialization failure emits Error and returns normally. A failure inside the loop emits Error
 * and is then rethrown. Cancellation is always rethrown without an Error event.
 */
internal suspend fun KoogAgentService.runKoogAgentStream(
    scope: CoroutineScope,
    modelIdOverride: String?,
    listener: (KoogStreamEvent) -> Unit,
    chatId: Int,
    agentMode: AgentExecutionMode,
    workspaceRootOverride: Path?,
    skillOverrides: SkillOverrides?,
    history: List<ChatMessage>,
) {
    val settings = PluginSettingsState.getInstance()
    // A non-null modelIdOverride wins over the model id stored in settings.
    val modelEntry = KoogModelCatalog.resolveEntry(modelIdOverride ?: settings.koogModelId)
    // Only IllegalStateException is caught here; any other exception from the factory escapes
    // before the outer try block, so no Error event is emitted for it.
    val streamingClient = try {
        KoogExecutorFactory.createStreamingClient(settings, modelEntry.provider)
    } catch (ex: IllegalStateException) {
        metrics.collect(
            Metric.MetricID.ERROR,
            mapOf(
                Metric.MetricParams.ERROR.key to (ex.message ?: "LLM init failed"),
                Metric.MetricParams.MODE.key to "agent",
                Metric.MetricParams.MODEL.key to modelEntry.id,
                Metric.MetricParams.PROVIDER.key to modelEntry.provider.name,
            ),
        )
        listener(KoogStreamEvent.Error(ex))
        return
    }

    val allToolDefinitions = buildToolDefinitions(chatId, agentMode, workspaceRootOverride, listener)
    // The skill filter runs before the prompt is built, so the prompt only describes the tools the
    // loop can actually dispatch.
    val toolDefinitions = applySkillToolFilter(allToolDefinitions, skillOverrides)
    val systemPrompt = buildStreamingSystemPromptWithSkill(
        toolDefinitions.values,
        agentMode,
        skillOverrides,
        GlmNativeStreamingClient.isConfiguredForNativeGlm(settings, modelEntry.model.id),
    )

    // Compress long conversation history before the agent loop
    val compressionService = HistoryCompressionService.getInstance(project)
    // Compression status lines are streamed to the listener as content deltas, so the user sees
    // them before any model output.
    val processedHistory = if (compressionService.shouldCompress(history)) {
        logger.info("Compressing conversation history (${history.size} messages)")
        listener(KoogStreamEvent.ContentDelta("[Compressing long conversation...]\n"))
        compressionService.compressHistory(history) { status ->
            listener(KoogStreamEvent.ContentDelta("$status\n"))
        }
    } else {
        history
    }

    // The incoming history list is copied; every message the loop adds goes into this copy.
    val conversation = processedHistory.toMutableList()
    try {
        var iterations = 0
        var consecutiveErrors = 0 // Track consecutive retryable errors
        var emptyResponseRecoveries = 0
        doomLoopDetector.reset() // Reset doom loop detector for this run
        thinkingEnforcer.reset() // Reset thinking enforcer for this run
        // A skill's maxIterations replaces the service-wide default when it is set.
        val effectiveMaxIterations = skillOverrides?.maxIterations ?: KoogAgentService.maxToolIterations
        val effectiveMinCompletionIterations =
            KoogAgentService.minCompletionIterations(agentMode, effectiveMaxIterations)

        // If the scope becomes inactive or the cap is reached, the loop falls through to the
        // "stopped after N steps" message below.
        while (scope.isActive && iterations < effectiveMaxIterations) {
            iterations++
            val contextManager = project.getService(ContextManager::class.java)
            // Reminders are only requested once the conversation has 20 or more messages. The
            // returned list is what gets sent for this pass, while conversation keeps growing from
            // its own contents.
            val conversationMsgs = if (conversation.size >= 20) {
                contextManager.injectReminders(conversation, currentGoal = null)
            } else conversation

            metrics.collect(
                Metric.MetricID.LLM_REQUEST,
                mapOf(
                    Metric.MetricParams.MODE.key to "agent",
                    Metric.MetricParams.MODEL.key to modelEntry.id,
                    Metric.MetricParams.PROVIDER.key to modelEntry.provider.name,
                    Metric.MetricParams.ITERATION.key to iterations.toString(),
                ),
            )

            val outcome = try {
                // A fresh mutable copy is passed, so nothing the iteration appends to its list
                // reaches conversation.
                runStreamingIteration(
                    conversationMsgs.toMutableList(),
                    systemPrompt = systemPrompt,
                    streamingClient = streamingClient,
                    model = modelEntry.model,
                    toolDefinitions = toolDefinitions.values,
                    listener = listener,
                )
            } catch (e: CancellationException) {
                // This catch must come before the generic Exception catch, because
                // CancellationException is itself an Exception subclass and would otherwise be
                // counted as a retryable error.
                throw e
            } catch (e: Exception) {
                consecutiveErrors++
                logger.warn("Iteration $iterations failed: ${e.message}", e)
                metrics.collect(
                    Metric.MetricID.ERROR,
                    mapOf(
                        Metric.MetricParams.ERROR.key to (e.message ?: "iteration failed"),
                        Metric.MetricParams.MODE.key to "agent",
                        Metric.MetricParams.MODEL.key to modelEntry.id,
                        Metric.MetricParams.PROVIDER.key to modelEntry.provider.name,
                        Metric.MetricParams.ITERATION.key to iterations.toString(),
                    ),
                )
                // Non-retryable errors go straight to the outer catch. A retryable error is
                // tolerated twice: the third consecutive one is wrapped and thrown.
                if (!isRetryableIterationError(e)) throw e
                if (consecutiveErrors >= 3) {
                    throw IllegalStateException("Too many consecutive retryable generation errors ($consecutiveErrors).", e)
                }
                // The error text is added as a TOOL message, so the next request shows the model
                // what went wrong.
                conversation += ChatMessage(
                    role = ChatRole.TOOL,
                    content = "Transient error in previous step: ${e.message}",
                )
                // The backoff grows linearly: 1 s after the first consecutive failure and 2 s
                // after the second.
                delay(1000L * consecutiveErrors)
                continue
            }

            metrics.collect(
                Metric.MetricID.LLM_RESPONSE,
                mapOf(
                    Metric.MetricParams.MODE.key to "agent",
                    Metric.MetricParams.MODEL.key to modelEntry.id,
                    Metric.MetricParams.PROVIDER.key to modelEntry.provider.name,
                    Metric.MetricParams.ITERATION.key to iterations.toString(),
                    Metric.MetricParams.DURATION_MS.key to outcome.durationMs.toString(),
                    Metric.MetricParams.CHUNKS.key to outcome.chunks.toString(),
                    Metric.MetricParams.TOOL_NAMES.key to outcome.toolNames.joinToString(","),
                ),
            )
            // The counter is reset here so that the three-failure limit only counts failures that
            // follow each other directly.
            consecutiveErrors = 0 // Reset error counter on successful iteration

            if (outcome.toolsRequested > 0) {
                metrics.collect(
                    Metric.MetricID.TOOL_REQUESTED,
                    mapOf(
                        Metric.MetricParams.MODE.key to "agent",
                        Metric.MetricParams.MODEL.key to modelEntry.id,
                        Metric.MetricParams.PROVIDER.key to modelEntry.provider.name,
                        Metric.MetricParams.COUNT.key to outcome.toolsRequested.toString(),
                        Metric.MetricParams.TOOL_NAMES.key to outcome.toolNames.joinToString(","),
                        Metric.MetricParams.ITERATION.key to iterations.toString(),
                    ),
                )
            }

            when (val iterationResult = outcome.result) {
                is IterationResult.Completed -> {
                    val finalResponse = iterationResult.text.trim()
                    // A blank answer is treated as recoverable only when the iteration produced a
                    // diagnostic. A blank answer without a diagnostic continues to the deferral
                    // check and may complete with empty text.
                    if (finalResponse.isBlank() && outcome.emptyResponseDiagnostic != null) {
                        val previousRole = conversation.lastOrNull()?.role
                        // Recovery is allowed right after tool results, or after this code's own
                        // SYSTEM nudge once a recovery has already happened. For example: tool
                        // results, then an empty reply, then nudge 1, then another empty reply
                        // after SYSTEM, then nudge 2. A third empty reply completes with the
                        // diagnostic.
                        val afterToolsOrNudge = previousRole == ChatRole.TOOL ||
                            (previousRole == ChatRole.SYSTEM && emptyResponseRecoveries > 0)
                        if (afterToolsOrNudge && emptyResponseRecoveries < 2) {
                            emptyResponseRecoveries++
                            logger.warn(
                                "Recovering from empty response after tool results " +
                                    "(attempt $emptyResponseRecoveries/2)",
                            )
                            conversation += ChatMessage(
                                role = ChatRole.SYSTEM,
                                content = "You just received tool results. Continue the task now. " +
                                    "Either call the next tool or provide the final answer as normal assistant text. " +
                                    "Do not stop with an empty response.",
                            )
                            continue
                        }
                        listener(KoogStreamEvent.Completed(outcome.emptyResponseDiagnostic))
                        return
                    }
                    // A non-empty answer restores the full recovery budget for later empty
                    // replies.
                    emptyResponseRecoveries = 0
                    // While deferral applies, the answer is kept in the history and a TOOL message
                    // tells the model to keep working, instead of finishing the run.
                    if (KoogAgentService.shouldDeferCompletion(agentMode, iterations, effectiveMinCompletionIterations)) {
                        logger.info(
                            "Deferring completion at iteration $iterations " +
                                "(minimum=$effectiveMinCompletionIterations)",
                        )
                        if (finalResponse.isNotBlank()) {
                            conversation += ChatMessage(role = ChatRole.ASSISTANT, content = finalResponse)
                        }
                        conversation += ChatMessage(
                            role = ChatRole.TOOL,
                            content = "Completion deferred: minimum iterations before completion is " +
                                "$effectiveMinCompletionIterations, current iteration is $iterations. " +
                                "Continue working on the task.",
                        )
                        continue
                    }
                    listener(KoogStreamEvent.Completed(finalResponse))
                    return
                }

                is IterationResult.ToolRequests -> {
                    emptyResponseRecoveries = 0
                    val toolResults = StringBuilder()
                    val structuredToolResults = mutableListOf<ChatMessage>()
                    var finishRequested: String? = null
                    // Each tool request becomes a ChatToolCall on the assistant message, so later
                    // TOOL messages can point back to it through toolCallId.
                    val assistantToolCalls = iterationResult.tools.map { request ->
                        ChatToolCall(
                            id = request.callId,
                            name = request.name,
                            argumentsJson = serializeToolInvocationArgs(request.invocationArgs),
                        )
                    }
                    // The assistant message is added only when it has text, reasoning or tool
                    // calls. If all three are empty, nothing is added.
                    if (iterationResult.partialAssistantText.isNotBlank() ||
                        iterationResult.assistantReasoning.isNotBlank() ||
                        assistantToolCalls.isNotEmpty()
                    ) {
                        conversation += ChatMessage(
                            role = ChatRole.ASSISTANT,
                            content = iterationResult.partialAssistantText.trim(),
                            reasoningContent = iterationResult.assistantReasoning.takeIf { it.isNotBlank() },
                            toolCalls = assistantToolCalls,
                        )
                    }

                    // Requests are handled in order. An accepted finish_working breaks out of the
                    // loop, so any requests after it in the same batch are never executed.
                    for (request in iterationResult.tools) {
                        // Handle finish_working
                        if (request.name.equals("finish_working", ignoreCase = true)) {
                            // A premature finish_working is answered with a refusal result that
                            // goes through the same routing as normal tool output, and the loop
                            // moves on to the next request.
                            if (KoogAgentService.shouldDeferCompletion(agentMode, iterations, effectiveMinCompletionIterations)) {
                                logger.info(
                                    "Ignoring finish_working at iteration $iterations " +
                                        "(minimum=$effectiveMinCompletionIterations)",
                                )
                                val deferredMessage = "finish_working ignored: minimum completion iterations is " +
                                    "$effectiveMinCompletionIterations, current iteration is $iterations. Continue working."
                                // Results that have a non-blank call id become separate TOOL
                                // messages linked by toolCallId. Results without one are joined
                                // into a single text block, separated by --- dividers.
                                val callId = request.callId?.trim()
                                if (!callId.isNullOrEmpty()) {
                                    structuredToolResults += ChatMessage(
                                        role = ChatRole.TOOL,
                                        content = deferredMessage,
                                        toolCallId = callId,
                                    )
                                } else {
                                    if (toolResults.isNotEmpty()) toolResults.append("\n\n---\n\n")
                                    toolResults.append(deferredMessage)
                                }
                                continue
                            }
                            // A missing or blank summary argument falls back to "Finished
                            // working.".
                            finishRequested = request.invocationArgs.values["summary"]?.toString()
                                ?.takeIf { it.isNotBlank() } ?: "Finished working."
                            break
                        }

                        // A failing tool is turned into result text rather than an exception, so
                        // the model sees the failure and the loop continues.
                        val rawResultText = try {
                            executeToolInstruction(request.name, request.invocationArgs, listener, toolDefinitions, chatId, agentMode, workspaceRootOverride)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            logger.warn("Tool execution failed: ${request.name}", e)
                            // Return an error message as the tool result instead of crashing
                            val errorMsg = e.message ?: "Unknown error"
                            "Tool '${request.name}' failed: $errorMsg"
                        }
                        // Every result is sanitized before it is stored. A structured result that
                        // ends up blank is stored as "[no output]", so its tool call still gets a
                        // response.
                        val resultText = KoogAgentService.sanitizeToolResult(rawResultText)
                        val callId = request.callId?.trim()
                        if (!callId.isNullOrEmpty()) {
                            structuredToolResults += ChatMessage(
                                role = ChatRole.TOOL,
                                content = resultText.ifBlank { "[no output]" },
                                toolCallId = callId,
                            )
                        } else {
                            if (toolResults.isNotEmpty()) toolResults.append("\n\n---\n\n")
                            toolResults.append(resultText)
                        }
                    }

                    // Linked results are added first, then the merged block of unlinked results as
                    // one more TOOL message.
                    if (structuredToolResults.isNotEmpty()) {
                        conversation += structuredToolResults
                    }
                    // The joined unlinked results go through sanitizeToolResult again as a whole.
                    val sanitizedToolResults = KoogAgentService.sanitizeToolResult(toolResults.toString())
                    if (sanitizedToolResults.isNotBlank()) {
                        conversation += ChatMessage(
                            role = ChatRole.TOOL,
                            content = sanitizedToolResults,
                        )
                    }
                    // Completion is reported only after this batch's results have been added to
                    // the conversation.
                    if (finishRequested != null) {
                        listener(KoogStreamEvent.Completed(finishRequested))
                        return
                    }
                }
            }
        }

        // This point is reached only when the while loop exits without a return: the cap was hit
        // or the scope is no longer active. In both cases a warning naming the cap is emitted as a
        // normal completion.
        listener(
            KoogStreamEvent.Completed(
                "⚠️ Остановлено после $effectiveMaxIterations шагов без финального ответа.\n" +
                    "Увеличьте лимит в настройках или уточните запрос.",
            ),
        )
    } catch (e: CancellationException) {
        // Cancellation bypasses the Error event so the caller's coroutine cancellation proceeds
        // normally.
        throw e
    } catch (ex: Exception) {
        logger.warn("Koog agent streaming failed", ex)
        // The listener is told about the failure and the exception is still rethrown, so the
        // caller receives both the event and the exception.
        listener(KoogStreamEvent.Error(ex))
        throw ex
    }
}
