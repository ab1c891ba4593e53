/*
 * Models the outcome of a revert as a closed set of three cases, so a `when` over them can be
 * exhaustive.
 */
package com.github.sollerex.cod3.koog

import java.nio.file.Path
import java.time.Instant

sealed class RevertResult {
    /**
     * backupId is nullable, so a success need not name a backup.
     */
    data class Success(val path: Path, val backupId: String?, val timestamp: Instant) : RevertResult()
    data class NotFound(val snapshotId: String) : RevertResult()
    data class Error(val path: Path, val message: String) : RevertResult()
}
