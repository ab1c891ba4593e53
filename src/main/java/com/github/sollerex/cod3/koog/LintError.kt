/*
 * One lint finding: a line number, severity label and message.
 */
package com.github.sollerex.cod3.koog

internal data class LintError(
    val line: Int,
    val severity: String,
    val message: String,
)
