package com.github.sollerex.cod3.toolWindow.chat.model

/**
 * Estimated tokens in use against the context limit; max is 0 when the limit is unknown.
 */
data class BudgetInfo(
    val used: Int,
    val max: Int,
)
