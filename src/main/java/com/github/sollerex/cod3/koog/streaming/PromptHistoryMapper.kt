/*
 * Converts chat messages into prompt history entries that carry only a user or assistant role.
 * Tool output and system text are sent as user turns. Tool results are rewritten into one
 * "TOOL_RESULT name args:result" line, and empty output becomes "[no output]".
 */
package com.github.sollerex.cod3.koog.streaming

import com.github.sollerex.cod3.toolWindow.chat.model.ChatMessage
import com.github.sollerex.cod3.toolWindow.chat.model.ChatRole
import com.github.sollerex.cod3.toolWindow.chat.util.formatMessageWithAttachments

object PromptHistoryMapper {

    /**
     * User text keeps its attachments through formatMessageWithAttachments, and assistant text is
     * only trimmed. TOOL and SYSTEM messages map to USER because PromptHistoryRole has no other
     * roles.
     */
    fun map(message: ChatMessage): PromptHistoryEntry = when (message.role) {
        ChatRole.USER -> PromptHistoryEntry(
            role = PromptHistoryRole.USER,
            content = formatMessageWithAttachments(message.content, message.attachments)
        )
        ChatRole.ASSISTANT -> PromptHistoryEntry(
            role = PromptHistoryRole.ASSISTANT,
            content = message.content.trim()
        )
        ChatRole.TOOL -> PromptHistoryEntry(
            role = PromptHistoryRole.USER,
            content = normalizeToolResult(message.content)
        )
        ChatRole.SYSTEM -> PromptHistoryEntry(
            role = PromptHistoryRole.USER,
            content = "[System Reminder]\n${message.content}"
        )
    }

    fun normalizeToolResult(content: String): String {
        val trimmed = content.trim()
        if (trimmed.isEmpty()) {
            return formatToolResult(toolName = "tool_result", serializedArgs = "{}", result = "[no output]")
        }
        // Text that already starts with the TOOL_RESULT prefix passes through unchanged, so
        // mapping it again does not wrap it twice.
        return if (trimmed.startsWith("TOOL_RESULT ")) {
            trimmed
        } else {
            // For example, "  ok " becomes "TOOL_RESULT tool_result {}:ok".
            formatToolResult(toolName = "tool_result", serializedArgs = "{}", result = trimmed)
        }
    }

    fun formatToolResult(toolName: String, serializedArgs: String, result: String): String {
        // Blank args become "{}", so formatToolResult("read", "", " ") gives "TOOL_RESULT read
        // {}:[no output]".
        val normalizedArgs = serializedArgs.ifBlank { "{}" }
        val normalizedResult = result.trim().ifEmpty { "[no output]" }
        return "TOOL_RESULT $toolName $normalizedArgs:$normalizedResult"
    }
}
