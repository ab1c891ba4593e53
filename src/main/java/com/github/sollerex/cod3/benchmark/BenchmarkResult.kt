/*
 * Immutable record of one benchmark task's result: outcome, iteration count, duration, pattern
 * lists, agent output, final files and optional error.
 */
package com.github.sollerex.cod3.benchmark

/**
 * Being a data class, it gets value-based equals, hashCode, copy and toString; omitting error
 * leaves it null.
 */
data class BenchmarkResult(
    val taskId: String,
    val success: Boolean,
    val iterations: Int,
    val durationMs: Long,
    val matchedPatterns: List<String>,
    val failedPatterns: List<String>,
    val forbiddenMatches: List<String>,
    val agentOutput: String,
    val finalFiles: Map<String, String>,
    val error: String? = null,
)
