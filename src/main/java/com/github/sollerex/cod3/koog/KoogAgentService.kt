/*
 * Runs agent conversations for one project: run launches a coroutine in the service's supervisor
 * scope, and each model turn is streamed by runStreamingIteration. That method feeds chunks to a
 * parser and sorts the decoded payloads into text, reasoning and pending tool requests. Requested
 * tools go through executeToolInstruction, which applies thinking advice, mode restrictions,
 * doom-loop detection and user approval, and reports each stage to the listener as a snapshot.
 * Tool definitions come from reflection over annotated toolset methods, from MCP server tools, and
 * from two delegating tools that start nested runs for skills and subagents. Approvals wait on
 * deferreds in a concurrent map keyed by request id; resolvePendingTool completes them, and
 * dispose cancels them.
 */
package com.github.sollerex.cod3.koog

import ai.koog.agents.core.tools.annotations.LLMDescription
import ai.koog.agents.core.tools.annotations.Tool
import ai.koog.prompt.dsl.Prompt
import ai.koog.prompt.llm.LLModel
import com.github.sollerex.cod3.koog.skills.SkillDefinition
import com.github.sollerex.cod3.koog.skills.SkillExecutor
import com.github.sollerex.cod3.koog.skills.SkillLoader
import com.github.sollerex.cod3.koog.skills.SkillOverrides
import com.github.sollerex.cod3.koog.skills.SkillRegistry
import com.github.sollerex.cod3.koog.streaming.AgentPromptBuilder
import com.github.sollerex.cod3.koog.streaming.PromptHistoryMapper
import com.github.sollerex.cod3.koog.streaming.StreamingEventParser
import com.github.sollerex.cod3.koog.streaming.ToolExecutionUtils
import com.github.sollerex.cod3.koog.subagents.SubagentDefinition
import com.github.sollerex.cod3.koog.subagents.SubagentRegistry
import com.github.sollerex.cod3.services.metrics.Metric
import com.github.sollerex.cod3.services.metrics.MetricService
import com.github.sollerex.cod3.settings.PluginSettingsState
import com.github.sollerex.cod3.toolWindow.chat.model.ChatMessage
import com.github.sollerex.cod3.toolWindow.chat.model.ChatRole
import com.github.sollerex.cod3.toolWindow.chat.util.formatMessageWithAttachments
import com.github.sollerex.cod3.util.CommandRunner
import com.github.sollerex.cod3.util.MarkdownFixUtils
import com.google.gson.Gson
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import io.modelcontextprotocol.kotlin.sdk.shared.RequestOptions
import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequestParams
import io.modelcontextprotocol.kotlin.sdk.types.ContentBlock
import io.modelcontextprotocol.kotlin.sdk.types.TextContent
import java.lang.reflect.InvocationTargetException
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlin.reflect.KFunction
import kotlin.reflect.KParameter
import kotlin.reflect.KType
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.instanceParameter
import kotlin.reflect.full.memberFunctions
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Extension shortcut that fetches this project's instance of the service from the platform
 * container.
 */
fun Project.koogAgentService(): KoogAgentService = service()

/**
 * There is one instance per project, and dispose cancels every pending approval and the scope that
 * owns all runs started here.
 */
@Service(Service.Level.PROJECT)
class KoogAgentService(internal val project: Project) : Disposable {
    internal val logger = Logger.getInstance(KoogAgentService::class.java)

    // Single toolset instance whose @Tool methods become IDE tools; executeToolInstruction wraps
    // each call in withContext with the chat id, mode and workspace root.
    private val toolset = KoogIdeToolset(project)

    // Doom loop detection - track recent tool calls to detect repetitive patterns
    internal val doomLoopDetector = DoomLoopDetector()

    // Shared by all runs of this service; its advice is only streamed as text and never blocks a
    // tool call.
    internal val thinkingEnforcer = ThinkingEnforcer()

    // SupervisorJob keeps one failed run from cancelling sibling runs; the scope is cancelled only
    // in dispose.
    private val scope = CoroutineScope(SupervisorJob())
    // Used to serialize tool arguments for history messages, to convert argument values, and by
    // the streaming parser.
    private val gson = Gson()
    // Parses raw tool arguments into JSON objects for MCP calls; unknown keys are ignored instead
    // of failing the parse.
    private val jsonParser = Json {
        ignoreUnknownKeys = true
    }
    // Approval gates keyed by tool request id: the tool coroutine suspends on the deferred until
    // resolvePendingTool completes it, and awaitToolDecision removes the entry afterwards.
    private val pendingToolDecisions = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()

    // Lazy, so the project base path is read on first use; a project with no base path falls back
    // to the relative path ".".
    private val promptBuilder by lazy { AgentPromptBuilder(project, Path.of(project.basePath ?: ".")) }

    // Also lazy and rooted the same way; only executeToolInstruction uses it, to lint edited
    // files.
    private val autoLintReflection by lazy { AutoLintReflection(project, Path.of(project.basePath ?: ".")) }

    // Fetched on every access instead of being cached in a field.
    internal val metrics: MetricService
        get() = MetricService.getInstance()

    /**
     * Starts one agent run in the service scope and returns its job; cancelling the job stops the
     * run. Progress, completion and failure reach the caller only through [listener].
     */
    fun run(
        chatId: Int,
        userMessage: String,
        history: List<ChatMessage>,
        executionMode: AgentExecutionMode,
        selectedModelId: String? = null,
        workspaceRootOverride: Path? = null,
        skillOverrides: SkillOverrides? = null,
        listener: (KoogStreamEvent) -> Unit,
    ): Job {
        // The chat records the user turn before it starts a run, so the message is appended only
        // when the history does not already end with it.
        val lastMessage = history.lastOrNull()
        // The comparison uses the formatted text with attachments, so a user turn whose
        // attachments changed the text still matches the message the chat sent.
        val alreadyRecorded = lastMessage?.role == ChatRole.USER &&
            formatMessageWithAttachments(lastMessage.content, lastMessage.attachments) == userMessage
        // Both branches build a new list, so later edits to the caller's history list never reach
        // the running agent.
        val conversation = if (alreadyRecorded) history.toList() else history + ChatMessage(ChatRole.USER, userMessage)
        // Runs on the IO dispatcher; skill and subagent tasks cancel the returned job when they
        // time out or finish.
        return scope.launch(Dispatchers.IO) {
            try {
                runKoogAgentStream(
                    this,
                    selectedModelId,
                    listener,
                    chatId,
                    executionMode,
                    workspaceRootOverride,
                    skillOverrides,
                    conversation,
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the job ends as cancelled and is not logged as an
                // error.
                throw e
            } catch (e: Exception) {
                // runKoogAgentStream has already reported the failure to the listener.
                logger.debug("Agent run for chat $chatId ended with an error", e)
            }
        }
    }

    // Runs one requested tool and returns the text sent back to the model. The order is fixed:
    // thinking bookkeeping, mode restriction, doom-loop check, the run_command branch, approval,
    // execution, lint, then truncation. Blocked, declined, unknown and failing calls return a
    // message instead of throwing, so the model learns why nothing ran.
    internal suspend fun executeToolInstruction(
        name: String,
        invocationArgs: ToolInvocationArgs,
        listener: (KoogStreamEvent) -> Unit,
        toolDefinitions: Map<String, ToolDefinition>,
        chatId: Int,
        agentMode: AgentExecutionMode,
        workspaceRootOverride: Path? = null
    ): String {
        // Start time for the duration metric recorded on each exit; the text tool path records no
        // metric.
        val startMs = System.currentTimeMillis()

        // The thinking call is recorded before checkAndAdvise, so the advice check for this same
        // call already counts it.
        if (name.equals("thinking", ignoreCase = true)) {
            thinkingEnforcer.recordThinking()
        }

        val thinkingAdvice = thinkingEnforcer.checkAndAdvise(name)
        // The advice is only streamed to the chat; the call continues either way.
        if (thinkingAdvice is ThinkingAdvice.ShouldThink) {
            listener(KoogStreamEvent.ContentDelta("\n${thinkingAdvice.message}\n"))
        }

        // A non-null message means this mode forbids the tool, and that message itself becomes the
        // tool result.
        val restrictionMsg = AgentExecutionMode.getRestrictionMessage(agentMode, name)
        if (restrictionMsg != null) {
            logger.info("Tool blocked by mode restriction: $name in $agentMode mode")
            listener(KoogStreamEvent.ContentDelta("\n$restrictionMsg\n"))
            recordToolMetric(name, chatId, startMs, "blocked")
            return restrictionMsg
        }

        // Runs after the mode check, so calls blocked by the mode are never recorded by the
        // detector, while run_command calls are.
        val doomLoopResult = doomLoopDetector.recordAndCheck(name, invocationArgs.values)
        if (doomLoopResult is DoomLoopResult.Detected) {
            logger.warn("Doom loop detected: ${doomLoopResult.message}")
            listener(KoogStreamEvent.ContentDelta("\n⚠️ **Doom Loop Detected**: ${doomLoopResult.message}\nPlease try a different approach or ask the user for clarification.\n"))
            recordToolMetric(name, chatId, startMs, "blocked", doomLoopResult.message)
            return "ERROR: ${doomLoopResult.message} You must try a different approach."
        }

        // run_command has its own approval rule: only AUTO mode skips approval, and SAFE_TOOLS and
        // remembered approvals are not consulted.
        if (name.equals("run_command", ignoreCase = true)) {
            return executeRunCommand(invocationArgs, listener, agentMode, workspaceRootOverride = workspaceRootOverride)
        }

        // Values become display strings for the snapshot, the title and the auto-approval match;
        // the tool itself still receives the original invocationArgs.
        val invocation = invocationArgs.values.mapValues { formatArgumentValue(it.value) }
        // A fresh id per call; the UI sends it back through resolvePendingTool to approve or
        // decline.
        val requestId = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        val baseSnapshot = KoogToolCallSnapshot(
            id = requestId,
            name = name,
            title = getToolDisplayTitle(name, invocation),
            status = "pending",
            arguments = invocation,
            output = emptyList(),
            createdAt = now,
            updatedAt = now
        )
        
        logger.debug("Tool request created: id=$requestId, name=$name, args=$invocation")

        val fullAccessMode = agentMode == AgentExecutionMode.AUTO
        val approvalService = ToolApprovalService.getInstance()
        // Arguments are space-joined for the approval service's match; for example, {path: a.kt,
        // line: 3} becomes "a.kt 3".
        val argsString = invocation.values.joinToString(" ")
        // Any one of the three conditions is enough: AUTO mode, a remembered approval for this
        // name and these arguments, or membership in SAFE_TOOLS.
        val shouldAutoApprove = fullAccessMode || approvalService.shouldAutoApprove(name, argsString) || ToolApprovalService.SAFE_TOOLS.contains(name)

        val approved = if (shouldAutoApprove) {
            logger.debug("Tool auto-approved: id=$requestId, name=$name, fullAccessMode=$fullAccessMode")
            listener(
                KoogStreamEvent.ToolCallUpdate(
                    baseSnapshot.copy(status = "auto-approved"),
                    final = false
                )
            )
            true
        } else {
            // The deferred is registered before the pending snapshot is emitted, so a decision
            // sent as soon as the UI sees the request still finds its entry.
            val decisionDeferred = registerPendingToolDecision(requestId)
            listener(
                KoogStreamEvent.ToolCallUpdate(
                    baseSnapshot,
                    final = false
                )
            )
            // Suspends until the user decides or the wait is cancelled, which counts as a decline.
            awaitToolDecision(requestId, name, decisionDeferred)
        }

        // A decline is a final snapshot plus a plain message returned to the model, so the run
        // continues without the tool.
        if (!approved) {
            val declinedMessage = "User declined to run $name."
            logger.debug("Tool decision: declined, id=$requestId, name=$name")
            val declinedSnapshot = baseSnapshot.copy(
                status = "declined",
                output = listOf(declinedMessage),
                updatedAt = System.currentTimeMillis()
            )
            listener(
                KoogStreamEvent.ToolCallUpdate(
                    declinedSnapshot,
                    final = true
                )
            )
            recordToolMetric(name, chatId, startMs, "declined")
            return declinedMessage
        }
        
        logger.debug("Tool decision: approved, id=$requestId, name=$name")

        // Once the call is approved, every later snapshot is copied from the running snapshot, so
        // the title, arguments and creation time stay the same.
        val runningSnapshot = baseSnapshot.copy(
            status = "running",
            updatedAt = System.currentTimeMillis()
        )
        listener(
            KoogStreamEvent.ToolCallUpdate(
                runningSnapshot,
                final = false
            )
        )

        // The text tool only streams its content to the chat and skips tool definitions, lint,
        // truncation and metrics.
        if (name.equals("text", ignoreCase = true)) {
            // Literal backslash-n sequences become real newlines, and opening or closing think
            // tags are removed.
            val content = (invocationArgs.values["content"]?.toString() ?: "").replace("\\n", "\n").replace(Regex("</?think>"), "")
            if (content.isNotBlank()) {
                // Echo filtering and markdown fixes apply only to what the chat shows; the value
                // returned to the model is the unfiltered content.
                val filteredContent = filterToolResultEchoes(content)
                val fixedContent = fixInlineCodePatterns(filteredContent)
                listener(KoogStreamEvent.ContentDelta(fixedContent))
            }
            // A blank content still returns a placeholder, so the model gets a non-empty tool
            // result.
            return content.ifBlank { "[text event with no content]" }
        }

        // Lookup is by exact name from buildToolDefinitions; the earlier checks compared thinking,
        // run_command and text without regard to case.
        val toolDef = toolDefinitions[name]
        if (toolDef == null) {
            val message = "Unknown tool '$name'."
            val failedSnapshot = runningSnapshot.copy(
                status = "failed",
                output = listOf(message),
                updatedAt = System.currentTimeMillis()
            )
            listener(
                KoogStreamEvent.ToolCallUpdate(
                    failedSnapshot,
                    final = true
                )
            )
            recordToolMetric(name, chatId, startMs, "failed", "Unknown tool")
            return message
        }

        // var because lint output and truncation may replace the result; a tool's exception is
        // unwrapped by executeToolResult and lands in the catch below.
        var result = try {
            toolset.withContext(chatId, agentMode, workspaceRootOverride) { executeToolResult(toolDef, invocationArgs) }
        } catch (ex: Exception) {
            logger.warn("Koog tool $name failed", ex)
            // When the exception has no message, the class name is used, so the model never
            // receives an empty error.
            val errorMessage = ex.message ?: ex.javaClass.simpleName
            listener(
                KoogStreamEvent.ToolCallUpdate(
                    runningSnapshot.copy(
                        status = "failed",
                        output = listOf(errorMessage)
                    ),
                    final = true
                )
            )
            recordToolMetric(name, chatId, startMs, "failed", ex.message)
            return errorMessage
        }
            
        // Auto-lint check for file editing tools
        val lintMessage = if (autoLintReflection.isEditTool(name) && workspaceRootOverride == null) {
            val path = autoLintReflection.extractPath(name, invocationArgs.values)
            if (path != null) {
                try {
                    val lintResult = autoLintReflection.checkFile(path)
                    autoLintReflection.formatForToolOutput(lintResult)
                } catch (e: Exception) {
                    logger.debug("Auto-lint check failed: ${e.message}")
                    null
                }
            } else null
        } else null
            
        if (lintMessage != null) {
            // Lint findings are appended to the tool output itself, so both the UI and the model
            // see them.
            result += lintMessage
        }
            
        // Truncation runs after lint is appended, so the lint text is part of what is measured and
        // possibly cut.
        val contextManager = project.getService(ContextManager::class.java)!!
        val truncationResult = contextManager.truncateToolOutput(name, result)
        if (truncationResult.wasTruncated) {
            logger.debug("Truncated tool output for $name: ${truncationResult.originalTokens} -> ${truncationResult.finalTokens} tokens")
            result = truncationResult.content
        }
        val completedSnapshot = runningSnapshot.copy(
            status = "completed",
            output = listOf(result),
            updatedAt = System.currentTimeMillis()
        )
        listener(
            KoogStreamEvent.ToolCallUpdate(
                completedSnapshot,
                final = true
            )
        )
        recordToolMetric(name, chatId, startMs, "completed")
        // The completed snapshot shows the raw result, while the model gets it wrapped with the
        // tool name and the JSON of the original arguments.
        return toolHistoryMessage(name, invocationArgs.values, result)
    }

    /**
     * Reflective calls wrap a tool's exception, so the tool's own exception is rethrown and its
     * message reaches the model.
     */
    private suspend fun executeToolResult(toolDefinition: ToolDefinition, invocationArgs: ToolInvocationArgs): String =
        try {
            toolDefinition.execute(invocationArgs)
        } catch (ex: InvocationTargetException) {
            // Falls back to the wrapper itself if no target exception is set.
            throw ex.targetException ?: ex
        }

    // Runs a shell command through CommandRunner and streams its output into the snapshot. A
    // missing or blank command returns at once, with no snapshot and no metric.
    private suspend fun executeRunCommand(
        invocationArgs: ToolInvocationArgs,
        listener: (KoogStreamEvent) -> Unit,
        agentMode: AgentExecutionMode,
        workspaceRootOverride: Path?,
    ): String {
        val invocationStartedAt = System.currentTimeMillis()
        // Any value type is accepted through toString, so a numeric or boolean command argument is
        // run as its text.
        val command = invocationArgs.values["command"]?.toString()?.takeIf { it.isNotBlank() }
            ?: return "Command is missing."

        val toolName = RUN_COMMAND_TOOL
        val invocationId = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        // Only the command is shown and sent to history, whatever other arguments the model
        // passed.
        val displayArgs = mapOf("command" to command)

        val baseSnapshot = KoogToolCallSnapshot(
            id = invocationId,
            name = toolName,
            title = "Executing run_command",
            status = "pending",
            arguments = displayArgs,
            output = emptyList(),
            createdAt = now,
            updatedAt = now,
        )
        // Unlike other tools, only AUTO mode auto-approves here.
        val approved = if (agentMode == AgentExecutionMode.AUTO) {
            logger.debug("run_command auto-approved in full access mode: id=$invocationId, command=$command")
            listener(
                KoogStreamEvent.ToolCallUpdate(
                    baseSnapshot.copy(status = "auto-approved"),
                    final = false,
                )
            )
            true
        } else {
            val deferred = registerPendingToolDecision(invocationId)
            listener(
                KoogStreamEvent.ToolCallUpdate(
                    baseSnapshot,
                    final = false,
                )
            )
            awaitToolDecision(invocationId, toolName, deferred)
        }
        if (!approved) {
            val declineOutput = "User declined to run $toolName."
            val declined = baseSnapshot.copy(
                status = "declined",
                output = listOf(declineOutput),
                updatedAt = System.currentTimeMillis(),
            )
            listener(KoogStreamEvent.ToolCallUpdate(declined, final = true))
            // Run metrics carry no chat id, unlike recordToolMetric.
            recordRunMetric(invocationStartedAt, "declined")
            return declineOutput
        }

        val running = baseSnapshot.copy(
            status = "running",
            updatedAt = System.currentTimeMillis(),
        )
        listener(
            KoogStreamEvent.ToolCallUpdate(
                running,
                final = false,
            )
        )

        // The buffer holds all output so far, and each chunk republishes the whole buffer, so
        // every snapshot shows the complete output rather than a delta.
        val buffer = StringBuilder()
        val runner = project.service<CommandRunner>()
        val result = try {
            // workingDir is null unless a workspace root override is set; how null is resolved is
            // up to CommandRunner.
            runner.runStreaming(
                command = command,
                workingDir = workspaceRootOverride,
                onChunk = { chunk ->
                    // Collect streamed output and publish the progress so far
                    buffer.append(chunk)
                    listener(
                        KoogStreamEvent.ToolCallUpdate(
                            running.copy(
                                output = listOf(buffer.toString()),
                                updatedAt = System.currentTimeMillis(),
                            ),
                            final = false,
                        )
                    )
                },
            )
        } catch (ex: Exception) {
            logger.warn("$toolName failed", ex)
            // Same fallback as for other tools: the exception class name replaces a missing
            // message.
            val failureMessage = ex.message ?: ex.javaClass.simpleName
            val failed = running.copy(
                status = "failed",
                output = listOf(failureMessage),
                updatedAt = System.currentTimeMillis(),
            )
            listener(KoogStreamEvent.ToolCallUpdate(failed, final = true))
            recordRunMetric(invocationStartedAt, "failed", ex.message)
            return failureMessage
        }

        // Markers are appended after streaming. For example, a truncated run that exits with code
        // 1 ends with "\n[output truncated]\n[exit 1]"; a timeout shows "[process timed out]"
        // instead of the exit code.
        if (result.truncated) {
            buffer.append("\n[output truncated]")
        }
        if (result.timedOut) {
            buffer.append("\n[process timed out]")
        } else {
            buffer.append("\n[exit ${result.exitCode}]")
        }

        val finalOutput = buffer.toString()
        // Only a timeout marks the call failed; a non-zero exit still counts as completed, and the
        // model reads the exit marker.
        val finalStatus = if (result.timedOut) "failed" else "completed"
        val finalSnapshot = running.copy(
            status = finalStatus,
            output = listOf(finalOutput),
            updatedAt = System.currentTimeMillis(),
        )
        listener(KoogStreamEvent.ToolCallUpdate(finalSnapshot, final = true))
        recordRunMetric(invocationStartedAt, finalStatus)
        // History gets the same output as the final snapshot, wrapped with the command as JSON
        // arguments.
        return toolHistoryMessage(toolName, mapOf("command" to command), finalOutput)
    }
    private fun buildPrompt(history: List<ChatMessage>, systemPrompt: String): Prompt {
        return promptBuilder.buildPrompt(history, systemPrompt)
    }
    private fun buildStreamingSystemPrompt(
        toolDefinitions: Collection<ToolDefinition>, agentMode: AgentExecutionMode
    ): String = promptBuilder.buildStreamingSystemPrompt(toolDefinitions, agentMode)

    // Layers the system prompt: the skill block first, then the native tool calling override, then
    // the base prompt. With both set, the text opens with "# Active Skill", the skill prompt and a
    // blank line, and then "# Native Tool Calling Override".
    internal fun buildStreamingSystemPromptWithSkill(
        toolDefinitions: Collection<ToolDefinition>,
        agentMode: AgentExecutionMode,
        skillOverrides: SkillOverrides?,
        preferNativeToolCalling: Boolean = false,
    ): String {
        val basePrompt = buildStreamingSystemPrompt(toolDefinitions, agentMode)
        // The override tells the model to ignore later instructions about printing tool syntax,
        // which is why it goes before the base prompt.
        val nativePrefix = if (preferNativeToolCalling) {
            buildString {
                append("# Native Tool Calling Override").appendLine()
                append("This session uses API-native function calling.").appendLine()
                append("Ignore any later instructions that tell you to print JSON events, XML tool wrappers, or raw tool syntax in text.").appendLine()
                append("When you need a tool, call it via native function calling only.").appendLine()
                append("After tool results arrive, continue with normal assistant text or another native function call.").appendLine()
                append("Never print tool calls in the visible response.").appendLine()
                appendLine()
            }
        } else {
            ""
        }
        val prefixedBase = nativePrefix + basePrompt
        // Prepend skill-specific guidance to the system prompt
        return skillOverrides?.let { overrides ->
            buildString {
                // Add skill-specific instructions at the beginning
                append("# Active Skill").appendLine()
                // additionalSystemPrompt is inserted as given, even when blank, as long as
                // overrides is non-null.
                append(overrides.additionalSystemPrompt).appendLine()
                appendLine()
                append(prefixedBase)
            }
        } ?: prefixedBase
    }

    // The allow list is applied first and the deny list second, and an empty list means no
    // restriction. Example: tools {read, edit, run_command}, allowed {read, edit} and denied
    // {edit} leave {read}.
    internal fun applySkillToolFilter(
        tools: Map<String, ToolDefinition>,
        skillOverrides: SkillOverrides?,
    ): Map<String, ToolDefinition> {
        if (skillOverrides == null) return tools
        var filtered = tools
        // A tool named in the allow list but absent from tools simply stays absent; no error is
        // raised.
        if (skillOverrides.allowedTools.isNotEmpty()) {
            filtered = filtered.filterKeys { it in skillOverrides.allowedTools }
        }
        if (skillOverrides.deniedTools.isNotEmpty()) {
            filtered = filtered.filterKeys { it !in skillOverrides.deniedTools }
        }
        return filtered
    }
    
    /**
     * Build tool definitions from the IDE tools, MCP tools and custom tools.
     *
     * @param chatId The chat ID passed on to the custom tool definitions
     * @return Map of tool definitions by name
     */
    internal suspend fun buildToolDefinitions(
        chatId: Int,
        agentMode: AgentExecutionMode,
        workspaceRootOverride: Path?,
        listener: (KoogStreamEvent) -> Unit,
    ): Map<String, ToolDefinition> {
        // Rebuilt on each call, so the reflection scan and the MCP listing run every time.
        val ideTools = buildIdeToolDefinitions()
        val mcpTools = buildMcpToolDefinitions()
        val customTools = buildCustomToolDefinitions(chatId, agentMode, workspaceRootOverride, listener)

        // associateBy keeps the last definition for a repeated name, so an MCP tool replaces an
        // IDE tool of the same name, and the two delegating tools replace both.
        return (ideTools + mcpTools + customTools).associateBy { it.name }
    }

    // Both definitions capture the calling run's chat id, mode, workspace root and listener, so
    // nested runs report tool updates to that run.
    private fun buildCustomToolDefinitions(
        chatId: Int,
        agentMode: AgentExecutionMode,
        workspaceRootOverride: Path?,
        listener: (KoogStreamEvent) -> Unit,
    ): List<ToolDefinition> {
        return listOf(
            InvokeSkillToolDefinition(chatId, agentMode, workspaceRootOverride, listener),
            InvokeSubagentToolDefinition(chatId, agentMode, workspaceRootOverride, listener),
        )
    }

    // Streams one model turn and collects the text, reasoning and tool requests it produced.
    internal suspend fun runStreamingIteration(
        conversation: List<ChatMessage>,
        systemPrompt: String,
        streamingClient: KoogStreamingClient,
        model: LLModel,
        toolDefinitions: Collection<ToolDefinition>,
        listener: (KoogStreamEvent) -> Unit,
    ): IterationOutcome {
        // Read once per turn, so toggling the setting takes effect from the next turn.
        val verboseStreamLogging = PluginSettingsState.getInstance().verboseAgentLogging
        val iterationStartedAtMs = System.currentTimeMillis()

        // The prompt is rebuilt from the full conversation on each turn; the system prompt and
        // history also go into the request separately.
        val prompt = buildPrompt(conversation, systemPrompt)
        val streamingRequest = StreamingRequest(
            prompt = prompt,
            systemPrompt = systemPrompt,
            history = conversation,
            toolDefinitions = toolDefinitions,
        )
        // Text and reasoning buffers are filled only by runStreamingIterationPayload through the
        // parser callback.
        val textBuffer = StringBuilder()
        val reasoningBuffer = StringBuilder()
        val pendingTools = mutableListOf<PendingTool>()
        var chunkIndex = 0
        var lastChunkTime = System.currentTimeMillis()
        var parseErrorCount = 0
        // IntRef counters let the callback, which lives in a separate method, add to totals that
        // this method logs.
        val totalRawTextChars = Ref.IntRef()
        val totalEmittedTextChars = Ref.IntRef()
        val totalSuppressedTextChars = Ref.IntRef()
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

        // A new parser per turn, chosen by model; each decoded payload is routed to the buffers,
        // the pending tool list and the listener.
        val parser = createStreamingParser(model) { payload ->
            runStreamingIterationPayload(
                totalRawTextChars,
                totalSuppressedTextChars,
                textBuffer,
                totalEmittedTextChars,
                listener,
                pendingTools,
                reasoningBuffer,
                payload,
            )
        }

        // Nothing in this try rethrows, so a failed or timed-out stream still returns whatever
        // text and tools were parsed.
        try {
            // The limit covers the whole stream, not each chunk: 300000 ms is five minutes from
            // the first request to the last chunk.
            withTimeout(300000L) {
                streamingClient.executeStreaming(streamingRequest, model).collect { part ->
                    val chunkPreview = part.toString().take(240)
                    chunkIndex++
                    val previousChunkTime = lastChunkTime
                    lastChunkTime = System.currentTimeMillis()
                    lastChunkTail = chunkPreview
                    // Every 20th chunk is traced at debug level, or every chunk when verbose
                    // logging is on.
                    if (chunkIndex % 20 == 0 || verboseStreamLogging) {
                        logger.debug(
                            "[stream-trace] chunk-$chunkIndex " +
                                "timeSinceLastMs=${lastChunkTime - previousChunkTime} " +
                                "contentLen=${part.toString().length} " +
                                "contentPreview=\"${chunkPreview.take(80)}\""
                        )
                    }
                    // A parse error in one chunk is counted and logged, but the stream continues
                    // and the next chunk is still fed to the parser.
                    try {
                        parser.append(part)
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
                        // SSE envelope lines get only a debug note, while other failing chunks get
                        // a character dump in verbose mode.
                        if (isProviderEnvelopeHeader(part)) {
                            logger.debug("[stream-trace] skipping provider-envelope header chunk $chunkIndex")
                        } else if (verboseStreamLogging) {
                            // Each of the first 200 characters is prefixed with a backslash so
                            // that hidden or control characters show up in the log.
                            logger.info("[stream-trace] parse-error partChar by char sample: ${part.toString().take(200).map { "\\$it" }.joinToString("")}")
                        }
                    }
                }
            }
        } catch (timeout: TimeoutCancellationException) {
            // The timeout message is stored for the empty-response diagnostics and the trace log.
            streamingFailureMessage = "timeout after 300000ms"
            logger.warn("Streaming timeout after 300000ms, chunks received: $chunkIndex")
            listener(KoogStreamEvent.ContentDelta("\n⏱️ Response timeout. Partial response may be available.\n"))
        } catch (error: Exception) {
            // Any other streaming error is shown in the chat, with the chunk count when at least
            // one chunk arrived.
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

        // Called on every path before the buffers are read, so the parser gets its end-of-stream
        // signal even after a timeout or an error.
        parser.finish()

        if (verboseStreamLogging) {
            logger.info(
                "[stream-trace] iteration-finish " +
                    "chunks=$chunkIndex " +
                    "parseErrors=$parseErrorCount " +
                    "rawTextChars=${totalRawTextChars.element} " +
                    "emittedTextChars=${totalEmittedTextChars.element} " +
                    "suppressedTextChars=${totalSuppressedTextChars.element} " +
                    "pendingTools=${pendingTools.size} " +
                    "streamingFailure=${streamingFailureMessage ?: "<none>"}"
            )
        }

        // Snapshots taken after finish, so any payload emitted by finish is included.
        val finalText = textBuffer.toString()
        val finalReasoning = reasoningBuffer.toString()

        // No text and no tools means an empty response: a warning with an incident id goes to the
        // log, and the user diagnostic carries the same id.
        if (finalText.isBlank() && pendingTools.isEmpty()) {
            val elapsedMs = System.currentTimeMillis() - iterationStartedAtMs
            val idleMs = (System.currentTimeMillis() - lastChunkTime).coerceAtLeast(0L)
            // The id is "koog-empty-" followed by the current millisecond time in base 36, which
            // links the chat message to the log line.
            val incidentId = "koog-empty-${System.currentTimeMillis().toString(36)}"
            logger.warn(
                "[$incidentId] Empty model response (no text, no tools). " +
                    "chunks=$chunkIndex " +
                    "parseErrors=$parseErrorCount " +
                    "durationMs=$elapsedMs " +
                    "idleMs=$idleMs " +
                    "rawTextChars=${totalRawTextChars.element} " +
                    "emittedTextChars=${totalEmittedTextChars.element} " +
                    "suppressedTextChars=${totalSuppressedTextChars.element} " +
                    "lastParseError=${lastParseErrorMessage ?: "<none>"} " +
                    "streamingFailure=${streamingFailureMessage ?: "<none>"} " +
                    "lastChunkPreview=\"${lastChunkTail}\""
            )
            // The result is Completed with empty text and zero tools; callers can tell this case
            // apart only by the non-null emptyResponseDiagnostic.
            return IterationOutcome(
                IterationResult.Completed(""),
                chunkIndex,
                0,
                elapsedMs,
                emptyResponseDiagnostic = buildString {
                    // User-facing message listing possible causes, the incident code and where to
                    // look next.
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

        // Tool payloads with a null or blank name are dropped here.
        val validTools = pendingTools.filter { it.name.isNotBlank() }
        val elapsedMs = System.currentTimeMillis() - iterationStartedAtMs
        // When every request was dropped, the turn counts as completed text, and the reasoning is
        // discarded because Completed carries only text.
        if (validTools.isEmpty()) {
            return IterationOutcome(
                IterationResult.Completed(finalText),
                chunkIndex,
                0,
                elapsedMs,
            )
        }

        // Partial text and reasoning travel with the tools, and toolNames lists the tools in the
        // order they were requested.
        logger.info("Returning ${validTools.size} tool request(s)")
        return IterationOutcome(
            IterationResult.ToolRequests(finalText, finalReasoning, validTools),
            chunkIndex,
            validTools.size,
            elapsedMs,
            validTools.map { it.name },
        )
    }

    // Every member function with @Tool becomes a tool named by the annotation's customName, or by
    // the function name when that is blank; the description falls back to the function name.
    private fun buildIdeToolDefinitions(): List<ToolDefinition> =
        KoogIdeToolset::class.memberFunctions.mapNotNull { function ->
            val tool = function.findAnnotation<Tool>() ?: return@mapNotNull null
            // Functions without an instance parameter are skipped, since the call binds toolset to
            // it.
            val instanceParameter = function.instanceParameter ?: return@mapNotNull null
            val toolDescription = function.findAnnotation<LLMDescription>()?.description
                ?: function.name
            // Unnamed parameters are left out of the tool's parameter list.
            val reflectionParams = function.parameters
                .filter { it != instanceParameter }
                .mapNotNull { param ->
                    param.name?.let { name ->
                        val description = param.findAnnotation<LLMDescription>()?.description
                        // A parameter is required only when it has no default and its type is not
                        // nullable. For fun read(path: String, limit: Int? = null), path is
                        // required and limit is not.
                        val spec = ToolParameterSpec(
                            name = name,
                            description = description,
                            typeLabel = param.type.toString(),
                            required = !param.isOptional && !param.type.isMarkedNullable
                        )
                        IdeReflectionParam(spec = spec, parameter = param)
                    }
                }
            IdeToolDefinition(
                toolset = toolset,
                function = function,
                instanceParameter = instanceParameter,
                reflectionParams = reflectionParams,
                name = tool.customName.ifBlank { function.name },
                description = toolDescription
            )
        }

    // One definition per listed MCP tool, queried on every build.
    private suspend fun buildMcpToolDefinitions(): List<ToolDefinition> {
        val mcpService = project.service<KoogMcpService>()
        return mcpService.listTools().map { toolInfo -> McpToolDefinition(toolInfo) }
    }

    // Runs a skill as a nested agent run with empty history and returns its final text.
    // invoke_skill and invoke_subagent are added to the deny list, so a skill run cannot delegate
    // further.
    private suspend fun runSkillTask(
        skill: SkillDefinition,
        args: String,
        chatId: Int,
        fallbackMode: AgentExecutionMode,
        workspaceRootOverride: Path?,
        parentListener: (KoogStreamEvent) -> Unit,
    ): String {
        val response = CompletableDeferred<String>()
        val transcript = StringBuilder()

        val resolvedPrompt = SkillLoader.resolveSystemPrompt(skill)
        val overrides = SkillOverrides(
            additionalSystemPrompt = resolvedPrompt,
            allowedTools = skill.allowedTools,
            deniedTools = skill.deniedTools + setOf("invoke_skill", "invoke_subagent"),
            maxIterations = skill.maxIterations,
            outputFormat = skill.outputFormat
        )

        // The resolved skill prompt goes into both the system prompt, through overrides, and the
        // user message, followed by the caller's input under "## User Input".
        val skillUserPrompt = buildString {
            append("# Skill: ${skill.displayName}")
            appendLine()
            appendLine()
            append(resolvedPrompt)
            appendLine()
            appendLine()
            append("## User Input")
            appendLine()
            append(args)
        }

        // The nested run shares the caller's chat id and workspace root; its mode comes from
        // resolveSkillMode.
        val job = run(
            chatId = chatId,
            userMessage = skillUserPrompt,
            history = mutableListOf(),
            executionMode = resolveSkillMode(skill, fallbackMode),
            workspaceRootOverride = workspaceRootOverride,
            skillOverrides = overrides,
            listener = { event -> runSkillTaskEvent(transcript, response, event, parentListener) }
        )

        // The result is the text from the first Completed or Error event, trimmed.
        return try {
            // DEFAULT_SKILL_TIMEOUT_MS is 180000, so the timeout message reads "180s".
            withTimeout(DEFAULT_SKILL_TIMEOUT_MS) {
                response.await()
            }.trim()
        } catch (_: TimeoutCancellationException) {
            job.cancel()
            "Skill timed out after ${DEFAULT_SKILL_TIMEOUT_MS / 1000}s."
        } finally {
            // Cancels a job still running on any exit, including when the caller itself is
            // cancelled.
            if (job.isActive) {
                job.cancel()
            }
        }
    }

    private fun resolveSkillMode(
        skill: SkillDefinition,
        fallbackMode: AgentExecutionMode
    ): AgentExecutionMode {
        // PLAN mode is chosen only when the skill has an allow list, no deny list, and no allowed
        // tool is in SkillExecutor.WRITE_TOOLS. Otherwise the caller's mode applies.
        val isReadOnly = skill.allowedTools.isNotEmpty() && skill.deniedTools.isEmpty() &&
                skill.allowedTools.none { SkillExecutor.WRITE_TOOLS.contains(it) }
        // Example: allowed {read_file, search} with an empty deny list gives PLAN, provided
        // neither tool is in WRITE_TOOLS; adding any denied tool keeps fallbackMode.
        return if (isReadOnly) AgentExecutionMode.PLAN else fallbackMode
    }

    // Same pattern as runSkillTask, but the mode, model and overrides come from the subagent, the
    // timeout is 180000 ms, and no tools are added to the deny list.
    private suspend fun runSubagentTask(
        subagent: SubagentDefinition,
        task: String,
        chatId: Int,
        workspaceRootOverride: Path?,
        parentListener: (KoogStreamEvent) -> Unit,
    ): String {
        val response = CompletableDeferred<String>()
        val transcript = StringBuilder()
        // The trailing lambda is the listener; it routes events through runSubagentTaskEvent.
        val job = run(
            chatId = chatId,
            userMessage = task,
            history = mutableListOf(),
            executionMode = subagent.defaultExecutionMode(),
            selectedModelId = subagent.modelId,
            workspaceRootOverride = workspaceRootOverride,
            skillOverrides = subagent.toSkillOverrides()
        ) { event -> runSubagentTaskEvent(transcript, response, event, parentListener) }
        // As with skills, the first Completed or Error event decides the returned text.
        return try {
            withTimeout(180_000) { response.await() }.trim()
        } catch (e: TimeoutCancellationException) {
            job.cancel()
            "Subagent timed out after 180s."
        } finally {
            if (job.isActive) {
                job.cancel()
            }
        }
    }

    // Pending deferreds are cancelled first, so waiting tool calls return as declined; cancelling
    // the scope then stops every run.
    override fun dispose() {
        pendingToolDecisions.values.forEach { it.cancel() }
        pendingToolDecisions.clear()
        scope.cancel()
    }

    // The parser variant is chosen from the model; gson and the logger are shared with it.
    private fun createStreamingParser(model: LLModel, onEvent: (StreamingPayload) -> Unit): StreamingEventParser =
        StreamingEventParser.create(model, onEvent, gson, logger)

    // Public wrappers around StreamingEventParser, used on the text path and in
    // executeToolInstruction.
    fun filterToolResultEchoes(text: String): String = StreamingEventParser.filterToolResultEchoes(text)

    private fun fixInlineCodePatterns(text: String): String = MarkdownFixUtils.fixAll(text)

    fun appendDeduplicated(buffer: StringBuilder, chunk: String) =
        StreamingEventParser.appendDeduplicated(buffer, chunk)

    fun extractPlainText(chunk: String): String =
        StreamingEventParser.extractPlainText(chunk, gson)

    // Control characters are escaped before take, so maxChars counts the escaped form.
    private fun String.previewForLog(maxChars: Int = 240): String {
        return this
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t")
            .take(maxChars)
    }

    // Cuts reasoning at the earliest tool marker, so tool syntax never reaches the reasoning
    // display. For example, reasoning "check file \"type\":\"tool\"..." becomes "check file".
    private fun sanitizeReasoningDelta(reasoning: String): String {
        var sanitized = filterToolResultEchoes(reasoning)
        val toolMarkers = listOf(
            "\"type\":\"tool\"",
            "\"type\": \"tool\"",
            "[TOOL_CALL]",
            "[/TOOL_CALL]",
        )
        // minOrNull picks the earliest position among the markers found; with no marker the text
        // is kept whole.
        val firstToolMarkerIndex =
            toolMarkers.map { marker -> sanitized.indexOf(marker) }.filter { it >= 0 }.minOrNull()
        if (firstToolMarkerIndex != null) {
            sanitized = sanitized.substring(0, firstToolMarkerIndex)
        }
        // Removes a trailing flag fragment; for example, "look --path src}}" becomes "look" after
        // the trim.
        sanitized = TRAILING_TOOL_FLAG_FRAGMENT_REGEX.replace(sanitized, "")
        return sanitized.trim()
    }

    // Arguments are serialized with gson, so the history shows them as JSON.
    private fun toolHistoryMessage(name: String, args: Map<String, Any?>, result: String): String =
        PromptHistoryMapper.formatToolResult(name, gson.toJson(args), result)

    // Raw argument JSON from the model wins; the parsed values are serialized only when it is
    // absent.
    internal fun serializeToolInvocationArgs(invocationArgs: ToolInvocationArgs): String =
        invocationArgs.rawArguments?.let { gson.toJson(it) } ?: gson.toJson(invocationArgs.values)

    private fun getToolDisplayTitle(name: String, args: Map<String, String>): String =
        ToolExecutionUtils.getToolDisplayTitle(name, args)

    private fun formatArgumentValue(value: Any?): String =
        ToolExecutionUtils.formatArgumentValue(value, gson)

    private fun convertArgument(value: Any?, targetType: KType): Any? =
        ToolExecutionUtils.convertArgument(value, targetType, gson)

    // The raw JSON is preferred; if it does not parse as a JSON object, an empty object is sent,
    // so the MCP call goes out without arguments instead of failing here.
    private fun ToolInvocationArgs.toJsonObject(): JsonObject {
        val raw = rawArguments?.toString() ?: gson.toJson(values)
        return runCatching { jsonParser.parseToJsonElement(raw) as? JsonObject }.getOrNull()
            ?: JsonObject(emptyMap())
    }

    // Blocks are joined with newlines; an empty list or a blank result becomes "[No content]".
    private fun formatPromptContents(contents: List<ContentBlock>): String {
        if (contents.isEmpty()) return "[No content]"
        return contents.joinToString(separator = "\n") { content -> formatPromptContentsBlock(content) }
            .ifBlank { "[No content]" }
    }

    // computeIfAbsent returns the existing deferred for a known id; ids are fresh UUIDs per call.
    private fun registerPendingToolDecision(id: String): CompletableDeferred<Boolean> {
        return pendingToolDecisions.computeIfAbsent(id) { CompletableDeferred() }
    }

    // Cancellation while waiting counts as a decline and returns false.
    private suspend fun awaitToolDecision(
        id: String,
        name: String,
        deferred: CompletableDeferred<Boolean>
    ): Boolean {
        logger.debug("Awaiting tool decision: id=$id, name=$name")
        return try {
            val result = try {
                deferred.await()
            } catch (e: CancellationException) {
                // Treat cancellation as a decline
                logger.warn("Tool decision cancelled for id=$id, name=$name; declining")
                false
            }
            result
        } finally {
            // Removal by key and value, so only this call's own deferred is removed.
            pendingToolDecisions.remove(id, deferred)
        }
    }

    // Called from the UI with the snapshot id. Unknown ids, which were already awaited and
    // removed, and repeated decisions are logged and ignored, so the first decision wins.
    fun resolvePendingTool(id: String, approved: Boolean) {
        val deferred = pendingToolDecisions[id]
        if (deferred == null) {
            logger.info("resolvePendingTool called for unknown id=$id, approved=$approved (likely already cancelled/timeout)")
            return
        }
        if (deferred.isCompleted) {
            logger.info("resolvePendingTool called for id=$id but decision already set; ignoring duplicate decision")
            return
        }
        logger.debug("resolvePendingTool: id=$id, approved=$approved")
        deferred.complete(approved)
    }

    // Every tool metric is tagged with mode "agent" along with the chat id and elapsed time.
    private fun recordToolMetric(
        name: String,
        chatId: Int,
        startedAt: Long,
        status: String,
        error: String? = null
    ) {
        metrics.collect(
            Metric.MetricID.TOOL_EXECUTED,
            buildMap {
                put(Metric.MetricParams.TOOL_NAMES.key, name)
                put(Metric.MetricParams.STATUS.key, status)
                put(Metric.MetricParams.MODE.key, "agent")
                put(Metric.MetricParams.CHAT_ID.key, chatId.toString())
                put(Metric.MetricParams.DURATION_MS.key, (System.currentTimeMillis() - startedAt).toString())
                // Error text is cut to 120 characters before collection.
                error?.let { put(Metric.MetricParams.ERROR.key, it.take(120)) }
            }
        )
    }

    // Same TOOL_EXECUTED metric, fixed to the run_command name and without a chat id; error text
    // is also cut to 120 characters.
    private fun recordRunMetric(startedAt: Long, status: String, error: String? = null) {
        val params = mutableMapOf(
            Metric.MetricParams.TOOL_NAMES.key to "run_command",
            Metric.MetricParams.STATUS.key to status,
            Metric.MetricParams.MODE.key to "agent",
            Metric.MetricParams.DURATION_MS.key to (System.currentTimeMillis() - startedAt).toString(),
        )
        error?.let { params[Metric.MetricParams.ERROR.key] = it.take(120) }
        metrics.collect(Metric.MetricID.TOOL_EXECUTED, params)
    }

    // Routes one parser payload by its lowercase type; a null or unlisted type is ignored.
    private fun runStreamingIterationPayload(
        rawTextChars: Ref.IntRef,
        suppressedTextChars: Ref.IntRef,
        textBuffer: StringBuilder,
        emittedTextChars: Ref.IntRef,
        listener: (KoogStreamEvent) -> Unit,
        pendingTools: MutableList<PendingTool>,
        reasoningBuffer: StringBuilder,
        payload: StreamingPayload
    ) {
        when (payload.type?.lowercase()) {
            "text" -> {
                val chunk = payload.content.orEmpty()
                if (chunk.isNotEmpty()) {
                    // Raw length is counted before filtering, and the difference from the filtered
                    // chunk counts as suppressed. For example, a 50-char chunk filtered down to 30
                    // adds 50 to raw and 20 to suppressed.
                    rawTextChars.element += chunk.length
                    val filteredChunk = filterToolResultEchoes(chunk)
                    // coerceAtLeast keeps the counter from going down if filtering yields a longer
                    // string.
                    suppressedTextChars.element += (chunk.length - filteredChunk.length).coerceAtLeast(0)
                    if (filteredChunk.isNotEmpty()) {
                        val beforeLen = textBuffer.length
                        appendDeduplicated(textBuffer, filteredChunk)
                        // Only the part that actually grew the buffer is emitted, so text that
                        // appendDeduplicated drops never reaches the listener.
                        val appendedChunk = textBuffer.substring(beforeLen)
                        if (appendedChunk.isNotEmpty()) {
                            emittedTextChars.element += appendedChunk.length
                            listener(KoogStreamEvent.ContentDelta(appendedChunk))
                        }
                    }
                }
            }

            "tool" -> {
                // Arguments are copied into a LinkedHashMap to keep their order, and the raw JSON
                // is kept for MCP calls and serialization.
                val invocationArgs = ToolInvocationArgs(
                    payload.arguments?.let { LinkedHashMap(it) } ?: emptyMap(),
                    payload.argumentsJson
                )
                // Requests for multi_tool_use.parallel are answered with a chat notice and never
                // added to the pending list.
                if (payload.name?.equals("multi_tool_use.parallel", ignoreCase = true) == true) {
                    logger.warn("Skipping unsupported multi_tool_use.parallel request")
                    listener(KoogStreamEvent.ContentDelta("\n⚠️ multi_tool_use.parallel is not supported. Call one tool at a time.\n"))
                    return
                }
                // A missing name becomes an empty string, and runStreamingIteration later drops
                // such tools.
                val pendingTool = PendingTool(
                    callId = payload.toolCallId,
                    name = payload.name.orEmpty(),
                    invocationArgs = invocationArgs
                )
                pendingTools.add(pendingTool)
                logger.info("Detected tool request #${pendingTools.size}: name=${pendingTool.name}")
            }

            "error" -> {
                // Model error events only become chat text; the turn goes on and may still return
                // text or tools.
                val errorMsg = payload.content ?: "Unknown model error"
                logger.warn("Model returned error event: $errorMsg")
                listener(KoogStreamEvent.ContentDelta("\n⚠️ Model error: $errorMsg\n"))
            }

            "reasoning" -> {
                // Reasoning is sanitized before it is appended and emitted, and it is dropped when
                // nothing is left after cleaning.
                val reasoning = payload.reasoningContent
                if (!reasoning.isNullOrEmpty()) {
                    val cleanedReasoning = sanitizeReasoningDelta(reasoning)
                    if (cleanedReasoning.isNotEmpty()) {
                        appendDeduplicated(reasoningBuffer, cleanedReasoning)
                        listener(KoogStreamEvent.ReasoningDelta(cleanedReasoning))
                    }
                }
            }
        }
    }

    // Collects a nested skill run's output: content deltas build a transcript, the first Completed
    // or Error settles the response, and reasoning is discarded.
    private fun runSkillTaskEvent(
        transcript: StringBuilder,
        response: CompletableDeferred<String>,
        event: KoogStreamEvent,
        parentListener: (KoogStreamEvent) -> Unit,
    ) {
        when (event) {
            is KoogStreamEvent.ContentDelta -> transcript.append(event.text)
            is KoogStreamEvent.Completed -> {
                if (!response.isCompleted) {
                    // A blank final response falls back to the transcript of streamed content.
                    val normalized = event.response.ifBlank { transcript.toString() }
                    response.complete(normalized)
                }
            }

            is KoogStreamEvent.Error -> {
                // Errors come back to the calling model as text, so a failing skill does not fail
                // the invoke_skill call.
                if (!response.isCompleted) {
                    val message = event.throwable.message ?: event.throwable::class.java.simpleName
                    response.complete("Skill error: $message")
                }
            }

            // Tool updates go to the invoking run's listener, so its chat shows and answers approvals.
            is KoogStreamEvent.ToolCallUpdate -> parentListener(event)
            is KoogStreamEvent.ReasoningDelta -> Unit
        }
    }

    // Same routing as runSkillTaskEvent, but errors are prefixed "Subagent error:".
    private fun runSubagentTaskEvent(
        transcript: StringBuilder,
        response: CompletableDeferred<String>,
        event: KoogStreamEvent,
        parentListener: (KoogStreamEvent) -> Unit,
    ) {
        when (event) {
            is KoogStreamEvent.ContentDelta -> transcript.append(event.text)
            is KoogStreamEvent.Completed -> {
                if (!response.isCompleted) {
                    val normalized = event.response.ifBlank { transcript.toString() }
                    response.complete(normalized)
                }
            }

            is KoogStreamEvent.Error -> {
                if (!response.isCompleted) {
                    val message = event.throwable.message ?: event.throwable::class.java.simpleName
                    response.complete("Subagent error: $message")
                }
            }

            // Tool updates go to the invoking run's listener, so its chat shows and answers approvals.
            is KoogStreamEvent.ToolCallUpdate -> parentListener(event)
            is KoogStreamEvent.ReasoningDelta -> Unit
        }
    }

    // Text blocks contribute their text, and any other block type contributes its toString.
    private fun formatPromptContentsBlock(content: ContentBlock): CharSequence =
        when (content) {
            is TextContent -> content.text
            else -> content.toString()
        }

    /**
     * Network timeouts, connection resets, rate limits and 5xx answers are worth another attempt;
     * anything else ends the run.
     */
    internal fun isRetryableIterationError(error: Exception): Boolean {
        // Any IOException is retried; otherwise the lowercase message is searched for the listed
        // markers, and a missing message means no retry.
        if (error is java.io.IOException) return true
        val message = error.message?.lowercase() ?: return false
        // For example, "HTTP 503 Service Unavailable" contains "503" and is retried, while
        // "invalid api key" is not.
        return listOf("timeout", "timed out", "connection reset", "rate limit", "429", "500", "502", "503", "504", "overloaded")
            .any { message.contains(it) }
    }

    /**
     * SSE envelope lines (comments, event, id and retry fields) carry no model output.
     */
    private fun isProviderEnvelopeHeader(part: String): Boolean {
        // Leading whitespace is ignored, so " event: message" counts as a header.
        val trimmed = part.trimStart()
        return trimmed.startsWith(":") || trimmed.startsWith("event:") || trimmed.startsWith("id:") || trimmed.startsWith("retry:")
    }

    // Calls the annotated toolset method reflectively with callBy, so parameters left out of the
    // map use their Kotlin defaults.
    private inner class IdeToolDefinition(
        private val toolset: KoogIdeToolset,
        private val function: KFunction<*>,
        private val instanceParameter: KParameter,
        private val reflectionParams: List<IdeReflectionParam>,
        override val name: String,
        override val description: String
    ) : ToolDefinition {

        override val parameters: List<ToolParameterSpec> = reflectionParams.map { it.spec }

        override suspend fun execute(args: ToolInvocationArgs): String {
            val callArgs = mutableMapOf<KParameter, Any?>()
            // The instance parameter is always bound to the shared toolset.
            callArgs[instanceParameter] = toolset

            reflectionParams.forEach { (spec, parameter) ->
                val raw = args.values[spec.name]
                // A required argument that is missing throws, and executeToolInstruction turns the
                // exception into a failed snapshot; an optional or nullable one is left out of the
                // call.
                if (raw == null) {
                    if (!parameter.isOptional && !parameter.type.isMarkedNullable) {
                        error("Missing argument '${spec.name}' for tool '$name'.")
                    }
                    return@forEach
                }
                // Each raw value is converted to the parameter's declared Kotlin type before the
                // call.
                callArgs[parameter] = convertArgument(raw, parameter.type)
            }

            val result = function.callBy(callArgs)
            // A null or Unit-free null result becomes an empty string.
            return result?.toString().orEmpty()
        }
    }

    // Delegates to a registered skill; the context captured here is the calling run's, so nested
    // tool updates reach its chat.
    private inner class InvokeSkillToolDefinition(
        private val chatId: Int,
        private val agentMode: AgentExecutionMode,
        private val workspaceRootOverride: Path?,
        private val listener: (KoogStreamEvent) -> Unit,
    ) : ToolDefinition {
        override val name: String = "invoke_skill"

        override val description: String =
            "Delegate a focused task to a registered skill by name and return its final result."

        override val parameters: List<ToolParameterSpec> = listOf(
            ToolParameterSpec("name", "Skill name", "String", required = true),
            ToolParameterSpec("args", "Task/input for the skill", "String", required = false),
            ToolParameterSpec("task", "Task/input for the skill (alias of args)", "String", required = false),
        )

        override suspend fun execute(args: ToolInvocationArgs): String {
            // Both values are trimmed; for example, args "  " with task "review" gives "review",
            // and args "a" with task "b" gives "a".
            val skillName = args.values["name"]?.toString()?.trim().orEmpty()
            // "args" takes precedence; "task" is only used when "args" is missing or blank
            val task = (args.values["args"]?.toString()?.trim().takeUnless { it.isNullOrBlank() }
                ?: args.values["task"]?.toString()?.trim().orEmpty())

            if (skillName.isBlank()) {
                return "invoke_skill error: missing required argument 'name'."
            }
            if (task.isBlank()) {
                return "invoke_skill error: provide 'args' or 'task'."
            }

            // The registry is refreshed before every lookup.
            val registry = SkillRegistry.getInstance(project)
            registry.refresh()
            val skill = registry.get(skillName)
            if (skill == null) {
                // The error lists every registered skill name, or "(none)" when the registry is
                // empty.
                val available = registry.all().joinToString(", ") { it.name }.ifBlank { "(none)" }
                return "Unknown skill '$skillName'. Available: $available."
            }
            // A manual-only skill is refused here rather than being run.
            if (skill.manualOnly) {
                return "Skill '${skill.name}' is manual-only and cannot be auto-invoked."
            }

            val result = runSkillTask(
                skill = skill,
                args = task,
                chatId = chatId,
                fallbackMode = agentMode,
                workspaceRootOverride = workspaceRootOverride,
                parentListener = listener,
            )
            return "Skill '${skill.name}' result:\n$result"
        }
    }

    // Delegates to a configured subagent; argument checks come before the PLAN check, so missing
    // arguments are reported first.
    private inner class InvokeSubagentToolDefinition(
        private val chatId: Int,
        private val agentMode: AgentExecutionMode,
        private val workspaceRootOverride: Path?,
        private val listener: (KoogStreamEvent) -> Unit,
    ) : ToolDefinition {
        override val name: String = "invoke_subagent"

        override val description: String =
            "Delegate a focused task to a configured subagent from .cursor/agents or .cod3/agents."

        override val parameters: List<ToolParameterSpec> = listOf(
            ToolParameterSpec("name", "Subagent name", "String", required = true),
            ToolParameterSpec("task", "Task to delegate to the subagent", "String", required = true),
            ToolParameterSpec("context", "Optional additional context", "String", required = false),
        )

        override suspend fun execute(args: ToolInvocationArgs): String {
            val subagentName = args.values["name"]?.toString()?.trim().orEmpty()
            val task = args.values["task"]?.toString()?.trim().orEmpty()
            val context = args.values["context"]?.toString()?.trim().orEmpty()
            if (subagentName.isBlank()) {
                return "invoke_subagent error: missing required argument 'name'."
            }
            if (task.isBlank()) {
                return "invoke_subagent error: missing required argument 'task'."
            }
            // Subagents are refused outright in PLAN mode, whereas skills may still run there.
            if (agentMode == AgentExecutionMode.PLAN) {
                return "invoke_subagent is disabled in PLAN mode."
            }

            val registry = SubagentRegistry.getInstance(project)
            registry.refresh()
            val subagent = registry.get(subagentName)
            if (subagent == null) {
                val available = registry.all().joinToString(", ") { it.name }.ifBlank { "(none configured)" }
                return "Unknown subagent '$subagentName'. Available: $available."
            }

            // Context is appended after a blank line; for example, "fix tests" with context "CI
            // failing" becomes "fix tests\n\nContext: CI failing".
            val finalTask = buildString {
                append(task)
                if (context.isNotBlank()) {
                    append("\n\n")
                    append("Context: ")
                    append(context)
                }
            }

            val result = runSubagentTask(
                subagent = subagent,
                task = finalTask,
                chatId = chatId,
                workspaceRootOverride = workspaceRootOverride,
                parentListener = listener,
            )
            return "Subagent '${subagent.name}' result:\n$result"
        }
    }

    // Wraps one MCP server tool: the qualified name is what the model sees, while the call uses
    // the descriptor's own name.
    private inner class McpToolDefinition(
        private val info: McpToolInfo,
    ) : ToolDefinition {
        override val name: String = info.qualifiedName
        override val description: String = "${info.descriptor.description} (via ${info.serverDisplayName})"
        /**
         * Required and optional parameters are listed together, and only names in this set are
         * marked required.
         */
        private val requiredNames = info.descriptor.requiredParameters.map { it.name }.toSet()
        override val parameters: List<ToolParameterSpec> =
            (info.descriptor.requiredParameters + info.descriptor.optionalParameters).map { param ->
                ToolParameterSpec(
                    name = param.name,
                    description = param.description,
                    typeLabel = param.type.name,
                    required = param.name in requiredNames,
                )
            }

        override suspend fun execute(args: ToolInvocationArgs): String {
            // Arguments are rebuilt from the raw JSON the model sent whenever it is present.
            val arguments = args.toJsonObject()
            val request = CallToolRequest(
                CallToolRequestParams(
                    name = info.descriptor.name,
                    arguments = arguments,
                )
            )
            // Called with default request options.
            val result = info.client.callTool(request, RequestOptions())
            // Text content wins; when it is empty or blank, the structured content's toString is
            // used, and "[No content]" is used when both are missing.
            val textOutput = result.content?.takeIf { it.isNotEmpty() }?.let { formatPromptContents(it) }
            val structured = result.structuredContent?.takeIf { it.isNotEmpty() }
            val message = textOutput?.takeIf { it.isNotBlank() }
                ?: structured?.toString()
                ?: "[No content]"
            // An MCP error result is thrown, so executeToolInstruction reports it as a failed call
            // with this message.
            if (result.isError == true) {
                throw IllegalStateException(message.ifBlank { "MCP tool ${info.descriptor.name} returned an error" })
            }
            return message
        }
    }

    companion object {
        private const val RUN_COMMAND_TOOL = "run_command"
        /**
         * Timeout for nested skill runs: 180000 ms is 180 seconds.
         */
        private const val DEFAULT_SKILL_TIMEOUT_MS = 180_000L
        private val SKILL_WRITE_TOOLS = emptySet<String>()
        /**
         * Matches a whitespace-led "--flag value}}" fragment at the end of the text.
         */
        private val TRAILING_TOOL_FLAG_FRAGMENT_REGEX =
            Regex("\\s--[a-zA-Z_][\\w-]*\\s+[^\\n{}]*\\}\\}\\s*$")

        /**
         * Results over 32,000 chars keep the first 22,400 and the last 6,400, so 28,800 are kept
         * in total.
         */
        private const val MAX_TOOL_RESULT_CHARS = 32_000
        private const val TOOL_RESULT_HEAD_CHARS = 22_400
        private const val TOOL_RESULT_TAIL_CHARS = 6_400

        /**
         * Read from settings on every access, so changes apply to the next check.
         */
        internal val maxToolIterations: Int
            get() {
                return PluginSettingsState.getInstance().maxToolIterations
            }

        private fun getMinIterationsBeforeCompletion(): Int {
            return PluginSettingsState.getInstance().minAgentIterationsBeforeComplete
        }

        /**
         * CHAT and PLAN may finish after one iteration. Other modes use the setting clamped to
         * between 1 and max; for example, a setting of 5 with max 3 gives 3, and a setting of 0
         * gives 1.
         */
        internal fun minCompletionIterations(agentMode: AgentExecutionMode, maxIterations: Int): Int {
            val safeMax = maxIterations.coerceAtLeast(1)
            return when (agentMode) {
                AgentExecutionMode.CHAT,
                AgentExecutionMode.PLAN -> 1
                else -> getMinIterationsBeforeCompletion().coerceAtLeast(1).coerceAtMost(safeMax)
            }
        }

        /**
         * Completion is deferred only outside CHAT and PLAN while the iteration is below the
         * minimum; for example, with a minimum of 3, iteration 2 defers and iteration 3 does not.
         */
        internal fun shouldDeferCompletion(
            agentMode: AgentExecutionMode,
            currentIteration: Int,
            minimumCompletionIterations: Int,
        ): Boolean =
            when (agentMode) {
                AgentExecutionMode.CHAT,
                AgentExecutionMode.PLAN -> false
                else -> currentIteration < minimumCompletionIterations.coerceAtLeast(1)
            }

        /**
         * Leaves results of up to 32,000 chars as they are. A 40,000-char result keeps 22,400 head
         * and 6,400 tail characters, and the marker reports 11,200 omitted.
         */
        fun sanitizeToolResult(result: String): String {
            if (result.length <= MAX_TOOL_RESULT_CHARS) {
                return result
            }

            val head = result.take(TOOL_RESULT_HEAD_CHARS)
            val tail = result.takeLast(TOOL_RESULT_TAIL_CHARS)
            // The character count is exact because head and tail never overlap once the length
            // exceeds 32,000.
            val omittedChars = result.length - TOOL_RESULT_HEAD_CHARS - TOOL_RESULT_TAIL_CHARS
            val totalLines = result.lines().size
            val headLines = head.lines().size
            val tailLines = tail.lines().size
            // The line count is approximate, since the head and tail may cut lines in the middle,
            // and it is clamped at zero.
            val omittedLines = (totalLines - headLines - tailLines).coerceAtLeast(0)

            return buildString {
                append(head)
                appendLine()
                appendLine()
                append("[... TRUNCATED: $omittedChars characters / ~$omittedLines lines omitted to protect context budget ...]")
                appendLine()
                appendLine()
                append(tail)
            }
        }
    }
}
