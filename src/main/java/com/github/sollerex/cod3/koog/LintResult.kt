/*
 * Outcome of linting one file, as one of three cases.
 */
package com.github.sollerex.cod3.koog

internal sealed class LintResult {
    object NoErrors : LintResult()
    data class FileNotFound(val path: String) : LintResult()
    data class HasErrors(val filePath: String, val errors: List<LintError>) : LintResult()

    /**
     * False for NoErrors and FileNotFound, and also for a HasErrors built with an empty list.
     */
    val hasErrors: Boolean get() = this is HasErrors && errors.isNotEmpty()
}
