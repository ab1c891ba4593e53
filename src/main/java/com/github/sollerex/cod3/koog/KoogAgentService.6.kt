package com.github.sollerex.cod3.koog

import ai.koog.prompt.llm.LLModel
import com.github.sollerex.cod3.koog.streaming.PromptHistoryMapper
import com.github.sollerex.cod3.koog.streaming.StreamingEventParser
import com.github.sollerex.cod3.koog.streaming.ToolExecutionUtils
import com.github.sollerex.cod3.koog.subagents.SubagentDefinition
import com.github.sollerex.cod3.services.metrics.Metric
import com.github.sollerex.cod3.util.MarkdownFixUtils
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import io.modelcontextprotocol.kotlin.sdk.types.ContentBlock
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KType
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

data class KoogStreamEvent(
    val chatId: Int,
    val requestId: String,
    val payload: StreamingPayload
)

@Service(Service.Level.PROJECT)
class KoogAgentService(private val project: Project) : Disposable {
    private data class ToolInvocationArgs(
        val toolName: String,
        val values: Map<String, String>,
        val rawArguments: JsonElement? = null
    )

    private val logger = Logger.getInstance(KoogAgentService::class.java)
    /**
     * With SupervisorJob, one failed run does not cancel the other runs in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob())
    private val gson = Gson()
    private val jsonParser = Json {
        ignoreUnknownKeys = true
    }
    private val pendingToolDecisions = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()

    private suspend fun runSubagentTask(
        subagent: SubagentDefinition,
        task: String,
        chatId: Int,
        workspaceRootOverride: Path?
    ): String {
        val response = CompletableDeferred<String>()
        val transcript = StringBuilder()
        val job = run(
            chatId = chatId,
            userMessage = task,
            attachments = mutableListOf(),
            executionMode = subagent.defaultExecutionMode(),
            selectedModelId = subagent.modelId,
            workspaceRootOverride = workspaceRootOverride,
            skillOverrides = subagent.toSkillOverrides()
        ) { event ->
            when (event.payload) {
                is StreamingPayload.Reasoning -> {
                    // Ignore reasoning output from subagents to keep transcripts small.
                }

                is StreamingPayload.Answer -> {
                    val delta = event.payload.value
                    // A chunk identical to the transcript's current ending is skipped, so a resent
                    // delta is not doubled. A genuinely repeated chunk, such as "ha" after "ha",
                    // is also dropped.
                    if (transcript.isEmpty() || !transcript.endsWith(delta)) {
                        transcript.append(delta)
                    }
                }

                is StreamingPayload.Tool -> {
                    val delta = formatToolStatus(event.payload)
                    // Each tool status goes on its own line. A status equal to the transcript's
                    // tail is not appended again.
                    if (!transcript.endsWith(delta)) {
                        transcript.appendLine()
                        transcript.append(delta)
                        transcript.appendLine()
                    }
                }

                is StreamingPayload.SetUsage -> Unit

                is StreamingPayload.Complete -> {
                    // Complete may arrive more than once. Only the first one sets the result.
                    if (!response.isCompleted) {
                        response.complete(transcript.toString())
                    }
                }

                is StreamingPayload.TodoList -> Unit
            }
        }
        return try {
            // The limit is 180,000 ms, which is 180 s. The answer is trimmed of the blank lines
            // that tool statuses add.
            withTimeout(180_000) { response.await() }.trim()
        } catch (e: TimeoutCancellationException) {
            // Without this cancel, the subagent run would keep streaming after its caller stopped
            // waiting.
            job.cancel()
            "Subagent timed out after 180s."
        } finally {
            // This also covers a caller that is cancelled while awaiting, so the run never
            // outlives this call.
            if (job.isActive) {
                job.cancel()
            }
        }
    }

    override fun dispose() {
        // Pending decisions are cancelled first, so anyone waiting on one resolves as declined
        // before the scope is torn down.
        pendingToolDecisions.values.forEach { it.cancel() }
        pendingToolDecisions.clear()
        scope.cancel()
    }

    private fun createStreamingParser(model: LLModel, onEvent: (StreamingPayload) -> Unit): StreamingEventParser =
        StreamingEventParser.create(model, onEvent, gson, logger)


    fun filterToolResultEchoes(text: String): String = StreamingEventParser.filterToolResultEchoes(text)

    private fun fixInlineCodePatterns(text: String): String = MarkdownFixUtils.fixAll(text)

    fun appendDeduplicated(buffer: StringBuilder, chunk: String) =
        StreamingEventParser.appendDeduplicated(buffer, chunk)

    fun extractPlainText(chunk: String): String =
        StreamingEventParser.extractPlainText(chunk, gson)

    /**
     * Escaping happens before truncation, so the limit counts escaped characters. For example,
     * "a\nb" is 4 characters.
     */
    private fun String.previewForLog(maxChars: Int = 240): String {
        return this
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t")
            .take(maxChars)
    }

    private fun sanitizeReasoningDelta(reasoning: String): String {
        var sanitized = filterToolResultEchoes(reasoning)
        val toolMarkers = listOf(
            "\"type\":\"tool\"",
            "\"type\": \"tool\"",
            "[TOOL_CALL]",
            "[/TOOL_CALL]",
        )
        // The earliest of the markers wins, and everything from it onward is cut. For example,
        // "checking [TOOL_CALL]{...}" becomes "checking".
        val firstToolMarkerIndex =
            toolMarkers.map { marker -> sanitized.indexOf(marker) }.filter { it >= 0 }.minOrNull()
        if (firstToolMarkerIndex != null) {
            sanitized = sanitized.substring(0, firstToolMarkerIndex)
        }
        // This strips a dangling "--flag ... }}" fragment left at the end of the text.
        sanitized = TRAILING_TOOL_FLAG_FRAGMENT_REGEX.replace(sanitized, "")
        return sanitized.trim()
    }

    private fun toolHistoryMessage(name: String, args: Map<String, Any?>, result: String): String =
        PromptHistoryMapper.formatToolResult(name, gson.toJson(args), result)

    private fun serializeToolInvocationArgs(invocationArgs: ToolInvocationArgs): String =
        invocationArgs.rawArguments?.let { gson.toJson(it) } ?: gson.toJson(invocationArgs.values)

    private fun getToolDisplayTitle(name: String, args: Map<String, String>): String =
        ToolExecutionUtils.getToolDisplayTitle(name, args)

    private fun formatArgumentValue(value: Any?): String =
        ToolExecutionUtils.formatArgumentValue(value, gson)

    private fun convertArgument(value: Any?, targetType: KType): Any? =
        ToolExecutionUtils.convertArgument(value, targetType, gson)

    private fun ToolInvocationArgs.toJsonObject(): JsonObject {
        // Raw arguments take precedence. Text that does not parse to a JSON object yields an empty
        // object.
        val raw = rawArguments?.toString() ?: gson.toJson(values)
        return runCatching { jsonParser.parseToJsonElement(raw) as? JsonObject }.getOrNull()
            ?: JsonObject(emptyMap())
    }

    private fun formatPromptContents(contents: List<ContentBlock>): String {
        // An empty list, or blocks that all render blank, give "[No content]".
        if (contents.isEmpty()) return "[No content]"
        return contents.joinToString(separator = "\n") { content ->
            when (content) {
                null -> ""

                else -> content.toString()
            }
        }.ifBlank { "[No content]" }
    }

    private fun registerPendingToolDecision(id: String): CompletableDeferred<Boolean> {
        // Registering an id twice returns the same deferred, so both waiters get one decision.
        return pendingToolDecisions.computeIfAbsent(id) { CompletableDeferred() }
    }

    private suspend fun awaitToolDecision(
        id: String,
        name: String,
        deferred: CompletableDeferred<Boolean>
    ): Boolean {
        logger.debug("Awaiting tool decision: id=$id, name=$name")
        return try {
            // Cancelling the deferred, for example in dispose, makes the wait return false instead
            // of throwing.
            val result = try {
                deferred.await()
            } catch (e: CancellationException) {
                // Treat cancellation as a decline
                logger.warn("Tool decision cancelled for id=$id, name=$name; declining")
                false
            }
            result
        } finally {
            // The two-argument remove only drops the entry while it still maps to this deferred. A
            // newer registration under the same id survives.
            pendingToolDecisions.remove(id, deferred)
        }
    }

    fun resolvePendingTool(id: String, approved: Boolean) {
        val deferred = pendingToolDecisions[id]
        if (deferred == null) {
            logger.info("resolvePendingTool called for unknown id=$id, approved=$approved (likely already cancelled/timeout)")
            return
        }
        // The first decision wins. Later calls for the same id are ignored.
        if (deferred.isCompleted) {
            logger.info("resolvePendingTool called for id=$id but decision already set; ignoring duplicate decision")
            return
        }
        logger.debug("resolvePendingTool: id=$id, approved=$approved")
        deferred.complete(approved)
    }

    private fun executeToolInstructionRecordToolMetric(
        name: String,
        chatId: Int,
        startedAt: Long,
        status: String,
        error: String? = null
    ) {
        getMetrics().collect(
            Metric.MetricID.TOOL_EXECUTED,
            buildMap {
                put(Metric.MetricParams.TOOL_NAMES.key, name)
                put(Metric.MetricParams.STATUS.key, status)
                put(Metric.MetricParams.MODE.key, "agent")
                put(Metric.MetricParams.CHAT_ID.key, chatId.toString())
                // startedAt must come from System.currentTimeMillis for this difference to be a
                // duration.
                put(Metric.MetricParams.DURATION_MS.key, (System.currentTimeMillis() - startedAt).toString())
                // Error text is capped at 120 characters.
                error?.let { put(Metric.MetricParams.ERROR.key, it.take(120)) }
            }
        )
    }

    companion object {
        private val TRAILING_TOOL_FLAG_FRAGMENT_REGEX =
            Regex("\\s--[a-zA-Z_][\\w-]*\\s+[^\\\\n{}]*\\}\\}\\s*$")
    }
}
