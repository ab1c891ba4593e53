package com.github.sollerex.cod3.util

import com.knuddels.jtokkit.Encodings
import com.knuddels.jtokkit.api.Encoding
import com.knuddels.jtokkit.api.EncodingRegistry
import com.knuddels.jtokkit.api.EncodingType

/**
 * Context-window sizing and token estimates used to plan how much text fits in a model prompt.
 */
object ContextBudget {
    enum class Provider { KOOG, ACP }

    // Mapping of known model identifiers -> inferred context window (tokens).
    // These are conservative/approximate values for planning; update as model limits change.
    private val koogModelLimits: Map<String, Int> = mapOf(
        // OpenAI family (approximate / conservative)
        "gpt-5-mini" to 128_000,
        "openai/gpt-5-mini" to 128_000,
        "gpt-4o" to 128_000,
        "openai/gpt-4o" to 128_000,
        "gpt-4o-mini" to 128_000,
        "openai/gpt-4o-mini" to 128_000,

        // Anthropic / Claude family (examples - these are commonly large contexts)
        "claude-3.5-sonnet" to 200_000,
        "anthropic/claude-3.5-sonnet" to 200_000,
        "anthropic/claude-3.7-sonnet" to 200_000,
        "anthropic/claude-opus-4.1" to 200_000,

        // Google / Gemini
        "google/gemini-2.5-pro" to 1_048_576,
        "google/gemini-2.5-flash" to 1_048_576,
        "google/gemini-2.5-flash-lite" to 1_048_576,

        // Qwen (examples)
        "qwen/qwen-2.5-72b-instruct" to 131_072,
        "qwen2.5-coder-32b-instruct" to 128_000,

        // Others
        "gigachat" to 32_000,
    )

    // Conservative default when model is unknown.
    private const val DEFAULT_MAX_TOKENS = 120000

    /**
     * Returns an estimated max context window (in tokens) for a given model+provider.
     */
    fun maxTokensForModel(modelId: String?, provider: Provider): Int {
        // A null id becomes an empty string, which matches no key, so it falls back to the
        // default.
        val id = modelId?.trim()?.lowercase() ?: ""
        return when (provider) {
            Provider.KOOG -> {
                // Look for exact matches in our map (the LLM may already pass "openai/…" style ids)
                koogModelLimits[id] ?: DEFAULT_MAX_TOKENS
            }
            // The model id is ignored here, so every ACP model gets the same limit.
            Provider.ACP -> {
                // ACP always uses the conservative default.
                DEFAULT_MAX_TOKENS
            }
        }
    }

    // Lazy jtokkit registry and encoding
    private val registry: EncodingRegistry by lazy { Encodings.newLazyEncodingRegistry() }
    private val cl100kEncoding: Encoding by lazy { registry.getEncoding(EncodingType.CL100K_BASE) }

    /**
     * Estimate tokens for a given text using jtokkit's cl100k_base encoding.
     * Falls back to a conservative heuristic if the tokenizer fails.
     */
    fun estimateTokensFromText(text: String): Int {
        // Empty text is 0 here, so the fallback's minimum of 1 only applies to non-empty text.
        if (text.isEmpty()) return 0
        // Try to use jtokkit tokenization (accurate for cl100k-based models).
        return try {
            val tokens = cl100kEncoding.countTokens(text)
            tokens
        } catch (e: Exception) {
            // Fallback heuristic:
            // - ASCII characters estimate ~1 token per 4 chars
            // - Non-ASCII (e.g., CJK) estimate ~1 token per 2 chars
            val nonAscii = text.count { it.code > 127 }
            // Counts are UTF-16 chars, so a supplementary character adds two non-ASCII chars.
            val asciiCount = text.length - nonAscii
            val fromAscii = asciiCount / 4
            val fromNonAscii = nonAscii / 2
            // Integer division rounds down, e.g. 10 ASCII + 5 non-ASCII gives 2 + 2 = 4, and "abc"
            // gives 0, raised to 1.
            val estimate = (fromAscii + fromNonAscii).coerceAtLeast(1)
            estimate
        }
    }
}
