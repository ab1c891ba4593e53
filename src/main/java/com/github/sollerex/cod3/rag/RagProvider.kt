package com.github.sollerex.cod3.rag

import ai.koog.prompt.llm.LLMProvider
import com.github.sollerex.cod3.providers.ProviderType

/**
 * Embedding backends offered on the Indexing page. The stored setting is the constant's name.
 */
enum class RagProvider {
    OPENAI,
    CLOUD_RU,
    GIGACHAT,
    OLLAMA,
    GOOGLE,
    OPENROUTER,
    ANTHROPIC;

    fun toProviderType(): ProviderType = when (this) {
        OPENAI -> ProviderType.OPENAI
        CLOUD_RU -> ProviderType.CLOUD_RU
        GIGACHAT -> ProviderType.GIGACHAT
        OLLAMA -> ProviderType.OLLAMA
        GOOGLE -> ProviderType.GOOGLE
        OPENROUTER -> ProviderType.OPENROUTER
        ANTHROPIC -> ProviderType.ANTHROPIC
    }

    /**
     * Cloud.ru and GigaChat are reached through the OpenAI-compatible client, so their models are
     * tagged as OpenAI models.
     */
    fun toLlmProvider(): LLMProvider = when (this) {
        OPENAI, CLOUD_RU, GIGACHAT -> LLMProvider.OpenAI
        OLLAMA -> LLMProvider.Ollama
        GOOGLE -> LLMProvider.Google
        OPENROUTER -> LLMProvider.OpenRouter
        ANTHROPIC -> LLMProvider.Anthropic
    }

    companion object {
        /**
         * Matches the stored name ignoring case and surrounding spaces; a blank or unknown value
         * gives OPENAI.
         */
        fun from(value: String?): RagProvider {
            val normalized = value?.trim().orEmpty()
            return entries.firstOrNull { it.name.equals(normalized, ignoreCase = true) } ?: OPENAI
        }
    }
}
