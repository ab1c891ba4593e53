package com.github.sollerex.cod3.koog

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.nio.file.Path
import java.util.UUID

// This file shows one part of the class KoogAgentService: the entry point that runs a tool call,
// covering mode and doom-loop guards, approval, execution, lint checks and result reporting.
// Members used here but declared in other parts of the class:
//   private val autoLintReflection: AutoLintReflection
//   private suspend fun executeRunCommand(invocationArgs: ToolInvocationArgs, listener: (KoogStreamEvent) -> Unit, agentMode: AgentExecutionMode, workspaceRootOverride: Path?): String
//   internal fun filterToolResultEchoes(text: String): String
//   private fun fixInlineCodePatterns(text: String): String
//   private fun toolHistoryMessage(name: String, args: Map<String, Any?>, result: String): String
//   private fun getToolDisplayTitle(name: String, args: Map<String, String>): String
//   private fun formatArgumentValue(value: Any?): String
//   private fun registerPendingToolDecision(id: String): CompletableDeferred<Boolean>
//   private suspend fun awaitToolDecision(id: String, name: String, deferred: CompletableDeferred<Boolean>): Boolean
//   private fun recordToolMetric(name: String, chatId: Int, startedAt: Long, status: String, error: String? = null)
@Service(Service.Level.PROJECT)
class KoogAgentService(private val project: Project) : Disposable {
    private val logger = Logger.getInstance(KoogAgentService::class.java)

    private val toolset = KoogIdeToolset(project)

    // Doom loop detection - track recent tool calls to detect repetitive patterns
    private val doomLoopDetector = DoomLoopDetector()

    private val thinkingEnforcer = ThinkingEnforcer()

    private suspend fun executeToolInstruction(
        name: String,
        invocationArgs: ToolInvocationArgs,
        listener: (KoogStreamEvent) -> Unit,
        toolDefinitions: Map<String, ToolDefinition>,
        chatId: Int,
        agentMode: AgentExecutionMode,
        workspaceRootOverride: Path? = null
    ): String {
        // Taken at entry, so every recorded metric duration includes time spent waiting for user
        // approval.
        val startMs = System.currentTimeMillis()

        // Recorded before checkAndAdvise so a "thinking" call counts toward the enforcer's state
        // before advice is computed for it.
        if (name.equals("thinking", ignoreCase = true)) {
            thinkingEnforcer.recordThinking()
        }

        val thinkingAdvice = thinkingEnforcer.checkAndAdvise(name)
        if (thinkingAdvice is ThinkingAdvice.ShouldThink) {
            listener(KoogStreamEvent.ContentDelta("\n${thinkingAdvice.message}\n"))
        }

        // Mode restrictions are checked before doom-loop recording, so blocked calls never enter
        // the detector's history. The restriction text is returned as the tool result so the model
        // sees why the call was refused.
        val restrictionMsg = AgentExecutionMode.getRestrictionMessage(agentMode, name)
        if (restrictionMsg != null) {
            logger.info("Tool blocked by mode restriction: $name in $agentMode mode")
            listener(KoogStreamEvent.ContentDelta("\n$restrictionMsg\n"))
            recordToolMetric(name, chatId, startMs, "blocked")
            return restrictionMsg
        }

        // This runs before approval and before the run_command branch, so declined calls and shell
        // commands also count toward repetition.
        val doomLoopResult = doomLoopDetector.recordAndCheck(name, invocationArgs.values)
        if (doomLoopResult is DoomLoopResult.Detected) {
            logger.warn("Doom loop detected: ${doomLoopResult.message}")
            listener(KoogStreamEvent.ContentDelta("\n⚠️ **Doom Loop Detected**: ${doomLoopResult.message}\nPlease try a different approach or ask the user for clarification.\n"))
            recordToolMetric(name, chatId, startMs, "blocked", doomLoopResult.message)
            return "ERROR: ${doomLoopResult.message} You must try a different approach."
        }

        // run_command takes its own path and skips the snapshot, approval, lint, truncation and
        // metric steps below.
        if (name.equals("run_command", ignoreCase = true)) {
            return executeRunCommand(invocationArgs, listener, agentMode, workspaceRootOverride = workspaceRootOverride)
        }

        val invocation = invocationArgs.values.mapValues { formatArgumentValue(it.value) }
        val requestId = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        val baseSnapshot = KoogToolCallSnapshot(
            id = requestId,
            name = name,
            title = getToolDisplayTitle(name, invocation),
            status = "pending",
            invocation = invocation,
            output = emptyList(),
            createdAt = now,
            updatedAt = now
        )
        
        logger.debug("Tool request created: id=$requestId, name=$name, args=$invocation")

        val fullAccessMode = agentMode == AgentExecutionMode.AUTO
        val approvalService = ToolApprovalService.getInstance()
        // Arguments are joined with single spaces so approval rules can match against one string.
        val argsString = invocation.values.joinToString(" ")
        // Any one of these is enough: AUTO mode, a matching approval rule, or a tool listed in
        // SAFE_TOOLS.
        val shouldAutoApprove = fullAccessMode || approvalService.shouldAutoApprove(name, argsString) || ToolApprovalService.SAFE_TOOLS.contains(name)

        val approved = if (shouldAutoApprove) {
            logger.debug("Tool auto-approved: id=$requestId, name=$name, fullAccessMode=$fullAccessMode")
            listener(
                KoogStreamEvent.ToolCallUpdate(
                    baseSnapshot.copy(status = "auto-approved"),
                    finalSnapshot = false
                )
            )
            true
        } else {
            // The deferred is registered before the pending snapshot is emitted, so a decision
            // that arrives as soon as the UI shows the request has something to complete.
            val decisionDeferred = registerPendingToolDecision(requestId)
            listener(
                KoogStreamEvent.ToolCallUpdate(
                    baseSnapshot,
                    finalSnapshot = false
                )
            )
            awaitToolDecision(requestId, name, decisionDeferred)
        }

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
                    finalSnapshot = true
                )
            )
            recordToolMetric(name, chatId, startMs, "declined")
            return declinedMessage
        }
        
        logger.debug("Tool decision: approved, id=$requestId, name=$name")

        val runningSnapshot = baseSnapshot.copy(
            status = "running",
            updatedAt = System.currentTimeMillis()
        )
        listener(
            KoogStreamEvent.ToolCallUpdate(
                runningSnapshot,
                finalSnapshot = false
            )
        )

        // The "text" pseudo-tool streams its content as ordinary assistant output. Literal "\n"
        // escapes become newlines and think tags are removed. The stream gets the echo-filtered,
        // inline-code-fixed text, while the caller gets the unfiltered content.
        if (name.equals("text", ignoreCase = true)) {
            val content = (invocationArgs.values["content"]?.toString() ?: "").replace("\\n", "\n").replace(Regex("</?think>"), "")
            if (content.isNotBlank()) {
                val filteredContent = filterToolResultEchoes(content)
                val fixedContent = fixInlineCodePatterns(filteredContent)
                listener(KoogStreamEvent.ContentDelta(fixedContent))
            }
            return content.ifBlank { "[text event with no content]" }
        }

        // Unknown names are only detected after approval and the running snapshot, so the user may
        // approve a call that then fails here.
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
                    finalSnapshot = true
                )
            )
            recordToolMetric(name, chatId, startMs, "failed", "Unknown tool")
            return message
        }

        var result = try {
            toolset.withContext(chatId, agentMode, workspaceRootOverride) { executeToolResult(toolDef, invocationArgs) }
        } catch (ex: Exception) {
            logger.warn("Koog tool $name failed", ex)
            // Some exceptions have no message, so the class name stands in to keep the failure
            // output non-empty.
            val errorMessage = ex.message ?: ex.javaClass.simpleName
            listener(
                KoogStreamEvent.ToolCallUpdate(
                    runningSnapshot.copy(
                        status = "failed",
                        output = listOf(errorMessage)
                    ),
                    finalSnapshot = true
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
            // Lint output is appended before truncation, so it is subject to the same token limit
            // as the tool output.
            result += lintMessage
        }
            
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
                finalSnapshot = true
            )
        )
        recordToolMetric(name, chatId, startMs, "completed")
        // The snapshot shows the raw result, but the caller receives it wrapped with the tool name
        // and arguments for the conversation history.
        return toolHistoryMessage(name, invocationArgs.values, result)
    }

}
