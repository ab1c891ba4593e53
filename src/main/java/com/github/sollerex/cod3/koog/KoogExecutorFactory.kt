package com.github.sollerex.cod3.koog

import ai.koog.prompt.executor.clients.LLMClient
import ai.koog.prompt.executor.clients.anthropic.AnthropicClientSettings
import ai.koog.prompt.executor.clients.anthropic.AnthropicLLMClient
import ai.koog.prompt.executor.clients.google.GoogleClientSettings
import ai.koog.prompt.executor.clients.google.GoogleLLMClient
import ai.koog.prompt.executor.clients.openai.OpenAIClientSettings
import ai.koog.prompt.executor.clients.openai.OpenAILLMClient
import ai.koog.prompt.executor.llms.SingleLLMPromptExecutor
import ai.koog.prompt.llm.LLModel
import ai.koog.prompt.streaming.StreamFrame
import com.github.sollerex.cod3.koog.glm.GlmNativeStreamingClient
import com.github.sollerex.cod3.providers.ProviderConfigResolver
import com.github.sollerex.cod3.settings.PluginSettingsState
import com.google.gson.JsonParser
import io.ktor.client.HttpClient
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.header
import java.net.URI
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Builds Koog prompt executors for the provider of a catalog model, from the keys and URLs in the
 * settings.
 */
object KoogExecutorFactory {

    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * GigaChat access tokens by auth key, scope and OAuth URL. A token is reused until a minute
     * before it expires.
     */
    private val gigaChatTokens = ConcurrentHashMap<String, Pair<String, Long>>()

    /**
     * Throws IllegalStateException when the provider has no key in the settings.
     */
    fun create(settings: PluginSettingsState, provider: KoogModelCatalog.Provider): SingleLLMPromptExecutor =
        SingleLLMPromptExecutor(createClient(settings, provider))

    /**
     * The executor wrapped as a streaming client. For OpenAI-compatible settings aimed at Z.AI, GLM
     * models go through the native GLM adapter, which falls back to the executor otherwise.
     */
    internal fun createStreamingClient(
        settings: PluginSettingsState,
        provider: KoogModelCatalog.Provider,
    ): KoogStreamingClient {
        val executorClient = ExecutorStreamingClient(create(settings, provider))
        return if (provider == KoogModelCatalog.Provider.OPENAI) {
            GlmNativeStreamingClient(settings, executorClient)
        } else {
            executorClient
        }
    }

    /**
     * Exchanges a GigaChat authorization key (the Base64 "client id:secret" pair) for an access
     * token at the OAuth endpoint. Blocks the calling thread for the HTTP call unless a cached
     * token is still valid.
     */
    fun fetchGigaChatAccessToken(authKey: String, scope: String, oauthUrl: String): String {
        val key = authKey.trim().removePrefix("Basic ").trim()
        check(key.isNotEmpty()) { "GigaChat authorization key is not configured in settings." }
        val cacheKey = "$key|$scope|$oauthUrl"
        gigaChatTokens[cacheKey]?.let { (token, expiresAt) ->
            if (expiresAt - TOKEN_EXPIRY_MARGIN_MS > System.currentTimeMillis()) return token
        }

        val request = Request.Builder()
            .url(oauthUrl.trim())
            .header("Authorization", "Basic $key")
            .header("RqUID", UUID.randomUUID().toString())
            .header("Accept", "application/json")
            .post(FormBody.Builder().add("scope", scope.trim()).build())
            .build()
        httpClient.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            check(response.isSuccessful) {
                "GigaChat OAuth request failed: ${response.code} ${response.message} ${body.take(MAX_ERROR_BODY_CHARS)}".trim()
            }
            val json = runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull()
                ?: error("GigaChat OAuth response is not JSON.")
            val token = json.get("access_token")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
            check(token.isNotBlank()) { "GigaChat OAuth response has no access_token." }
            // expires_at is in milliseconds; without it the token is kept for the documented 30
            // minutes.
            val expiresAt = json.get("expires_at")?.takeIf { it.isJsonPrimitive }?.asLong
                ?: (System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(30))
            gigaChatTokens[cacheKey] = token to expiresAt
            return token
        }
    }

    /**
     * The root of a provider's HTTP API, such as "https://api.openai.com" + "v1". A stored URL
     * may be a base URL or a full chat-completions URL; the endpoint part is cut off, and a base
     * URL without a version segment gets the provider's usual one.
     */
    internal fun apiRoot(settings: PluginSettingsState, provider: KoogModelCatalog.Provider): ApiRoot {
        var raw = ProviderConfigResolver.resolveAgentBaseUrl(provider.providerType, settings).trim().trimEnd('/')
        if (!raw.contains("://")) raw = "https://$raw"
        ENDPOINT_SUFFIXES.forEach { suffix ->
            if (raw.endsWith(suffix)) raw = raw.removeSuffix(suffix).trimEnd('/')
        }
        val uri = URI(raw)
        val origin = "${uri.scheme}://${uri.rawAuthority}"
        var prefix = uri.rawPath.orEmpty().trim('/')
        if (!VERSION_SEGMENT.containsMatchIn(prefix)) {
            val version = when (provider) {
                KoogModelCatalog.Provider.GOOGLE -> "v1beta"
                KoogModelCatalog.Provider.OPENROUTER -> if (prefix.endsWith("api")) "v1" else "api/v1"
                else -> "v1"
            }
            prefix = listOf(prefix, version).filter { it.isNotEmpty() }.joinToString("/")
        }
        return ApiRoot(origin, prefix)
    }

    internal data class ApiRoot(val origin: String, val prefix: String) {
        fun path(endpoint: String): String = listOf(prefix, endpoint).filter { it.isNotEmpty() }.joinToString("/")

        fun url(endpoint: String): String = "$origin/${path(endpoint)}"
    }

    private fun createClient(settings: PluginSettingsState, provider: KoogModelCatalog.Provider): LLMClient {
        val type = provider.providerType
        val apiKey = ProviderConfigResolver.resolveAgentApiKey(type, settings)
        check(apiKey.isNotBlank()) { "${provider.displayName} API key is not configured in settings." }
        val root = apiRoot(settings, provider)
        return when (provider) {
            KoogModelCatalog.Provider.OPENAI,
            KoogModelCatalog.Provider.CLOUD_RU,
            KoogModelCatalog.Provider.OPENROUTER ->
                openAiCompatibleClient(apiKey, root, ProviderConfigResolver.resolveExtraHeaders(type, settings))

            KoogModelCatalog.Provider.GIGACHAT -> openAiCompatibleClient(gigaChatAccessToken(settings), root, emptyMap())

            KoogModelCatalog.Provider.ANTHROPIC -> AnthropicLLMClient(
                apiKey,
                AnthropicClientSettings(
                    modelVersionsMap = OwnIdModelMap,
                    baseUrl = root.origin,
                    apiVersion = settings.claudeApiVersion.ifBlank { "2023-06-01" },
                    messagesPath = root.path("messages"),
                ),
            )

            KoogModelCatalog.Provider.GOOGLE -> GoogleLLMClient(
                apiKey,
                GoogleClientSettings(
                    baseUrl = root.origin,
                    defaultPath = root.path("models"),
                ),
            )
        }
    }

    internal fun gigaChatAccessToken(settings: PluginSettingsState): String = fetchGigaChatAccessToken(
        settings.gigaChatAuthKey,
        settings.gigaChatScope.ifBlank { "GIGACHAT_API_PERS" },
        settings.gigaChatOAuthUrl.trim().ifEmpty { "https://ngw.devices.sberbank.ru:9443/api/v2/oauth" },
    )

    private fun openAiCompatibleClient(apiKey: String, root: ApiRoot, extraHeaders: Map<String, String>): OpenAILLMClient {
        val clientSettings = OpenAIClientSettings(
            baseUrl = root.origin,
            chatCompletionsPath = root.path("chat/completions"),
            embeddingsPath = root.path("embeddings"),
            modelsPath = root.path("models"),
        )
        if (extraHeaders.isEmpty()) return OpenAILLMClient(apiKey, clientSettings)
        // Headers such as OpenRouter's HTTP-Referer and X-Title go on every request.
        val baseClient = HttpClient {
            defaultRequest {
                extraHeaders.forEach { (name, value) -> header(name, value) }
            }
        }
        return OpenAILLMClient(apiKey, clientSettings, baseClient)
    }

    /**
     * The Anthropic client looks up the API model name of each model here; catalog models already
     * carry that name as their id.
     */
    private object OwnIdModelMap : AbstractMap<LLModel, String>() {
        override val entries: Set<Map.Entry<LLModel, String>> = emptySet()

        override fun get(key: LLModel): String = key.id

        override fun containsKey(key: LLModel): Boolean = true
    }

    private const val TOKEN_EXPIRY_MARGIN_MS = 60_000L
    private const val MAX_ERROR_BODY_CHARS = 1200
    private val ENDPOINT_SUFFIXES = listOf("/chat/completions", "/completions", "/models", "/messages", "/embeddings")
    private val VERSION_SEGMENT = Regex("(^|/)v\\d+[a-z0-9]*$")
}

/**
 * Only appended text reaches the caller; other frame kinds and empty chunks are dropped.
 */
internal fun Flow<StreamFrame>.toTextFlow(): Flow<String> = flow {
    collect { frame ->
        if (frame is StreamFrame.TextDelta) {
            val chunk = frame.text
            if (chunk.isNotEmpty()) emit(chunk)
        }
    }
}
