/*
 * Holds a tool call's name and arguments, with arguments read through ArgumentsDeserializer.
 */
package com.github.sollerex.cod3.toolWindow

import com.google.gson.annotations.JsonAdapter

data class ToolCall(
    val name: String?,
    @JsonAdapter(ArgumentsDeserializer::class)
    val arguments: Map<String, String>?,
)
