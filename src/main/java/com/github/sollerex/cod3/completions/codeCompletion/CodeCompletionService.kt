/*
 * Requests one inline completion over HTTP on a background IO coroutine and passes the parsed text
 * to a callback. streamCompletion reads the provider setup from CompletionProviderConfig, builds
 * the body with the chosen FIM format, posts it to the resolved URL and hands the response to
 * extractCompletion. extractCompletion reads the first choice's "text" on the completions
 * endpoint, or its "message.content" on the chat endpoint. Non-success responses, transport errors
 * and parse errors are logged and counted as COMPLETION_FAILED metrics. Every job runs under the
 * service's SupervisorJob, so one failing job does not cancel the others, and dispose cancels any
 * that are still running.
 */
package com.github.sollerex.cod3.completions.codeCompletion

import com.github.sollerex.cod3.services.metrics.Metric
import com.github.sollerex.cod3.services.metrics.MetricService
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Service responsible for requesting inline code completions from the
 * configured completion provider. Each request sends the prefix/suffix
 * captured from the editor, either as a FIM payload or as a chat prompt.
 */
@Service(Service.Level.PROJECT)
class CodeCompletionService(private val project: Project) :
    CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.IO),
    Disposable {

    private val logger = Logger.getInstance(CodeCompletionService::class.java)
    private val httpClient = OkHttpClient()
    private val gson = Gson()
    private val jsonMediaType = "application/json".toMediaType()

    private val metrics: MetricService
        get() = MetricService.getInstance()

    /**
     * Requests an inline completion for the provided document context.
     * All metrics tracking is handled inside.
     */
    fun streamCompletion(
        prefix: String,
        suffix: String,
        onDelta: (String) -> Unit
    ): Job {
        // The scope's Dispatchers.IO keeps the blocking execute() call off the UI thread, and the
        // returned Job lets the caller cancel the request.
        return launch {
            // Settings are read again on every call, so a changed provider or key applies to the
            // next request.
            val config = CompletionProviderConfig.fromSettings()
            // This runs before the try block, so a missing key fails the job with
            // IllegalArgumentException, and no metric is recorded.
            require(config.apiKey.isNotEmpty()) { "Completion API key is not configured in settings." }

            // Completion length is capped at 256 tokens.
            val payload = config.fimFormat.buildPayload(prefix, suffix, config.model, maxTokens = 256)

            val url = config.resolveUrl()

            val request = Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer ${config.apiKey}")
                .addHeader("Content-Type", "application/json")
                .post(payload.toRequestBody(jsonMediaType))
                .build()

            try {
                // use closes the response even on the early return below.
                httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        logger.warn("Completion request failed: ${response.code} ${response.message}")

                        // 🔴 Metrics: failed completion
                        metrics.collect(
                            Metric.MetricID.COMPLETION_FAILED,
                            mapOf(
                                Metric.MetricParams.STATUS.key to response.code.toString(),
                                Metric.MetricParams.MODEL.key to config.model
                            )
                        )
                        // Ends the coroutine after the metric is recorded, so onDelta is never
                        // called for a failed status.
                        return@launch
                    }

                    // A null body becomes "", and a blank body skips parsing, so it produces
                    // neither a callback nor a parse-failure metric.
                    val body = response.body?.string().orEmpty()
                    if (body.isNotBlank()) {
                        val completion = extractCompletion(body, config.useFimEndpoint)
                        if (completion.isNotEmpty()) {
                            // The callback fires at most once, with the whole completion, on the
                            // IO thread.
                            onDelta(completion)
                        }
                    }
                }
            } catch (ex: Exception) {
                logger.warn("Completion call failed", ex)

                // 🔴 Metrics: transport error
                metrics.collect(
                    Metric.MetricID.COMPLETION_FAILED,
                    mapOf(
                        Metric.MetricParams.ERROR.key to (ex.message ?: "request failed"),
                        Metric.MetricParams.MODEL.key to config.model
                    )
                )
            }
        }
    }

    /**
     * Returns "" when "choices" is missing or empty. For example, {"choices":[{"text":"foo \n"}]}
     * with isFimEndpoint true yields "foo".
     */
    internal fun extractCompletion(body: String, isFimEndpoint: Boolean): String {
        return try {
            val json = gson.fromJson(body, JsonObject::class.java)
            // Malformed JSON or a non-array "choices" throws, which the catch below turns into "".
            val choices = json.getAsJsonArray("choices") ?: return ""
            if (choices.size() == 0) return ""

            val choice = choices[0].asJsonObject
            val text = if (isFimEndpoint) {
                choice.get("text")?.asString
            } else {
                choice.getAsJsonObject("message")
                    ?.get("content")
                    ?.asString
            }

            // Trailing whitespace is dropped, so "  foo\n" becomes "  foo", and a missing field
            // becomes "".
            text?.trimEnd().orEmpty()
        } catch (ex: Exception) {
            // This metric carries no MODEL entry because the config is not available here.
            logger.warn("Failed to parse completion response", ex)

            // 🔴 Metrics: parse failure
            metrics.collect(
                Metric.MetricID.COMPLETION_FAILED,
                mapOf(
                    Metric.MetricParams.ERROR.key to (ex.message ?: "parse error")
                )
            )
            ""
        }
    }

    /**
     * Cancelling the scope's context cancels the SupervisorJob and every job launched from it.
     */
    override fun dispose() {
        coroutineContext.cancel()
    }
}
