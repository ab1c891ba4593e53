/*
 * One chat message reduced to a role and text for prompt building.
 */
package com.github.sollerex.cod3.koog.streaming

data class PromptHistoryEntry(
    val role: PromptHistoryRole,
    val content: String
)
