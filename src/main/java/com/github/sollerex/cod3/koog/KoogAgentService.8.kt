package com.github.sollerex.cod3.koog

import com.github.sollerex.cod3.koog.skills.SkillRegistry
import com.github.sollerex.cod3.koog.subagents.SubagentRegistry
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import io.modelcontextprotocol.kotlin.sdk.shared.RequestOptions
import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequestParams
import java.nio.file.Path

@Service(Service.Level.PROJECT)
class KoogAgentService(
    private val project: Project,
) : Disposable {

    /**
     * Each instance is bound to one chat, mode and optional workspace root. Being inner gives
     * access to the service's project.
     */
    private inner class InvokeSkillToolDefinition(
        private val chatId: Int,
        private val agentMode: AgentExecutionMode,
        private val workspaceRootOverride: Path?,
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
            // Failures in these tools come back as result strings, so the model can read them and
            // retry.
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

            val registry = SkillRegistry.getInstance(project)
            // Refreshed on every call so a newly added skill resolves without a restart.
            registry.refresh()
            val skill = registry.get(skillName)
            if (skill == null) {
                // Lists the registered names so the caller can correct the name, or "(none)" when
                // the registry is empty.
                val available = registry.all().joinToString(", ") { it.name }.ifBlank { "(none)" }
                return "Unknown skill '$skillName'. Available: $available."
            }
            // Manual-only skills exist in the registry but are refused here.
            if (skill.manualOnly) {
                return "Skill '${skill.name}' is manual-only and cannot be auto-invoked."
            }

            // The current agent mode is passed only as a fallback for the skill's own mode.
            val result = runSkillTask(
                skill = skill,
                args = task,
                chatId = chatId,
                fallbackMode = agentMode,
                workspaceRootOverride = workspaceRootOverride,
            )
            return "Skill '${skill.name}' result:\n$result"
        }
    }

    private inner class InvokeSubagentToolDefinition(
        private val chatId: Int,
        private val agentMode: AgentExecutionMode,
        private val workspaceRootOverride: Path?,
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
            // PLAN mode is checked after argument validation, so missing arguments are reported
            // even in PLAN mode. invoke_skill has no such block.
            if (agentMode == AgentExecutionMode.PLAN) {
                return "invoke_subagent is disabled in PLAN mode."
            }

            val registry = SubagentRegistry.getInstance(project)
            // Refreshed on every call so subagent files added since the last call can be found.
            registry.refresh()
            val subagent = registry.get(subagentName)
            if (subagent == null) {
                val available = registry.all().joinToString(", ") { it.name }.ifBlank { "(none configured)" }
                return "Unknown subagent '$subagentName'. Available: $available."
            }

            // For example, task "fix build" with context "uses Gradle" becomes "fix
            // build\n\nContext: uses Gradle". A blank context adds nothing.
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
            )
            return "Subagent '${subagent.name}' result:\n$result"
        }
    }

    private inner class McpToolDefinition(
        private val info: McpToolInfo,
    ) : ToolDefinition {
        /**
         * Exposed under the qualified name, but the request below sends the server's own
         * unqualified descriptor name.
         */
        override val name: String = info.qualifiedName
        override val description: String = "${info.descriptor.description} (via ${info.serverDisplayName})"
        /**
         * Required names are collected first so the merged list can mark each parameter by
         * membership.
         */
        private val requiredNames = info.descriptor.requiredParameters.map { it.name }.toSet()
        override val parameters: List<ToolParameterSpec> =
            (info.descriptor.requiredParameters + info.descriptor.optionalParameters).map { param ->
                ToolParameterSpec(
                    name = param.name,
                    description = param.description,
                    type = param.type.name,
                    required = param.name in requiredNames,
                )
            }

        override suspend fun execute(args: ToolInvocationArgs): String {
            val arguments = args.toJsonObject()
            val request = CallToolRequest(
                CallToolRequestParams(
                    name = info.descriptor.name,
                    arguments = arguments,
                )
            )
            val result = info.client.callTool(request, RequestOptions())
            val textOutput = result.content?.takeIf { it.isNotEmpty() }?.let { formatPromptContents(it) }
            val structured = result.structuredContent?.takeIf { it.isNotEmpty() }
            // Text content wins, and blank text falls through to structured content, then to "[No
            // content]".
            val message = textOutput?.takeIf { it.isNotBlank() }
                ?: structured?.toString()
                ?: "[No content]"
            // isError is nullable, so null counts as success. An error is thrown rather than
            // returned, unlike the invoke_* tools, which return error text.
            if (result.isError == true) {
                throw IllegalStateException(message.ifBlank { "MCP tool ${info.descriptor.name} returned an error" })
            }
            return message
        }
    }

}
