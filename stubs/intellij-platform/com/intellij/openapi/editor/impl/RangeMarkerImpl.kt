// Stand-in for the IntelliJ Platform (the host, which can't be had here): the RangeMarker implementation (offsets moved by DocumentImpl on every change).
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.RangeMarker

open class RangeMarkerImpl(
    val document: DocumentImpl,
    start: Int,
    end: Int,
) : RangeMarker {
    @Volatile
    final override var startOffset: Int = start
        private set

    @Volatile
    final override var endOffset: Int = end
        private set

    @Volatile
    private var valid = true

    override val isValid: Boolean get() = valid

    override fun dispose() {
        valid = false
        document.removeMarker(this)
    }

    /**
     * The text [offset, offset + oldLength) was replaced by newLength characters. An insertion at
     * the start goes before the range, one at the end after it; a deletion that takes the whole
     * (non-empty) range invalidates it.
     */
    internal fun documentChanged(offset: Int, oldLength: Int, newLength: Int) {
        if (!valid) return
        val changeEnd = offset + oldLength
        val delta = newLength - oldLength
        when {
            changeEnd < startOffset || (oldLength == 0 && offset == startOffset && startOffset != endOffset) -> {
                startOffset += delta
                endOffset += delta
            }
            offset > endOffset || (oldLength == 0 && offset == endOffset) -> Unit
            offset <= startOffset && changeEnd >= endOffset && oldLength > 0 -> {
                valid = false
                document.removeMarker(this)
            }
            offset <= startOffset -> {
                // The deletion takes the head of the range: the rest starts after the new text.
                startOffset = offset + newLength
                endOffset += delta
            }
            changeEnd >= endOffset -> endOffset = offset
            else -> endOffset += delta
        }
        if (endOffset < startOffset) endOffset = startOffset
    }

    override fun toString(): String = "RangeMarker[$startOffset, $endOffset${if (valid) "" else ", invalid"}]"
}
