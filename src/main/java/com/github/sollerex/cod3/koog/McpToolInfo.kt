package com.github.sollerex.cod3.koog

import ai.koog.agents.core.tools.ToolDescriptor
import io.modelcontextprotocol.kotlin.sdk.client.Client

/** A discovered MCP tool together with the server and client that provide it. */
data class McpToolInfo(
    val serverKey: String,
    val serverDisplayName: String,
    val qualifiedName: String,
    val descriptor: ToolDescriptor,
    val client: Client,
)
