/*
 * Wraps two kinds of tools in ToolDefinition so the agent can call either by name with string
 * arguments. IDE tool methods of KoogIdeToolset are run through Kotlin reflection, and tools
 * reported by an MCP server are run through that server's client. Both decode each string with
 * decodeArgument using the parameter's declared type. Both turn any failure except coroutine
 * cancellation into a ToolExecutionResult.Failure, so a broken tool does not end the run while
 * cancellation still stops it. The onEvent handler gathers Delta chunks into a transcript and
 * completes the response on Complete.
 */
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
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

@Service(Service.Level.PROJECT)
class KoogAgentService(
    val project: Project,
    private val toolset: KoogIdeToolset
) : Disposable {

    // runSkillTask: event handling written for KoogStreamEvent.Delta/Complete.
    // Built instead: runSkillTaskEvent.
            onEvent = { event ->
                when (event) {
                    is KoogStreamEvent.Delta -> transcript.append(event.chunk)
                    // Complete is matched by equality rather than by type. The response receives
                    // the joined text of every Delta seen before it.
                    KoogStreamEvent.Complete -> response.complete(transcript.toString())
                    else -> {}
                }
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

        /**
         * Built once at construction, in the same order as reflectionParams.
         */
        override val parameters: List<ToolParameterSpec> = reflectionParams.map { it.spec }

        override suspend fun execute(arguments: Map<String, String>): ToolExecutionResult {
            // The instance parameter is bound to toolset so the method runs on that object.
            val args = mutableMapOf<KParameter, Any?>(toolInstance to toolset)
            // A parameter missing from arguments is looked up as null and still decoded and set.
            // Because the key is set, callSuspendBy does not use the Kotlin default. Argument
            // names that match no reflected parameter are ignored.
            reflectionParams.forEach { param ->
                args[param.kParam] = arguments[param.spec.name].decodeArgument(param.spec.type)
            }
            // Decoding happens before this try, so an exception from decodeArgument is not turned
            // into a Failure and propagates to the caller.
            return try {
                // Any throwable from the tool other than cancellation is turned into a Failure
                // result rather than propagating to the agent loop.
                val result = function.callSuspendBy(args)
                ToolExecutionResult.Success(formatToolSuccess(result))
            } catch (cancellation: CancellationException) {
                // TimeoutCancellationException is a CancellationException, so a timeout inside a
                // tool also propagates instead of becoming a Failure.
                throw cancellation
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
         * A missing server description falls back to the tool name, so description is never null.
         */
        override val description: String = info.description ?: info.name
        override val parameters: List<ToolParameterSpec> = info.parameters

        override suspend fun execute(arguments: Map<String, String>): ToolExecutionResult {
            // Only the supplied arguments are sent, so absent parameters are simply left out. A
            // key matching no declared parameter is decoded as "String"; for example, an extra key
            // "limit" given "5" is sent as a string.
            val requestArguments = arguments.mapValues { entry ->
                val spec = info.parameters.firstOrNull { spec -> spec.name == entry.key }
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
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (throwable: Throwable) {
                // This failure text is built inline as "[name] Failed: " followed by
                // describeFailure, unlike the IDE wrapper, which uses formatToolFailure.
                ToolExecutionResult.Failure("[$name] Failed: ${throwable.describeFailure()}")
            }
        }
    }
}
