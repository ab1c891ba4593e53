package com.github.sollerex.cod3.koog

import com.github.sollerex.cod3.services.metrics.Metric
import com.github.sollerex.cod3.settings.PluginSettingsState
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import io.modelcontextprotocol.kotlin.sdk.types.ContentBlock
import io.modelcontextprotocol.kotlin.sdk.types.TextContent
import kotlin.jvm.internal.Ref
import kotlin.reflect.KFunction
import kotlin.reflect.KParameter
import kotlinx.coroutines.CompletableDeferred

// This excerpt of KoogAgentService covers run-command metric recording, handling of streamed
// model events, skill and subagent transcript collection, prompt formatting, companion
// helpers for iteration limits and result trimming, and the inner IDE tool definition.
//
// Members used here but declared elsewhere in the class:
//   val metrics: MetricService
//   fun filterToolResultEchoes(text: String): String
//   fun appendDeduplicated(buffer: StringBuilder, chunk: String)
//   private fun sanitizeReasoningDelta(reasoning: String): String
//   private fun convertArgument(value: Any?, targetType: KType): Any?
@Service(Service.Level.PROJECT)
class KoogAgentService(
    internal val project: Project,
    private val toolset: KoogIdeToolset,
) : Disposable {

    private val logger = Logger.getInstance(KoogAgentService::class.java)

    /**
     * Duration is wall-clock milliseconds since startedAt.
     */
    private fun recordRunMetric(startedAt: Long, status: String, error: String? = null) {
        val params = mutableMapOf(
            Metric.MetricParams.TOOL_NAMES.key to "run_command",
            Metric.MetricParams.STATUS.key to status,
            Metric.MetricParams.MODE.key to "agent",
            Metric.MetricParams.DURATION_MS.key to (System.currentTimeMillis() - startedAt).toString(),
        )
        // Error text is cut to 120 chars to keep the metric small.
        error?.let { params[Metric.MetricParams.ERROR.key] = it.take(120) }
        metrics.collect(Metric.MetricID.TOOL_EXECUTED, params)
    }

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
        // Types are matched case-insensitively, and a null or unknown type is dropped without an
        // event.
        when (payload.type?.lowercase()) {
            "text" -> {
                val chunk = payload.content.orEmpty()
                if (chunk.isNotEmpty()) {
                    rawTextChars.element += chunk.length
                    val filteredChunk = filterToolResultEchoes(chunk)
                    // Counts only the characters the echo filter removed, and is clamped so a
                    // filter result longer than its input never lowers the total.
                    suppressedTextChars.element += (chunk.length - filteredChunk.length).coerceAtLeast(0)
                    if (filteredChunk.isNotEmpty()) {
                        val beforeLen = textBuffer.length
                        appendDeduplicated(textBuffer, filteredChunk)
                        // appendDeduplicated may add less than the whole chunk, so only the text
                        // actually added past the old end is counted and sent to the listener; an
                        // overlap that adds nothing sends no event.
                        val appendedChunk = textBuffer.substring(beforeLen)
                        if (appendedChunk.isNotEmpty()) {
                            emittedTextChars.element += appendedChunk.length
                            listener(KoogStreamEvent.ContentDelta(appendedChunk))
                        }
                    }
                }
            }

            "tool" -> {
                // Copies the arguments into a LinkedHashMap, keeping their order, with an empty
                // map when none were sent.
                val invocationArgs = ToolInvocationArgs(
                    payload.arguments?.let { LinkedHashMap(it) } ?: emptyMap(),
                    payload.argumentsJson
                )
                // The parallel wrapper is turned into a visible warning and returns before
                // queuing, so it never reaches pendingTools.
                if (payload.name?.equals("multi_tool_use.parallel", ignoreCase = true) == true) {
                    logger.warn("Skipping unsupported multi_tool_use.parallel request")
                    listener(KoogStreamEvent.ContentDelta("\n⚠️ multi_tool_use.parallel is not supported. Call one tool at a time.\n"))
                    return
                }
                val pendingTool = PendingTool(
                    toolCallId = payload.toolCallId,
                    name = payload.name.orEmpty(),
                    args = invocationArgs
                )
                pendingTools.add(pendingTool)
                logger.info("Detected tool request #${pendingTools.size}: name=${pendingTool.name}")
            }

            "error" -> {
                // An error event without content still shows the user a message.
                val errorMsg = payload.content ?: "Unknown model error"
                logger.warn("Model returned error event: $errorMsg")
                listener(KoogStreamEvent.ContentDelta("\n⚠️ Model error: $errorMsg\n"))
            }

            "reasoning" -> {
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

    private fun runSkillTaskEvent(
        transcript: StringBuilder,
        response: CompletableDeferred<String>,
        event: KoogStreamEvent,
    ) {
        when (event) {
            is KoogStreamEvent.ContentDelta -> transcript.append(event.text)
            is KoogStreamEvent.Completed -> {
                // Only the first Completed or Error settles the deferred, and any later terminal
                // event is ignored.
                if (!response.isCompleted) {
                    // A blank final response falls back to the text streamed so far.
                    val normalized = event.response.ifBlank { transcript.toString() }
                    response.complete(normalized)
                }
            }

            is KoogStreamEvent.Error -> {
                if (!response.isCompleted) {
                    // An exception with no message is reported by its class name.
                    val message = event.throwable.message ?: event.throwable::class.java.simpleName
                    response.complete("Skill error: $message")
                }
            }

            is KoogStreamEvent.ToolCallUpdate -> Unit
            is KoogStreamEvent.ReasoningDelta -> Unit
        }
    }

    private fun runSubagentTaskEvent(
        transcript: StringBuilder,
        response: CompletableDeferred<String>,
        event: KoogStreamEvent,
    ) {
        when (event) {
            is KoogStreamEvent.ContentDelta -> transcript.append(event.text)
            is KoogStreamEvent.Completed -> {
                // Same first-event-wins rule as skill tasks, but with a subagent error prefix.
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

            is KoogStreamEvent.ToolCallUpdate -> Unit
            is KoogStreamEvent.ReasoningDelta -> Unit
        }
    }

    private fun formatPromptContentsBlock(content: ContentBlock): CharSequence =
        when (content) {
            is TextContent -> content.text
            else -> content.toString()
        }

    private fun registerPendingToolDecisionKey(key: String): CompletableDeferred<AgentToolDecision> =
        CompletableDeferred()

    companion object {

        private const val MAX_TOOL_RESULT_CHARS = 32_000
        private const val TOOL_RESULT_HEAD_CHARS = 22_400
        private const val TOOL_RESULT_TAIL_CHARS = 6_400

        private fun getMaxToolIterations(): Int {
            return PluginSettingsState.getInstance().maxToolIterations
        }

        private fun getMinIterationsBeforeCompletion(): Int {
            return PluginSettingsState.getInstance().minAgentIterationsBeforeComplete
        }

        internal fun minCompletionIterations(agentMode: AgentExecutionMode, maxIterations: Int): Int {
            // With a max of 10, a setting of 0 gives 1 and a setting of 15 gives 10, so the
            // minimum stays within 1..max.
            val safeMax = maxIterations.coerceAtLeast(1)
            return when (agentMode) {
                // Chat and plan modes may finish after the first iteration whatever the setting.
                AgentExecutionMode.CHAT,
                AgentExecutionMode.PLAN -> 1
                else -> getMinIterationsBeforeCompletion().coerceAtLeast(1).coerceAtMost(safeMax)
            }
        }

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

        fun sanitizeToolResult(result: String): String {
            if (result.length <= MAX_TOOL_RESULT_CHARS) {
                return result
            }

            val head = result.take(TOOL_RESULT_HEAD_CHARS)
            val tail = result.takeLast(TOOL_RESULT_TAIL_CHARS)
            // For a 50,000-char result, 22,400 head plus 6,400 tail chars are kept and 21,200 are
            // reported as omitted, leaving about 28,800 chars plus the marker, under
            // MAX_TOOL_RESULT_CHARS.
            val omittedChars = result.length - TOOL_RESULT_HEAD_CHARS - TOOL_RESULT_TAIL_CHARS
            val totalLines = result.lines().size
            val headLines = head.lines().size
            val tailLines = tail.lines().size
            // Head and tail can each end mid-line, so their line counts may overlap the whole
            // count; the figure is clamped at zero and shown with "~" as approximate.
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
            // Binds the receiver so callBy invokes the member function on this toolset.
            callArgs[instanceParameter] = toolset

            reflectionParams.forEach { (spec, parameter) ->
                val raw = args.values[spec.name]
                // A missing required non-null argument fails the call, and other missing ones are
                // left out of the map so optional parameters take their defaults.
                if (raw == null) {
                    if (!parameter.isOptional && !parameter.type.isMarkedNullable) {
                        error("Missing argument '${spec.name}' for tool '$name'.")
                    }
                    return@forEach
                }
                callArgs[parameter] = convertArgument(raw, parameter.type)
            }

            val result = function.callBy(callArgs)
            // A null return becomes an empty string.
            return result?.toString().orEmpty()
        }
    }
}
