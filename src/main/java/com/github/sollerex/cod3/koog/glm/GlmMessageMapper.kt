/*
 * Turns an optional system prompt and a chat history into a Gson JSON array of role/content
 * message objects. buildMessages adds a system message first when the prompt has text. It then
 * passes each history entry, in order, through mapMessage. mapMessage branches on the entry's role
 * and may return null to drop it. Assistant entries can carry reasoning text and function-style
 * tool calls. Tool results become "tool" messages linked by id, or user messages when there is no
 * id.
 */
package com.github.sollerex.cod3.koog.glm

import com.github.sollerex.cod3.koog.streaming.PromptHistoryMapper
import com.github.sollerex.cod3.toolWindow.chat.model.ChatMessage
import com.github.sollerex.cod3.toolWindow.chat.model.ChatRole
import com.github.sollerex.cod3.toolWindow.chat.util.formatMessageWithAttachments
import com.google.gson.JsonArray
import com.google.gson.JsonObject

object GlmMessageMapper {

    fun buildMessages(systemPrompt: String?, history: List<ChatMessage>): JsonArray {
        val messages = JsonArray()

        // A null, empty or whitespace-only prompt adds nothing, so the array may start directly
        // with a history entry.
        systemPrompt?.trim()?.takeIf { it.isNotEmpty() }?.let {
            messages.add(JsonObject().apply {
                addProperty("role", "system")
                addProperty("content", it)
            })
        }

        // History order is kept, and entries that map to null are left out rather than stored as
        // gaps.
        history.forEach { message ->
            mapMessage(message)?.let(messages::add)
        }

        return messages
    }

    private fun mapMessage(message: ChatMessage): JsonObject? {
        return when (message.role) {
            ChatRole.USER -> JsonObject().apply {
                addProperty("role", "user")
                    addProperty(
                        "content",
                        formatMessageWithAttachments(message.content, message.attachments)
                    )
            }

            ChatRole.ASSISTANT -> {
                val normalizedContent = message.content.trim()
                val hasReasoning = !message.reasoningContent.isNullOrBlank()
                val hasToolCalls = message.toolCalls.isNotEmpty()

                // An assistant turn with no content, reasoning or tool calls maps to null; for
                // example, content "  " with empty toolCalls produces no message.
                if (normalizedContent.isEmpty() && !hasReasoning && !hasToolCalls) {
                    null
                } else {
                    JsonObject().apply {
                        addProperty("role", "assistant")
                        // Content is written even when empty, so a turn holding only tool calls
                        // still sends "content" as "".
                        addProperty("content", normalizedContent)
                        message.reasoningContent
                            ?.trim()
                            ?.takeIf { it.isNotEmpty() }
                            ?.let { addProperty("reasoning_content", it) }
                        if (message.toolCalls.isNotEmpty()) {
                            add("tool_calls", JsonArray().apply {
                                message.toolCalls.forEach { toolCall ->
                                    add(JsonObject().apply {
                                        // A null id leaves out the "id" key, and the arguments
                                        // string is passed on unchanged.
                                        toolCall.id?.let { addProperty("id", it) }
                                        addProperty("type", "function")
                                        add("function", JsonObject().apply {
                                            addProperty("name", toolCall.name)
                                            addProperty("arguments", toolCall.argumentsJson)
                                        })
                                    })
                                }
                            })
                        }
                    }
                }
            }

            ChatRole.TOOL -> {
                // Null and whitespace-only ids both become empty here.
                val toolCallId = message.toolCallId?.trim().orEmpty()
                // Without an id the result cannot be tied to a call, so it goes out as a user
                // message with content normalized by PromptHistoryMapper.
                if (toolCallId.isEmpty()) {
                    JsonObject().apply {
                        addProperty("role", "user")
                        addProperty("content", PromptHistoryMapper.normalizeToolResult(message.content))
                    }
                } else {
                    JsonObject().apply {
                        addProperty("role", "tool")
                        addProperty("tool_call_id", toolCallId)
                        // Blank output is replaced with "[no output]", so the tool message never
                        // has blank content.
                        addProperty("content", message.content.trim().ifEmpty { "[no output]" })
                    }
                }
            }

            // A system entry in the history stays in its place as an extra system message after
            // any leading prompt.
            ChatRole.SYSTEM -> JsonObject().apply {
                addProperty("role", "system")
                addProperty("content", message.content.trim())
            }
        }
    }
}
