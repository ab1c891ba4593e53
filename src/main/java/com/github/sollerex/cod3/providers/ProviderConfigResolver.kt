/*
 * Builds ProviderConfig values for agent, completion and embedding use from a PluginSettingsState,
 * defaulting to the shared instance. The agent path picks each provider's own key and URL field
 * with fallbacks. The embedding path tries the RAG-specific key and URL first and otherwise reuses
 * the agent helpers. Completion maps a free-text provider name to a ProviderType and applies its
 * own fallbacks. Every returned base URL passes through normalizeUrl, so non-empty ones end with a
 * slash.
 */
package com.github.sollerex.cod3.providers

import com.github.sollerex.cod3.settings.PluginSettingsState

/**
 * Resolves unified [ProviderConfig] for each use case
 * (agent, code completion, embedding) from the persisted settings.
 *
 * Centralises URL defaults and key fallbacks.
 */
object ProviderConfigResolver {

    /** Canonical default API base-URLs per provider. */
    private val DEFAULT_URLS: Map<ProviderType, String> = mapOf(
        ProviderType.OPENAI to "https://api.openai.com/v1/",
        ProviderType.ANTHROPIC to "https://api.anthropic.com/",
        ProviderType.GOOGLE to "https://generativelanguage.googleapis.com/",
        ProviderType.OPENROUTER to "https://openrouter.ai/api/v1/",
        ProviderType.CLOUD_RU to "https://foundation-models.api.cloud.ru/v1/",
        ProviderType.GIGACHAT to "https://gigachat.devices.sberbank.ru/api/v1/",
        ProviderType.OLLAMA to "http://localhost:11434/v1/",
        ProviderType.DEEPSEEK to "https://api.deepseek.com/v1/",
        ProviderType.CODESTRAL to "https://codestral.mistral.ai/v1/",
        ProviderType.VOYAGE to "https://api.voyageai.com/v1/",
    )

    // ── Main entry points ─────────────────────────────────────────────────────

    fun resolveForAgent(
        provider: ProviderType,
        settings: PluginSettingsState = PluginSettingsState.getInstance(),
    ): ProviderConfig = ProviderConfig(
        provider = provider,
        apiKey = resolveAgentApiKey(provider, settings),
        baseUrl = resolveAgentBaseUrl(provider, settings),
        modelId = settings.koogModelId,
        extraHeaders = resolveExtraHeaders(provider, settings),
    )

    /**
     * Completion reads its own key, URL and model fields and attaches no extra headers.
     */
    fun resolveForCompletion(
        settings: PluginSettingsState = PluginSettingsState.getInstance(),
    ): ProviderConfig {
        // Matching ignores case, so "Mistral" becomes CODESTRAL; anything unrecognised, blank
        // included, maps to OPENAI.
        val provider = when (settings.codeCompletionProvider.lowercase()) {
            "ollama" -> ProviderType.OLLAMA
            "deepseek" -> ProviderType.DEEPSEEK
            "codestral", "mistral" -> ProviderType.CODESTRAL
            else -> ProviderType.OPENAI
        }
        // Trimming happens after the fallback, and ifBlank treats whitespace as blank; OLLAMA gets
        // a placeholder key so isConfigured stays true.
        val apiKey = settings.codeCompletionApiKey.ifBlank {
            if (provider == ProviderType.OLLAMA) "ollama" else settings.openAIApiKey
        }.trim()
        val baseUrl = settings.codeCompletionApiUrl.ifBlank {
            if (provider == ProviderType.OLLAMA) "http://localhost:${settings.ollamaPort}/v1/"
            else DEFAULT_URLS[provider] ?: DEFAULT_URLS[ProviderType.OPENAI]!!
        }
        // This default model id applies whichever provider was chosen.
        val modelId = settings.codeCompletionModelId.ifBlank { "gpt-4o-mini" }

        return ProviderConfig(
            provider = provider,
            apiKey = apiKey,
            baseUrl = normalizeUrl(baseUrl),
            modelId = modelId,
        )
    }

    fun resolveForEmbedding(
        provider: ProviderType,
        settings: PluginSettingsState = PluginSettingsState.getInstance(),
    ): ProviderConfig {
        // Overrides are trimmed first; a blank one falls back to the agent value, which is already
        // normalized, so normalizing it again changes nothing.
        val apiKey = settings.ragApiKey.trim().ifBlank {
            resolveAgentApiKey(provider, settings)
        }
        val baseUrl = settings.ragBaseUrl.trim().ifBlank {
            resolveAgentBaseUrl(provider, settings)
        }
        // The model id is never read from settings, only from the per-provider embedding default.
        return ProviderConfig(
            provider = provider,
            apiKey = apiKey,
            baseUrl = normalizeUrl(baseUrl),
            modelId = resolveDefaultEmbeddingModel(provider),
            extraHeaders = resolveExtraHeaders(provider, settings),
        )
    }

    // ── Internal helpers ──────────────────────────────────────────────────────

    internal fun resolveAgentApiKey(provider: ProviderType, settings: PluginSettingsState): String =
        when (provider) {
            // Trimming runs after the when, so a DEEPSEEK, CODESTRAL or VOYAGE key of only spaces
            // falls back to openAIApiKey.
            ProviderType.OPENAI -> settings.openAIApiKey
            ProviderType.ANTHROPIC -> settings.claudeApiKey
            ProviderType.GOOGLE -> settings.googleApiKey
            ProviderType.OPENROUTER -> settings.openRouterApiKey
            ProviderType.CLOUD_RU -> settings.cloudRuApiKey
            ProviderType.GIGACHAT -> settings.gigaChatAuthKey
            ProviderType.OLLAMA -> settings.ollamaApiKey.ifBlank { "ollama" }
            ProviderType.DEEPSEEK -> settings.deepSeekApiKey.ifBlank { settings.openAIApiKey }
            ProviderType.CODESTRAL -> settings.codestralApiKey.ifBlank { settings.openAIApiKey }
            ProviderType.VOYAGE -> settings.voyageApiKey.ifBlank { settings.openAIApiKey }
        }.trim()

    internal fun resolveAgentBaseUrl(provider: ProviderType, settings: PluginSettingsState): String {
        val raw = when (provider) {
            ProviderType.OPENAI -> settings.openAIApiUrl
            ProviderType.ANTHROPIC -> settings.claudeApiUrl
            ProviderType.GOOGLE -> settings.googleApiUrl
            ProviderType.OPENROUTER -> settings.openRouterApiUrl
            ProviderType.CLOUD_RU -> settings.cloudRuApiUrl
            ProviderType.GIGACHAT -> settings.gigaChatApiUrl
            // Blank OLLAMA URLs are filled here, before the shared blank check, so the configured
            // port wins over the fixed DEFAULT_URLS entry.
            ProviderType.OLLAMA -> settings.ollamaApiUrl.ifBlank {
                "http://localhost:${settings.ollamaPort}/v1/"
            }
            // These three have no URL setting; the empty string forces their DEFAULT_URLS entry.
            ProviderType.DEEPSEEK, ProviderType.CODESTRAL, ProviderType.VOYAGE -> ""
        }.trim().ifBlank {
            DEFAULT_URLS[provider] ?: DEFAULT_URLS[ProviderType.OPENAI]!!
        }
        return normalizeUrl(raw)
    }

    internal fun resolveExtraHeaders(provider: ProviderType, settings: PluginSettingsState): Map<String, String> =
        when (provider) {
            ProviderType.ANTHROPIC -> buildMap {
                // ANTHROPIC always sends this header; a blank setting uses the built-in version,
                // and a non-blank one is passed untrimmed.
                put("anthropic-version", settings.claudeApiVersion.ifBlank { "2023-06-01" })
            }
            ProviderType.OPENROUTER -> buildMap {
                // Each header is added only when it is non-empty after trimming, so the map can
                // end up empty.
                settings.openRouterReferer.trim().takeIf { it.isNotEmpty() }?.let { put("HTTP-Referer", it) }
                settings.openRouterAppTitle.trim().takeIf { it.isNotEmpty() }?.let { put("X-Title", it) }
            }
            else -> emptyMap()
        }

    /**
     * Providers not listed, such as ANTHROPIC or DEEPSEEK, share the OPENAI default model.
     */
    internal fun resolveDefaultEmbeddingModel(provider: ProviderType): String = when (provider) {
        ProviderType.OPENAI -> "text-embedding-3-small"
        ProviderType.GOOGLE -> "text-embedding-004"
        ProviderType.VOYAGE -> "voyage-code-3"
        ProviderType.OLLAMA -> "nomic-embed-text"
        else -> "text-embedding-3-small"
    }

    internal fun normalizeUrl(url: String): String {
        val trimmed = url.trim()
        if (trimmed.isEmpty()) return trimmed
        return if (trimmed.endsWith("/")) trimmed else "$trimmed/"
    }
}
