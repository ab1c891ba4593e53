package com.github.sollerex.cod3.koog

import ai.koog.prompt.dsl.Prompt
import com.github.sollerex.cod3.koog.skills.SkillOverrides
import com.github.sollerex.cod3.toolWindow.chat.model.ChatMessage
import com.github.sollerex.cod3.util.CommandRunner
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.nio.file.Path
import java.util.UUID

@Service(Service.Level.PROJECT)
class KoogAgentService(private val project: Project) : Disposable {
    private val logger = Logger.getInstance(KoogAgentService::class.java)
    companion object {
        private const val RUN_COMMAND_TOOL = "run_command"
    }

    private suspend fun executeRunCommand(
        invocationArgs: ToolInvocationArgs,
        listener: (KoogStreamEvent) -> Unit,
        agentMode: AgentExecutionMode,
        workspaceRootOverride: Path?,
    ): String {
        // This is taken before the approval wait, so recorded run times include the time spent
        // waiting for the user.
        val invocationStartedAt = System.currentTimeMillis()
        // A missing or blank command returns early, with no snapshot sent and no metric recorded.
        val command = invocationArgs.values["command"]?.toString()?.takeIf { it.isNotBlank() }
            ?: return "Command is missing."

        val toolName = RUN_COMMAND_TOOL
        val invocationId = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        val displayArgs = mapOf("command" to command)

        val baseSnapshot = KoogToolCallSnapshot(
            id = invocationId,
            name = toolName,
            title = "Executing run_command",
            status = "pending",
            args = displayArgs,
            output = emptyList(),
            createdAt = now,
            updatedAt = now,
        )
        // AUTO mode skips the user decision entirely. Every other mode blocks here until a
        // decision arrives.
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
            // The deferred is registered before listeners see the pending call, so a decision can
            // complete it as soon as the call is shown.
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

        // This holds the whole output so far, and each chunk republishes all of it. For chunks "a"
        // then "b", the snapshots show "a" and then "ab".
        val buffer = StringBuilder()
        val runner = project.service<CommandRunner>()
        val result = try {
            runner.runStreaming(
                commandLine = command,
                workDir = workspaceRootOverride,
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
            // Falls back to the exception class name when there is no message, so the output is
            // never empty.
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

        // Markers follow the streamed text. For example, output "ok" with exit 0 becomes
        // "ok\n[exit 0]". A timeout replaces the exit marker.
        if (result.truncated) {
            buffer.append("\n[output truncated]")
        }
        if (result.timedOut) {
            buffer.append("\n[process timed out]")
        } else {
            buffer.append("\n[exit ${result.exitCode}]")
        }

        val finalOutput = buffer.toString()
        // Only a timeout counts as failed; a non-zero exit code is still "completed".
        val finalStatus = if (result.timedOut) "failed" else "completed"
        val finalSnapshot = running.copy(
            status = finalStatus,
            output = listOf(finalOutput),
            updatedAt = System.currentTimeMillis(),
        )
        listener(KoogStreamEvent.ToolCallUpdate(finalSnapshot, final = true))
        recordRunMetric(invocationStartedAt, finalStatus)
        // Success returns a history-formatted message that includes the command, while decline and
        // failure return only plain text.
        return toolHistoryMessage(toolName, mapOf("command" to command), finalOutput)
    }
    private fun buildPrompt(history: List<ChatMessage>, systemPrompt: String): Prompt {
        return promptBuilder.buildPrompt(history, systemPrompt)
    }
    private fun buildStreamingSystemPrompt(
        toolDefinitions: Collection<ToolDefinition>, agentMode: AgentExecutionMode
    ): String = promptBuilder.buildStreamingSystemPrompt(toolDefinitions, agentMode)

    internal fun buildStreamingSystemPromptWithSkill(
        toolDefinitions: Collection<ToolDefinition>,
        agentMode: AgentExecutionMode,
        skillOverrides: SkillOverrides?,
        preferNativeToolCalling: Boolean = false,
    ): String {
        val basePrompt = buildStreamingSystemPrompt(toolDefinitions, agentMode)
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
                append(overrides.additionalSystemPrompt).appendLine()
                appendLine()
                append(prefixedBase)
            }
        } ?: prefixedBase
    }

    internal fun applySkillToolFilter(
        tools: Map<String, ToolDefinition>,
        skillOverrides: SkillOverrides?,
    ): Map<String, ToolDefinition> {
        if (skillOverrides == null) return tools
        var filtered = tools
        // An empty allow list means no restriction. The deny list is applied after it, so a name
        // in both lists is removed.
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
    ): Map<String, ToolDefinition> {
        val ideTools = buildIdeToolDefinitions()
        val mcpTools = buildMcpToolDefinitions()
        val customTools = buildCustomToolDefinitions(chatId, agentMode, workspaceRootOverride)

        // Names can collide across sources, and associateBy keeps the last entry, so a custom tool
        // replaces an MCP tool of the same name, which replaces an IDE tool.
        return (ideTools + mcpTools + customTools).associateBy { it.name }
    }
}
