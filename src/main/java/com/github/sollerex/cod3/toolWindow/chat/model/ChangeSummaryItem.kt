package com.github.sollerex.cod3.toolWindow.chat.model

/**
 * One changed file of a stored change summary, with its line counts.
 */
data class ChangeSummaryItem(
    val path: String = "",
    val added: Int = 0,
    val removed: Int = 0,
)
