package com.github.sollerex.cod3.toolWindow.chat.model

/**
 * One turn of a conversation. toolCalls and reasoningContent are set only on assistant turns that
 * requested tools; toolCallId only on tool results that answer such a call.
 */
data class ChatMessage(
    val role: ChatRole,
    val content: String,
    val attachments: List<ChatAttachment> = emptyList(),
    val toolCalls: List<ChatToolCall> = emptyList(),
    val reasoningContent: String? = null,
    val toolCallId: String? = null,
)
