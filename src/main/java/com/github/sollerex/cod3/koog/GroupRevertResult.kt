/*
 * Outcome of reverting a group: an unknown group id, or the per-item results with success and
 * failure counts.
 */
package com.github.sollerex.cod3.koog

sealed class GroupRevertResult {
    data class NotFound(val groupId: String) : GroupRevertResult()
    data class Completed(
        val groupId: String,
        val results: List<RevertResult>,
        val successCount: Int,
        val failCount: Int,
    ) : GroupRevertResult()
}
