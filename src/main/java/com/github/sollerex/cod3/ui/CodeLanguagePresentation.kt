/*
 * Pairs a code language's display name with its Swing icon.
 */
package com.github.sollerex.cod3.ui

import javax.swing.Icon

internal data class CodeLanguagePresentation(
    val displayName: String,
    val icon: Icon
)
