/*
 * Result of one recordAndCheck call: the singleton NotDetected, or Detected carrying the tool,
 * repeat count and message.
 */
package com.github.sollerex.cod3.koog

sealed class DoomLoopResult {
    object NotDetected : DoomLoopResult()

    data class Detected(
        val toolName: String,
        val repeatCount: Int,
        val message: String,
    ) : DoomLoopResult()

    val isDetected: Boolean get() = this is Detected
}
