/*
 * Describes a named tool whose suspending execute turns invocation arguments into a text result.
 */
package com.github.sollerex.cod3.koog

sealed interface ToolDefinition {
    val name: String
    val description: String
    val parameters: List<ToolParameterSpec>

    suspend fun execute(args: ToolInvocationArgs): String
}
