/*
 * Streams chat completions for GLM models on a Z.AI host by building an OpenAI-style JSON request
 * with messages, optional thinking settings and tools, then posting it with OkHttp. Routing comes
 * first: a request with no system prompt or no history, or whose model id and configured URL do
 * not both match, goes to the fallback client unchanged. The missing-key check fails at call time.
 * The HTTP request runs only when the returned flow is collected, so HTTP failures surface during
 * collection.
 */
package com.github.sollerex.cod3.koog.glm

import ai.koog.prompt.llm.LLModel
import com.github.sollerex.cod3.koog.KoogStreamingClient
import com.github.sollerex.cod3.koog.StreamingRequest
import com.github.sollerex.cod3.settings.PluginSettingsState
import com.github.sollerex.cod3.toolWindow.chat.model.ChatRole
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.URI
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Native GLM/Z.AI adapter for OpenAI-compatible chat completions.
 *
 * Requests that do not target a GLM model on a Z.AI host are delegated to [fallback].
 */
internal class GlmNativeStreamingClient(
    private val settings: PluginSettingsState,
    private val fallback: KoogStreamingClient,
    private val gson: Gson = Gson(),
    private val httpClient: OkHttpClient = OkHttpClient(),
) : KoogStreamingClient {

    override suspend fun executeStreaming(request: StreamingRequest, model: LLModel): Flow<String> {
        if (!shouldUseNativeGlmApi(request, model)) {
            return fallback.executeStreaming(request, model)
        }

        val apiKey = settings.openAIApiKey.trim()
        // An empty or whitespace-only key throws IllegalStateException here, before any flow is
        // created.
        check(apiKey.isNotEmpty()) { "GLM API key is not configured in settings." }

        val endpoint = resolveChatCompletionsUrl(settings.openAIApiUrl)
        val payload = buildRequestPayload(request, model)

        // The payload is built once outside this cold flow, so each collection sends a new request
        // carrying the same request_id.
        return flow {
            val httpRequest = Request.Builder()
                .url(endpoint)
                .header("Authorization", "Bearer $apiKey")
                .header("Content-Type", "application/json")
                .header("Accept", "text/event-stream")
                .post(gson.toJson(payload).toRequestBody(JSON_MEDIA_TYPE))
                .build()

            // execute runs synchronously on the collecting coroutine; use closes the response
            // after streaming or when error throws.
            httpClient.newCall(httpRequest).execute().use { response ->
                val body = response.body ?: error("GLM response body is empty.")
                if (!response.isSuccessful) {
                    val bodyText = body.string().trim()
                    error(buildString {
                        append("GLM API request failed: ")
                        append(response.code)
                        append(" ")
                        append(response.message)
                        if (bodyText.isNotEmpty()) {
                            append(" - ")
                            // Only the first 1200 characters of the error body go into the
                            // exception message.
                            append(bodyText.take(MAX_ERROR_BODY_CHARS))
                        }
                    })
                }

                val contentType = response.header("Content-Type").orEmpty().lowercase()
                if (contentType.contains("text/event-stream")) {
                    val source = body.source()
                    while (!source.exhausted()) {
                        // readUtf8Line strips the line terminator and the newline is added back,
                        // so blank lines that separate events still arrive as "\n" and downstream
                        // parsing sees the original line structure.
                        val line = source.readUtf8Line() ?: break
                        emit(line + "\n")
                    }
                } else {
                    // A response that is not an event stream is emitted as a single chunk.
                    emit(body.string())
                }
            }
        }
    }

    private fun shouldUseNativeGlmApi(request: StreamingRequest, model: LLModel): Boolean {
        // A null or blank system prompt, or an empty history, always routes to the fallback.
        if (request.systemPrompt.isNullOrBlank() || request.history.isEmpty()) return false
        return isConfiguredForNativeGlm(settings, model.id)
    }

    private fun buildRequestPayload(request: StreamingRequest, model: LLModel): JsonObject {
        return JsonObject().apply {
            addProperty("model", normalizeModelId(model.id))
            addProperty("stream", true)
            addProperty("request_id", "cod3-${UUID.randomUUID()}")
            add("messages", GlmMessageMapper.buildMessages(request.systemPrompt, request.history))
            // When thinking is enabled, clear_thinking is sent as false.
            if (shouldEnableThinking(request)) {
                add(
                    "thinking",
                    JsonObject().apply {
                        addProperty("type", "enabled")
                        addProperty("clear_thinking", false)
                    },
                )
            }

            val tools = GlmToolSchemaBuilder.build(request.toolDefinitions)
            // tool_choice is sent only when at least one tool schema was built.
            if (tools.size() > 0) {
                add("tools", tools)
                addProperty("tool_choice", "auto")
            }
        }
    }

    private fun shouldEnableThinking(request: StreamingRequest): Boolean {
        // Offering any tool enables thinking. So does any history message with reasoning text,
        // with tool calls, or a TOOL message with a call id.
        if (request.toolDefinitions.isNotEmpty()) return true
        return request.history.any { message ->
            message.reasoningContent.isNullOrBlank().not() ||
                message.toolCalls.isNotEmpty() ||
                (message.role == ChatRole.TOOL && message.toolCallId.isNullOrBlank().not())
        }
    }

    private fun resolveChatCompletionsUrl(rawUrl: String): String {
        val normalized = rawUrl.trim().ifEmpty {
            "https://api.openai.com/v1/chat/completions"
        }.trimEnd('/')

        return if (normalized.endsWith("/chat/completions")) normalized else "$normalized/chat/completions"
    }

    private fun normalizeModelId(modelId: String): String {
        // Keeps only the part after the last slash, lowercased: " Zai-Org/GLM-X " becomes "glm-x".
        return modelId
            .trim()
            .substringAfterLast('/')
            .lowercase()
    }

    companion object {
        private val JSON_MEDIA_TYPE = "application/json".toMediaType()
        private const val MAX_ERROR_BODY_CHARS = 1200

        fun isConfiguredForNativeGlm(settings: PluginSettingsState, modelId: String): Boolean {
            return isGlmModelId(modelId) && isZaiHostUrl(settings.openAIApiUrl)
        }

        private fun isGlmModelId(modelId: String): Boolean {
            val normalized = modelId.trim().lowercase()
            // This is a substring test, so any id containing "glm" anywhere counts.
            return normalized.contains("glm") || normalized.contains("zai-org/")
        }

        private fun isZaiHostUrl(rawUrl: String): Boolean {
            // Applies the same normalization as resolveChatCompletionsUrl, so the host is read
            // from the URL the request would actually use.
            val normalized = rawUrl
                .trim()
                .ifEmpty { "https://api.openai.com/v1/chat/completions" }
                .trimEnd('/')
                .let { url ->
                    if (url.endsWith("/chat/completions")) url else "$url/chat/completions"
                }

            // A malformed URI, or one with no host, yields false instead of throwing.
            val host = runCatching { URI(normalized).host }.getOrNull()?.lowercase() ?: return false
            // "open.z.ai" matches through the suffix, while a bare "z.ai" does not match.
            return host == "api.z.ai" || host.endsWith(".z.ai")
        }
    }
}
