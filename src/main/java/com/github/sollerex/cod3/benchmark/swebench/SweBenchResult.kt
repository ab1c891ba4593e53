/*
 * Records one benchmark instance's outcome (generated patch, test result and output, iteration
 * count and duration) in a form kotlinx.serialization can encode.
 */
package com.github.sollerex.cod3.benchmark.swebench

import kotlinx.serialization.Serializable

/**
 * Because error and agentOutput have defaults, decoded records may omit them.
 */
@Serializable
data class SweBenchResult(
    val instanceId: String,
    val repo: String,
    val patchGenerated: Boolean,
    val generatedPatch: String,
    val testsPass: Boolean,
    val testOutput: String,
    val iterations: Int,
    val durationMs: Long,
    val error: String? = null,
    val agentOutput: String = "",
)
