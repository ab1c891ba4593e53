/*
 * Streams a chat reply from the model chosen in plugin settings and reports progress to a caller's
 * listener. stream resolves the catalog entry and builds a streaming client and a prompt, which is
 * the system prompt followed by the mapped history. It then launches a coroutine on the service's
 * own IO scope that collects chunks, forwards the non-empty ones, and ends with Completed or
 * Error. Request, response and error metrics are recorded along the way, and disposing the service
 * cancels the scope.
 */
package com.github.sollerex.cod3.koog

import ai.koog.prompt.dsl.Prompt
import ai.koog.prompt.dsl.prompt
import ai.koog.prompt.llm.LLModel
import com.github.sollerex.cod3.koog.streaming.PromptHistoryMapper
import com.github.sollerex.cod3.koog.streaming.PromptHistoryRole
import com.github.sollerex.cod3.services.metrics.Metric
import com.github.sollerex.cod3.services.metrics.MetricService
import com.github.sollerex.cod3.settings.PluginSettingsState
import com.github.sollerex.cod3.toolWindow.chat.model.ChatMessage
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import java.util.UUID

@Service(Service.Level.PROJECT)
class KoogChatService(private val project: Project) : CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.IO), Disposable {

    private val logger = Logger.getInstance(KoogChatService::class.java)
    private val metrics: MetricService
        get() = MetricService.getInstance()

    /**
     * Returns the Job at once. The listener is called from IO threads with zero or more
     * ContentDelta events, followed by Completed or Error.
     */
    fun stream(history: List<ChatMessage>, listener: (KoogChatStreamEvent) -> Unit): Job {
        val settings = PluginSettingsState.getInstance()
        val entry = KoogModelCatalog.resolveEntry(settings.koogModelId)
        // Only an IllegalStateException from client creation is caught here. Its error metric has
        // no model id because no request was made.
        val streamingClient = try {
            KoogExecutorFactory.createStreamingClient(settings, entry.provider)
        } catch (ex: IllegalStateException) {
            metrics.collect(
                Metric.MetricID.ERROR, mapOf(
                    Metric.MetricParams.ERROR.key to (ex.message ?: "LLM init failed"),
                    Metric.MetricParams.MODE.key to "chat",
                    Metric.MetricParams.PROVIDER.key to entry.provider.name
                )
            )
            // Even an init failure arrives asynchronously through a Job, so callers get one
            // contract. Rethrowing makes that Job end exceptionally.
            return launch {
                listener(KoogChatStreamEvent.Error(ex))
                throw ex
            }
        }
        val model: LLModel = entry.model
        val systemPrompt = KoogPromptTemplates.chatSystemPrompt()
        val streamPrompt = buildPrompt(history, systemPrompt)
        val streamingRequest = StreamingRequest(
            prompt = streamPrompt,
            systemPrompt = systemPrompt,
            history = history
        )

        return launch {
            // The start time and the chunk count supply the duration and chunk figures of the
            // response metric.
            val started = System.currentTimeMillis()
            var chunks = 0
            metrics.collect(
                Metric.MetricID.LLM_REQUEST, mapOf(
                    Metric.MetricParams.MODE.key to "chat",
                    Metric.MetricParams.MODEL.key to entry.id,
                    Metric.MetricParams.PROVIDER.key to entry.provider.name
                )
            )
            // Holds the whole reply for Completed. Chunks " Hi" and " there\n" end as "Hi there"
            // after trim, while the deltas go out untrimmed.
            val responseBuffer = StringBuilder()
            try {
                val flow: Flow<String> = streamingClient.executeStreaming(
                    request = streamingRequest,
                    model = model
                )
                flow.collect { chunk ->
                    // Every received chunk is counted, empty ones included
                    chunks++
                    if (chunk.isNotEmpty()) {
                        responseBuffer.append(chunk)
                        listener(KoogChatStreamEvent.ContentDelta(chunk))
                    }
                }
                listener(KoogChatStreamEvent.Completed(responseBuffer.toString().trim()))
                metrics.collect(
                    Metric.MetricID.LLM_RESPONSE, mapOf(
                        Metric.MetricParams.MODE.key to "chat",
                        Metric.MetricParams.MODEL.key to entry.id,
                        Metric.MetricParams.PROVIDER.key to entry.provider.name,
                        Metric.MetricParams.DURATION_MS.key to (System.currentTimeMillis() - started).toString(),
                        Metric.MetricParams.CHUNKS.key to chunks.toString()
                    )
                )
            } catch (ex: Exception) {
                // Any exception, cancellation included, is logged, counted as an error, passed to
                // the listener and then rethrown.
                logger.warn("Koog chat streaming failed", ex)
                metrics.collect(
                    Metric.MetricID.ERROR, mapOf(
                        Metric.MetricParams.ERROR.key to (ex.message ?: "stream failed"),
                        Metric.MetricParams.MODE.key to "chat",
                        Metric.MetricParams.MODEL.key to entry.id,
                        Metric.MetricParams.PROVIDER.key to entry.provider.name
                    )
                )
                listener(KoogChatStreamEvent.Error(ex))
                throw ex
            }
        }
    }

    /**
     * The random UUID gives each prompt a distinct id. History keeps its original order, with each
     * message mapped to a user or assistant turn.
     */
    private fun buildPrompt(history: List<ChatMessage>, systemPrompt: String): Prompt =
        prompt("cod3-chat-${UUID.randomUUID()}") {
            system(systemPrompt)
            history.forEach { message ->
                val entry = PromptHistoryMapper.map(message)
                when (entry.role) {
                    PromptHistoryRole.USER -> user(entry.content)
                    PromptHistoryRole.ASSISTANT -> assistant(entry.content)
                }
            }
        }

    override fun dispose() {
        // Cancels every stream still running when the project service is disposed.
        coroutineContext.cancel()
    }
}
