package com.github.sollerex.cod3.acp

/**
 * What one ACP prompt turn reports to the chat, in the order the agent sends it. A turn ends with
 * exactly one [Completed] or [Error]; a cancelled turn ends with neither.
 */
sealed interface AcpStreamEvent {
    data class AgentContentText(val text: String) : AcpStreamEvent

    /**
     * The agent's whole current plan; each update replaces the previous one.
     */
    data class PlanUpdate(val entries: List<PlanEntryView>) : AcpStreamEvent

    data class UsageUpdate(val usage: AcpSessionUsageSnapshot) : AcpStreamEvent

    /**
     * The latest state of one tool call; [final] is true once the call has completed or failed.
     */
    data class ToolCallUpdate(val toolCall: AcpToolCallSnapshot, val final: Boolean) : AcpStreamEvent

    data object Completed : AcpStreamEvent

    data class Error(val throwable: Throwable) : AcpStreamEvent
}
