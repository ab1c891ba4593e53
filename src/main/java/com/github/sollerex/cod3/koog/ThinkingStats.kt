/*
 * Holds a snapshot of ThinkingEnforcer's counters, built by getStats.
 */
package com.github.sollerex.cod3.koog

/**
 * editsWithoutThinking drops back to zero after each general reminder.
 */
data class ThinkingStats(
    val thinkingCount: Int,
    val editsWithoutThinking: Int
)
