/*
 * One choice in a select control, with optional description and group label.
 */
package com.github.sollerex.cod3.acp

data class AcpSessionSelectOption(
    val value: String,
    val name: String,
    val description: String? = null,
    val group: String? = null
)
