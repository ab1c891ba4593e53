package com.github.sollerex.cod3.toolWindow.chat.model

/**
 * One entry of a restored chat, in display order. Sealed, so an exhaustive when must cover both
 * Message and Workflow.
 */
sealed interface RenderItem {
    data class Message(val message: ChatMessage) : RenderItem
    data class Workflow(val history: AgentWorkflowHistory) : RenderItem
}
