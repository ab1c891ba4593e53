/*
 * Turns the code before and after the caret into a JSON request body for a completion endpoint,
 * using one singleton per prompt convention. A caller picks an object with fromName, then calls
 * buildPayload, which serializes a map through the Gson instance shared in the companion. OpenAI
 * and DeepSeek wrap the prefix and suffix in marker tokens inside a single prompt, Codestral sends
 * the suffix as its own field, and ChatPrompt builds a system and user messages list. All four
 * send temperature 0.1 and stream false.
 */
package com.github.sollerex.cod3.completions.codeCompletion

import com.google.gson.Gson

sealed class FimTokenFormat(val name: String) {
    /**
     * Every implementation returns the serialized JSON string; model and maxTokens are copied into
     * the body unchanged.
     */
    abstract fun buildPayload(prefix: String, suffix: String, model: String, maxTokens: Int): String

    object OpenAI : FimTokenFormat("openai") {
        override fun buildPayload(prefix: String, suffix: String, model: String, maxTokens: Int): String {
            // The middle marker comes last, so the model writes the text that belongs between the
            // prefix and the suffix.
            val prompt = "<|fim_prefix|>$prefix<|fim_suffix|>$suffix<|fim_middle|>"
            val payload = mapOf(
                "model" to model,
                "prompt" to prompt,
                "max_tokens" to maxTokens,
                "temperature" to 0.1,
                "stream" to false,
                "stop" to listOf("<|fim_prefix|>", "<|fim_suffix|>", "<|fim_middle|>", "<|endoftext|>")
            )
            return gson.toJson(payload)
        }
    }

    object DeepSeek : FimTokenFormat("deepseek") {
        override fun buildPayload(prefix: String, suffix: String, model: String, maxTokens: Int): String {
            // Same layout as OpenAI, but with this marker set, and without an end-of-text entry in
            // the stop list.
            val prompt = "<|fim▁begin|>$prefix<|fim▁hole|>$suffix<|fim▁end|>"
            val payload = mapOf(
                "model" to model,
                "prompt" to prompt,
                "max_tokens" to maxTokens,
                "temperature" to 0.1,
                "stream" to false,
                "stop" to listOf("<|fim▁begin|>", "<|fim▁hole|>", "<|fim▁end|>")
            )
            return gson.toJson(payload)
        }
    }

    object Codestral : FimTokenFormat("codestral") {
        override fun buildPayload(prefix: String, suffix: String, model: String, maxTokens: Int): String {
            // No marker tokens here: the prefix goes in prompt, the suffix in its own field, and
            // no stop list is sent.
            val payload = mapOf(
                "model" to model,
                "prompt" to prefix,
                "suffix" to suffix,
                "max_tokens" to maxTokens,
                "temperature" to 0.1,
                "stream" to false
            )
            return gson.toJson(payload)
        }
    }

    object ChatPrompt : FimTokenFormat("chat") {
        override fun buildPayload(prefix: String, suffix: String, model: String, maxTokens: Int): String {
            val systemPrompt = "You produce terse inline code completions. No Markdown, no explanations."
            // Each label sits on its own line above its text, and the prompt ends with COMPLETION:
            // and no trailing newline.
            val userPrompt = buildString {
                appendLine("You are an inline completion engine.")
                appendLine("Given the prefix (code before the caret) and suffix (code after the caret),")
                appendLine("produce only the code that should be inserted in between.")
                appendLine("Avoid commentary and Markdown language tags.")
                appendLine()
                appendLine("PREFIX:")
                appendLine(prefix)
                appendLine()
                appendLine("SUFFIX:")
                appendLine(suffix)
                appendLine()
                append("COMPLETION:")
            }
            val payload = mapOf(
                "model" to model,
                "messages" to listOf(
                    mapOf("role" to "system", "content" to systemPrompt),
                    mapOf("role" to "user", "content" to userPrompt)
                ),
                "max_tokens" to maxTokens,
                "temperature" to 0.1,
                "stream" to false
            )
            return gson.toJson(payload)
        }
    }

    companion object {
        /**
         * A single Gson instance serves all four objects, which reach this private field through
         * the companion.
         */
        private val gson = Gson()

        fun fromName(name: String?): FimTokenFormat {
            // Matching ignores case, and mistral is an alias, so Mistral yields Codestral. Null,
            // empty or unknown names such as gpt fall back to ChatPrompt, so this never throws.
            return when (name?.lowercase()) {
                "openai" -> OpenAI
                "deepseek" -> DeepSeek
                "codestral", "mistral" -> Codestral
                "chat" -> ChatPrompt
                else -> ChatPrompt
            }
        }

        /**
         * Returns the four objects in a fixed order.
         */
        fun all(): List<FimTokenFormat> = listOf(OpenAI, DeepSeek, Codestral, ChatPrompt)
    }
}
