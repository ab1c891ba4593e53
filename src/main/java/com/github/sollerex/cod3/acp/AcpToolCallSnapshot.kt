package com.github.sollerex.cod3.acp

import com.github.sollerex.cod3.toolWindow.chat.model.ToolCallViewModel

/**
 * The accumulated state of one tool call an ACP agent reported. Updates of the same call keep the
 * id and replace the fields they carry. Status is "pending", "running", "completed" or "failed";
 * name is the ACP tool kind in lower case ("edit", "read", ...), or "thinking" for the agent's
 * thoughts.
 */
data class AcpToolCallSnapshot(
    val id: String,
    val name: String?,
    val title: String?,
    val status: String?,
    val arguments: Map<String, String> = emptyMap(),
    val output: List<String> = emptyList(),
    val createdAt: Long,
    val updatedAt: Long,
) {
    fun toViewModel(): ToolCallViewModel =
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
}
