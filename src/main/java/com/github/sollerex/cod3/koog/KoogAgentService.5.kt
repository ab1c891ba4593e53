package com.github.sollerex.cod3.koog

import ai.koog.agents.core.tools.annotations.LLMDescription
import ai.koog.agents.core.tools.annotations.Tool
import com.github.sollerex.cod3.koog.skills.SkillDefinition
import com.github.sollerex.cod3.koog.skills.SkillLoader
import com.github.sollerex.cod3.koog.skills.SkillOverrides
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequestParams
import java.nio.file.Path
import kotlin.reflect.KFunction
import kotlin.reflect.KParameter
import kotlin.reflect.full.callSuspendBy
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.instanceParameter
import kotlin.reflect.full.memberFunctions
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

@Service(Service.Level.PROJECT)
class KoogAgentService(
    val project: Project,
    private val toolset: KoogIdeToolset
) : Disposable {

    private fun buildIdeToolDefinitions(): List<ToolDefinition> =
        KoogIdeToolset::class.memberFunctions.mapNotNull { function ->
            val tool = function.findAnnotation<Tool>() ?: return@mapNotNull null
            // Functions without a dispatch receiver cannot be bound to the toolset instance, so
            // they are not exposed as tools.
            val instanceParameter = function.instanceParameter ?: return@mapNotNull null
            // Falls back to the function name when no description annotation is present.
            val toolDescription = function.findAnnotation<LLMDescription>()?.description
                ?: function.name
            val reflectionParams = function.parameters
                .filter { it != instanceParameter }
                .mapNotNull { param ->
                    param.name?.let { name ->
                        val description = param.findAnnotation<LLMDescription>()?.description
                        val spec = ToolParameterSpec(
                            name = name,
                            description = description,
                            type = param.type.toString(),
                            required = !param.isOptional && !param.type.isMarkedNullable
                        )
                        IdeReflectionParam(spec = spec, kParam = param)
                    }
                }
            // A blank customName on the Tool annotation means the tool is published under the
            // Kotlin function name.
            IdeToolDefinition(
                toolset = toolset,
                function = function,
                toolInstance = instanceParameter,
                reflectionParams = reflectionParams,
                name = tool.customName.ifBlank { function.name },
                description = toolDescription
            )
        }

    private suspend fun buildMcpToolDefinitions(): List<ToolDefinition> {
        val mcpService = project.service<KoogMcpService>()
        return mcpService.listTools().map { toolInfo -> McpToolDefinition(toolInfo) }
    }

    private suspend fun runSkillTask(
        skill: SkillDefinition,
        args: String,
        chatId: Int,
        fallbackMode: AgentExecutionMode,
        workspaceRootOverride: Path?
    ): String {
        val response = CompletableDeferred<String>()
        val transcript = StringBuilder()

        val resolvedPrompt = SkillLoader.resolveSystemPrompt(skill)
        val overrides = SkillOverrides(
            systemPromptOverride = resolvedPrompt,
            allowedTools = skill.allowedTools,
            deniedTools = skill.deniedTools + setOf("invoke_skill", "invoke_subagent"),
            maxIterations = skill.maxIterations,
            outputFormat = skill.outputFormat
        )

        // The resolved skill prompt goes into the user message as well as the system prompt
        // override, followed by the caller's input under its own heading.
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

        // An empty history means each skill runs in a fresh conversation, isolated from the
        // calling chat.
        val job = run(
            chatId = chatId,
            prompt = skillUserPrompt,
            history = mutableListOf(),
            executionMode = resolveSkillMode(skill, fallbackMode),
            workspaceRootOverride = workspaceRootOverride,
            skillOverrides = overrides,
            onEvent = { event ->
                when (event) {
                    is KoogStreamEvent.Delta -> transcript.append(event.chunk)
                    // The response resolves only on Complete, carrying every Delta chunk received
                    // so far. If Complete never arrives, the timeout below ends the wait.
                    KoogStreamEvent.Complete -> response.complete(transcript.toString())
                    else -> {}
                }
            }
        )

        // With 180_000 ms the timeout message reads "Skill timed out after 180s." On timeout the
        // caller gets that message as a result instead of an exception.
        return try {
            withTimeout(DEFAULT_SKILL_TIMEOUT_MS) {
                response.await()
            }.trim()
        } catch (_: TimeoutCancellationException) {
            job.cancel()
            "Skill timed out after ${DEFAULT_SKILL_TIMEOUT_MS / 1000}s."
        } finally {
            // Also cancels the run when the wait ends some other way, such as the caller being
            // cancelled, so no agent run is left behind.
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
        // tool is in SKILL_WRITE_TOOLS. Otherwise the caller's mode applies.
        val isReadOnly = skill.allowedTools.isNotEmpty() && skill.deniedTools.isEmpty() &&
                skill.allowedTools.none { SKILL_WRITE_TOOLS.contains(it) }
        return if (isReadOnly) AgentExecutionMode.PLAN else fallbackMode
    }

    private companion object {
        const val DEFAULT_SKILL_TIMEOUT_MS = 180_000L
        val SKILL_WRITE_TOOLS = emptySet<String>()
    }

    /**
     * Wraps an IDE tool method so that Koog can discover parameter descriptions from the Kotlin reflection-based
     * API when needed.
     */
    private inner class IdeToolDefinition(
        private val toolset: KoogIdeToolset,
        private val function: KFunction<*>,
        private val toolInstance: KParameter,
        private val reflectionParams: List<IdeReflectionParam>,
        override val name: String,
        override val description: String
    ) : ToolDefinition {

        override val parameters: List<ToolParameterSpec> = reflectionParams.map { it.spec }

        override suspend fun execute(arguments: Map<String, String>): ToolExecutionResult {
            // Binds the receiver parameter to the injected toolset so callSuspendBy can invoke the
            // member function.
            val args = mutableMapOf<KParameter, Any?>(toolInstance to toolset)
            reflectionParams.forEach { param ->
                args[param.kParam] = arguments[param.spec.name].decodeArgument(param.spec.type)
            }
            return try {
                // Any throwable from the tool is turned into a Failure result rather than
                // propagating to the agent loop.
                val result = function.callSuspendBy(args)
                ToolExecutionResult.Success(formatToolSuccess(result))
            } catch (throwable: Throwable) {
                ToolExecutionResult.Failure(formatToolFailure(name, throwable))
            }
        }
    }

    /**
     * Wraps an MCP tool reported by the server so Koog can call it through the shared definition abstraction.
     */
    private inner class McpToolDefinition(
        private val info: McpToolInfo
    ) : ToolDefinition {

        override val name: String = info.name
        /**
         * MCP servers may omit a description, so the tool name is used in its place.
         */
        override val description: String = info.description ?: info.name
        override val parameters: List<ToolParameterSpec> = info.parameters

        override suspend fun execute(arguments: Map<String, String>): ToolExecutionResult {
            val requestArguments = arguments.mapValues { entry ->
                val spec = info.parameters.firstOrNull { spec -> spec.name == entry.key }
                // Arguments with no matching declared parameter are decoded as String.
                entry.value.decodeArgument(spec?.type ?: "String")
            }
            val request = CallToolRequest(
                CallToolRequestParams(
                    name = info.name,
                    arguments = requestArguments
                )
            )
            return try {
                val result = info.client.callTool(request)
                val text = formatMcpToolResult(info.name, result)
                ToolExecutionResult.Success(text)
            } catch (throwable: Throwable) {
                ToolExecutionResult.Failure("[$name] Failed: ${throwable.describeFailure()}")
            }
        }
    }
}
