/*
 * Immutable record of one tool call with its id, string arguments, output strings and two
 * timestamps.
 */
package com.github.sollerex.cod3.koog

data class KoogToolCallSnapshot(
    val id: String,
    val name: String?,
    val title: String?,
    val status: String?,
    val arguments: Map<String, String>,
    val output: List<String>,
    val createdAt: Long,
    val updatedAt: Long,
)
