/*
 * Holds one tool call's arguments as a name-keyed map, plus optional raw JSON.
 */
package com.github.sollerex.cod3.koog

import com.google.gson.JsonElement

data class ToolInvocationArgs(
    val values: Map<String, Any?>,
    val rawArguments: JsonElement?
)
