package com.github.sollerex.cod3.toolWindow.chat.model

/**
 * The change summary as stored in a SYSTEM message after its prefix, written and read with Gson.
 * Every field has a default so Gson builds it through the no-argument constructor.
 */
data class ChangeSummaryPayload(
    val files: Int = 0,
    val added: Int = 0,
    val removed: Int = 0,
    val items: List<ChangeSummaryItem> = emptyList(),
)
