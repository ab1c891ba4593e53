package com.github.sollerex.cod3.koog

/**
 * Holds tool invocation request state.
 */
internal data class PendingTool(
    val callId: String? = null,
    val name: String,
    val invocationArgs: ToolInvocationArgs
)
