/*
 * Bundles a prompt with an optional system prompt, chat history and tool definitions, where
 * omitted lists default to empty.
 */
package com.github.sollerex.cod3.koog

import ai.koog.prompt.dsl.Prompt
import com.github.sollerex.cod3.toolWindow.chat.model.ChatMessage

data class StreamingRequest(
    val prompt: Prompt,
    val systemPrompt: String? = null,
    val history: List<ChatMessage> = emptyList(),
    val toolDefinitions: Collection<ToolDefinition> = emptyList(),
)
