// Stand-in for the IntelliJ Platform (the host, which can't be had here): RangeMarker with the members Cod3 calls.
package com.intellij.openapi.editor

/**
 * A range of a document that moves with the edits before it and grows with the edits inside it.
 * It becomes invalid when the text it covered is deleted as a whole, or when it is disposed.
 */
interface RangeMarker {
    val startOffset: Int
    val endOffset: Int
    val isValid: Boolean

    fun dispose()
}
