package com.github.sollerex.cod3.toolWindow.chat.model

import com.github.sollerex.cod3.koog.KoogToolCallSnapshot

/**
 * What the chat shows and stores for one tool call. Updates of the same call carry the same id,
 * and AgentWorkflowHistory replaces the entry by id.
 */
data class ToolCallViewModel(
    val id: String,
    val name: String?,
    val title: String?,
    val statusText: String?,
    val arguments: Map<String, String> = emptyMap(),
    val output: List<String> = emptyList(),
    val createdAt: Long? = null,
    val updatedAt: Long? = null,
)

fun KoogToolCallSnapshot.toViewModel(): ToolCallViewModel =
    ToolCallViewModel(
        id = id,
        name = name,
        title = title,
        statusText = status,
        arguments = arguments,
        output = output,
        createdAt = createdAt,
        updatedAt = updatedAt,
    )
