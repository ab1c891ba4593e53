/*
 * Sealed event type for a streamed model reply: text or reasoning chunks, tool-call snapshots, the
 * finished response, or a thrown error.
 */
package com.github.sollerex.cod3.koog

sealed interface KoogStreamEvent {
    data class ContentDelta(val text: String) : KoogStreamEvent
    data class ToolCallUpdate(val snapshot: KoogToolCallSnapshot, val final: Boolean) : KoogStreamEvent
    data class ReasoningDelta(val text: String) : KoogStreamEvent
    data class Completed(val response: String) : KoogStreamEvent
    data class Error(val throwable: Throwable) : KoogStreamEvent
}
