package com.github.sollerex.cod3.toolWindow.chat.model

import java.util.UUID

/**
 * A message typed while the chat was busy, sent later as it was entered. The id lets the queue
 * rows move or remove one entry.
 */
data class QueuedMessage(
    val id: String = UUID.randomUUID().toString(),
    val text: String,
    val attachments: List<ChatAttachment>,
    val includeAutoContext: Boolean,
)
