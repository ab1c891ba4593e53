/*
 * Holds the mutable state of one streamed agent reply: the text buffers, the current bubble, the
 * sets of tool keys already seen or rendered, and the flags for rendered text and final delivery.
 * Because it is a data class, copy() shares these same mutable objects.
 */
package com.github.sollerex.cod3.toolWindow.chat.model

import com.github.sollerex.cod3.ui.components.chat.ChatBubble
import java.util.concurrent.atomic.AtomicReference

data class AgentStreamUiState(
    val accumulatedText: StringBuilder = StringBuilder(),
    val transcriptText: StringBuilder = StringBuilder(),
    val bubbleRef: AtomicReference<ChatBubble> = AtomicReference(),
    val seenTools: MutableSet<String> = mutableSetOf(),
    val renderedThoughtTools: MutableSet<String> = mutableSetOf(),
    var latestThoughtText: String? = null,
    var renderedAnyText: Boolean = false,
    var finalDelivered: Boolean = false,
)
