/*
 * Pairs one streamed model turn's result with chunk and tool counts, timing and diagnostics.
 */
package com.github.sollerex.cod3.koog

internal data class IterationOutcome(
    val result: IterationResult,
    val chunks: Int,
    val toolsRequested: Int,
    val durationMs: Long,
    val toolNames: List<String> = emptyList(),
    val emptyResponseDiagnostic: String? = null
)
