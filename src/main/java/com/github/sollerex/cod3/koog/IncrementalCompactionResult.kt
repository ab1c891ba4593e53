/*
 * Holds a compacted message list with the compacted count and tokens saved.
 */
package com.github.sollerex.cod3.koog

import com.github.sollerex.cod3.toolWindow.chat.model.ChatMessage

data class IncrementalCompactionResult(
    val messages: List<ChatMessage>,
    val compactedCount: Int,
    val savedTokens: Int,
)
