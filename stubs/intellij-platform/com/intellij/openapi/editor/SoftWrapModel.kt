// Stand-in for the IntelliJ Platform (the host, which can't be had here): SoftWrapModel with the members Cod3 calls.
package com.intellij.openapi.editor

/** The rows long lines are wrapped into when soft wraps are on (EditorSettings.isUseSoftWraps). */
interface SoftWrapModel {
    /** Every wrap of the document, in offset order. */
    val registeredSoftWraps: List<SoftWrap>

    /** The wraps whose offsets lie in [start, end]. */
    fun getSoftWrapsForRange(start: Int, end: Int): List<SoftWrap>
}
