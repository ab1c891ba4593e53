package com.github.sollerex.cod3.acp

import com.agentclientprotocol.model.PlanEntryPriority
import com.agentclientprotocol.model.PlanEntryStatus

/**
 * One entry of an agent plan as the chat shows it: ACP's plan entry plus its 1-based position.
 */
data class PlanEntryView(
    val order: Int,
    val content: String,
    val status: PlanEntryStatus,
    val priority: PlanEntryPriority,
)
