/*
 * Events a chat stream sends to its listener: a text chunk, the final trimmed reply, or a failure.
 */
package com.github.sollerex.cod3.koog

sealed interface KoogChatStreamEvent {
    data class ContentDelta(val text: String) : KoogChatStreamEvent
    data class Completed(val response: String) : KoogChatStreamEvent
    data class Error(val throwable: Throwable) : KoogChatStreamEvent
}
