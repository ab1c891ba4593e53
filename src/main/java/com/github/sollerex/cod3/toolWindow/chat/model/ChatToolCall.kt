package com.github.sollerex.cod3.toolWindow.chat.model

/**
 * A tool call the assistant asked for, kept on its turn so the next request can repeat it. The
 * arguments stay one JSON-encoded string; a null id is left out of the request.
 */
data class ChatToolCall(
    val id: String?,
    val name: String,
    val argumentsJson: String,
)
