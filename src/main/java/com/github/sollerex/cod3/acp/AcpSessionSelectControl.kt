/*
 * Describes one selectable setting: its kind, id, display text, current value and choices.
 */
package com.github.sollerex.cod3.acp

data class AcpSessionSelectControl(
    val kind: AcpSessionSelectControlKind,
    val id: String,
    val name: String,
    val description: String? = null,
    val currentValue: String,
    val options: List<AcpSessionSelectOption>
)
