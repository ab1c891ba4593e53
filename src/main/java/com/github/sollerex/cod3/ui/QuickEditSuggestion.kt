/*
 * Pairs a tracked document range with its replacement text and showing inlay.
 */
package com.github.sollerex.cod3.ui

import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.RangeMarker

internal data class QuickEditSuggestion(
    val range: RangeMarker,
    val updatedText: String,
    val inlay: Inlay<*>
)
