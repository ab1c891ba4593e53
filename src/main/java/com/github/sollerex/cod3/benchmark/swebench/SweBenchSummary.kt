/*
 * Gathers a benchmark run's task counts, resolved rate, total duration in milliseconds and
 * per-task results into one kotlinx-serializable record.
 */
package com.github.sollerex.cod3.benchmark.swebench

import kotlinx.serialization.Serializable

@Serializable
data class SweBenchSummary(
    val totalTasks: Int,
    val resolved: Int,
    val patchGenerated: Int,
    val failed: Int,
    val resolvedRate: Double,
    val totalDurationMs: Long,
    val results: List<SweBenchResult>
)
