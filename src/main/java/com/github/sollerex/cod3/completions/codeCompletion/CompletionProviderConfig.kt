/*
 * Turns the persisted plugin settings into the key, URL, model and payload format for one
 * completion request. fromSettings resolves the provider through ProviderConfigResolver. It picks
 * a provider-specific FIM format only when FIM is enabled and the provider is DeepSeek, Codestral
 * or OpenAI, and otherwise falls back to ChatPrompt. resolveUrl then chooses the completions or
 * chat path from useFimEndpoint.
 */
package com.github.sollerex.cod3.completions.codeCompletion

import com.github.sollerex.cod3.providers.ProviderConfigResolver
import com.github.sollerex.cod3.providers.ProviderType
import com.github.sollerex.cod3.settings.PluginSettingsState

/**
 * Resolves the active completion provider settings based on persisted plugin configuration.
 */
data class CompletionProviderConfig(
    val apiKey: String,
    val baseUrl: String,
    val model: String,
    val fimFormat: FimTokenFormat,
    val useFimEndpoint: Boolean
) {
    fun resolveUrl(): String = if (useFimEndpoint) resolveCompletionsUrl(baseUrl) else resolveChatUrl(baseUrl)

    companion object {
        fun fromSettings(): CompletionProviderConfig {
            val settings = PluginSettingsState.getInstance()
            val resolved = ProviderConfigResolver.resolveForCompletion(settings)

            val fimFormat = if (settings.codeCompletionUseFim) {
                when (resolved.provider) {
                    ProviderType.DEEPSEEK -> FimTokenFormat.DeepSeek
                    ProviderType.CODESTRAL -> FimTokenFormat.Codestral
                    ProviderType.OPENAI -> FimTokenFormat.OpenAI
                    else -> FimTokenFormat.ChatPrompt
                }
            } else {
                FimTokenFormat.ChatPrompt
            }

            // useFimEndpoint is true only when a non-chat format was picked, so a chat prompt is
            // never sent to the plain completions path.
            return CompletionProviderConfig(
                apiKey = resolved.apiKey,
                baseUrl = resolved.baseUrl,
                model = resolved.modelId,
                fimFormat = fimFormat,
                useFimEndpoint = settings.codeCompletionUseFim && fimFormat !is FimTokenFormat.ChatPrompt
            )
        }

        private fun resolveCompletionsUrl(base: String): String {
            return when {
                base.contains("/completions") && !base.contains("chat/completions") -> base
                base.endsWith("/") -> "${base}completions"
                else -> "$base/completions"
            }
        }

        private fun resolveChatUrl(base: String): String {
            return when {
                base.contains("chat/completions") -> base
                base.endsWith("/") -> "${base}chat/completions"
                else -> "$base/chat/completions"
            }
        }
    }
}
