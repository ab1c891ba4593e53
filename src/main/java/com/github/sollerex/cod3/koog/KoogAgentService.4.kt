package com.github.sollerex.cod3.koog

import ai.koog.prompt.llm.LLModel
import com.github.sollerex.cod3.settings.PluginSettingsState
import com.github.sollerex.cod3.toolWindow.chat.model.ChatMessage
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import java.nio.file.Path
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

@Service(Service.Level.PROJECT)
class KoogAgentService : Disposable {

    private val logger = Logger.getInstance(KoogAgentService::class.java)

    private fun buildCustomToolDefinitions(
        chatId: Int,
        agentMode: AgentExecutionMode,
        workspaceRootOverride: Path?,
    ): List<ToolDefinition> {
        return listOf(
            InvokeSkillToolDefinition(chatId, agentMode, workspaceRootOverride),
            InvokeSubagentToolDefinition(chatId, agentMode, workspaceRootOverride),
        )
    }

    // Streams one model turn and collects the text, reasoning and tool requests it produced.
    private suspend fun runStreamingIteration(
        conversation: List<ChatMessage>,
        systemPrompt: String,
        streamingClient: KoogStreamingClient,
        model: LLModel,
        toolDefinitions: Collection<ToolDefinition>,
        listener: (KoogStreamEvent) -> Unit,
    ): IterationOutcome {
        // The setting is read once per iteration, so a change takes effect on the next model turn.
        val verboseStreamLogging = PluginSettingsState.getInstance().verboseAgentLogging
        val iterationStartedAtMs = System.currentTimeMillis()

        val prompt = buildPrompt(conversation, systemPrompt)
        val streamingRequest = StreamingRequest(
            prompt = prompt,
            systemPrompt = systemPrompt,
            conversation = conversation,
            toolDefinitions = toolDefinitions,
        )
        val textBuffer = StringBuilder()
        val reasoningBuffer = StringBuilder()
        val pendingTools = mutableListOf<PendingTool>()
        var chunkIndex = 0
        var lastChunkTime = System.currentTimeMillis()
        var parseErrorCount = 0
        var totalRawTextChars = 0
        var totalEmittedTextChars = 0
        var totalSuppressedTextChars = 0
        var lastParseErrorMessage: String? = null
        var streamingFailureMessage: String? = null
        var lastChunkTail = ""

        if (verboseStreamLogging) {
            logger.info(
                "[stream-trace] iteration-start " +
                    "conversationMessages=${conversation.size} " +
                    "systemPromptLen=${systemPrompt.length} " +
                    "modelClass=${model::class.java.simpleName}"
            )
        }

        val parser = createStreamingParser(model) { payload ->
            when (payload) {
                is StreamingPayload.Content -> {
                    totalRawTextChars += payload.text.length
                    val accepted = appendCleanStreamingText(
                        rawText = payload.text,
                        sink = textBuffer,
                        isToolRecovery = false,
                    )
                    totalEmittedTextChars += accepted
                    totalSuppressedTextChars += (payload.text.length - accepted)
                    // The listener gets the raw chunk while textBuffer keeps only the accepted
                    // part. For a 10-char chunk with 3 accepted, emitted grows by 3 and suppressed
                    // by 7.
                    listener(KoogStreamEvent.ContentDelta(payload.text))
                }

                is StreamingPayload.Reasoning -> {
                    // Reasoning is unescaped for the two quote entities before buffering, and an
                    // event is sent only when something remains after cleaning.
                    val cleaned = stripToolphantoms(payload.text)
                        .replace("&quot;", "\"")
                        .replace("&#34;", "\"")
                    reasoningBuffer.append(cleaned)
                    if (cleaned.isNotEmpty()) {
                        listener(KoogStreamEvent.ReasoningDelta(cleaned))
                    }
                }

                is StreamingPayload.ToolRequest -> {
                    val name = payload.tool?.trim().orEmpty()
                    // Tool requests whose trimmed name is empty are dropped and never reach
                    // pendingTools.
                    if (name.isEmpty()) return@createStreamingParser
                    // A blank call id counts as absent, so the tool name is the match key and a
                    // fresh id is generated on insert.
                    val providedId = payload.callId?.trim()?.ifEmpty { null }
                    // A request with a call id merges only with the same id; without one it merges
                    // with any pending call of the same tool name, so two id-less calls to one
                    // tool collapse into one. A repeat replaces the stored arguments rather than
                    // adding a second call.
                    val existing = pendingTools.find {
                        (providedId != null && it.callId == providedId) ||
                            (providedId == null && it.name == name)
                    }
                    val arguments = payload.arguments
                    if (existing != null) {
                        existing.arguments = arguments
                    } else {
                        pendingTools.add(
                            PendingTool(
                                callId = providedId ?: generateCallId(name),
                                name = name,
                                arguments = arguments,
                            )
                        )
                    }
                }
            }
        }

        try {
            // The whole stream is bounded at 300000 ms (five minutes). On expiry the partial
            // output is kept and a notice is streamed to the listener.
            withTimeout(300000L) {
                streamingClient.stream(streamingRequest) { part ->
                    val chunkPreview = part.toString().take(240)
                    chunkIndex++
                    lastChunkTime = System.currentTimeMillis()
                    lastChunkTail = chunkPreview
                    // Chunks are logged only every 20th, unless verbose logging is on, in which
                    // case every chunk is logged.
                    if (chunkIndex % 20 == 0 || verboseStreamLogging) {
                        logger.debug(
                            "[stream-trace] chunk-$chunkIndex " +
                                "timeSinceLastMs=${lastChunkTime - System.currentTimeMillis()} " +
                                "contentLen=${part.toString().length} " +
                                "contentPreview=\"${chunkPreview.take(80)}\""
                        )
                    }
                    // A chunk that fails to parse is counted and logged but does not stop the
                    // stream, so later chunks are still fed to the parser.
                    try {
                        parser.accept(part)
                    } catch (error: Exception) {
                        parseErrorCount++
                        val parseMessage = error.message?.take(240)
                        lastParseErrorMessage = parseMessage
                        logger.warn(
                            "[stream-trace] parse-error " +
                                "chunk=$chunkIndex " +
                                "partPreview=\"${chunkPreview.take(120)}\" " +
                                "error=${parseMessage ?: error.javaClass.simpleName}",
                            error,
                        )
                        // Provider-envelope header chunks are expected to fail parsing, so they
                        // get only a debug line instead of the character dump.
                        if (isProviderEnvelopeHeader(part)) {
                            logger.debug("[stream-trace] skipping provider-envelope header chunk $chunkIndex")
                        } else if (verboseStreamLogging) {
                            logger.info("[stream-trace] parse-error partChar by char sample: ${part.toString().take(200).map { "\\$it" }.joinToString("")}")
                        }
                    }
                }
            }
        } catch (timeout: TimeoutCancellationException) {
            streamingFailureMessage = "timeout after 300000ms"
            logger.warn("Streaming timeout after 300000ms, chunks received: $chunkIndex")
            listener(KoogStreamEvent.ContentDelta("\n⏱️ Response timeout. Partial response may be available.\n"))
        } catch (error: Exception) {
            streamingFailureMessage = error.message ?: error.javaClass.simpleName
            logger.warn("Streaming error: ${error.message}", error)
            val errorContext = buildString {
                append("\n⚠️ Error during generation: ${error.message}")
                if (chunkIndex > 0) {
                    append(" (after $chunkIndex chunks)")
                }
                append("\n")
            }
            listener(KoogStreamEvent.ContentDelta(errorContext))
        }

        // finish runs on every path, including timeout and streaming error, so partial text and
        // tools gathered so far are still returned.
        parser.finish()

        if (verboseStreamLogging) {
            logger.info(
                "[stream-trace] iteration-finish " +
                    "chunks=$chunkIndex " +
                    "parseErrors=$parseErrorCount " +
                    "rawTextChars=$totalRawTextChars " +
                    "emittedTextChars=$totalEmittedTextChars " +
                    "suppressedTextChars=$totalSuppressedTextChars " +
                    "pendingTools=${pendingTools.size} " +
                    "streamingFailure=${streamingFailureMessage ?: "<none>"}"
            )
        }

        val finalText = textBuffer.toString()
        val finalReasoning = reasoningBuffer.toString()

        // A response counts as empty only when the text is blank and no tool was requested. It
        // still returns Completed, with the user-facing explanation in failureReason.
        if (finalText.isBlank() && pendingTools.isEmpty()) {
            val elapsedMs = System.currentTimeMillis() - iterationStartedAtMs
            val idleMs = (System.currentTimeMillis() - lastChunkTime).coerceAtLeast(0L)
            // The incident id is the current millis in base 36. It appears in both the log line
            // and the user message so the two can be matched.
            val incidentId = "koog-empty-${System.currentTimeMillis().toString(36)}"
            logger.warn(
                "[$incidentId] Empty model response (no text, no tools). " +
                    "chunks=$chunkIndex " +
                    "parseErrors=$parseErrorCount " +
                    "durationMs=$elapsedMs " +
                    "idleMs=$idleMs " +
                    "rawTextChars=$totalRawTextChars " +
                    "emittedTextChars=$totalEmittedTextChars " +
                    "suppressedTextChars=$totalSuppressedTextChars " +
                    "lastParseError=${lastParseErrorMessage ?: "<none>"} " +
                    "streamingFailure=${streamingFailureMessage ?: "<none>"} " +
                    "lastChunkPreview=\"${lastChunkTail}\""
            )
            return IterationOutcome(
                IterationResult.Completed(""),
                chunkIndex,
                0,
                elapsedMs,
                failureReason = buildString {
                    appendLine("⚠️ Модель не вернула ответ. Возможные причины:")
                    appendLine("- Модель не поддерживает формат ответа агента")
                    appendLine("- Проблема с API ключом или лимитами")
                    appendLine("- Сетевая ошибка")
                    appendLine()
                    appendLine("Код диагностики: $incidentId")
                    append("Проверьте idea.log или попробуйте другую модель.")
                },
            )
        }

        val validTools = pendingTools.filter { it.name.isNotBlank() }
        val elapsedMs = System.currentTimeMillis() - iterationStartedAtMs
        if (validTools.isEmpty()) {
            return IterationOutcome(
                IterationResult.Completed(finalText),
                chunkIndex,
                0,
                elapsedMs,
            )
        }

        logger.info("Returning ${validTools.size} tool request(s)")
        // The tool names are passed alongside the count so callers can report which tools were
        // requested without reading the pending list.
        return IterationOutcome(
            IterationResult.ToolRequests(finalText, finalReasoning, validTools),
            chunkIndex,
            validTools.size,
            elapsedMs,
            validTools.map { it.name },
        )
    }

}
