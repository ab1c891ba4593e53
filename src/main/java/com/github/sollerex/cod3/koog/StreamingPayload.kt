/*
 * Holds one streamed chunk, with every field optional and null by default.
 */
package com.github.sollerex.cod3.koog

import com.google.gson.JsonElement

data class StreamingPayload(
    val type: String? = null,
    val content: String? = null,
    val name: String? = null,
    val toolCallId: String? = null,
    val arguments: Map<String, Any?>? = null,
    val argumentsJson: JsonElement? = null,
    val reasoning: String? = null,
    val reasoning_content: String? = null,
) {
    /**
     * Falls back to reasoning_content only when reasoning is null, so an empty reasoning string
     * still wins.
     */
    val reasoningContent: String?
        get() = reasoning ?: reasoning_content
}
