/*
 * Describes one tool parameter: its name, an optional description and type label, and whether it
 * is required.
 */
package com.github.sollerex.cod3.koog

data class ToolParameterSpec(
    val name: String,
    val description: String?,
    val typeLabel: String?,
    val required: Boolean
)
