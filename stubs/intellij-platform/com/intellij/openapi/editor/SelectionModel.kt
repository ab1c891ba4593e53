// Stand-in for the IntelliJ Platform (the host, which can't be had here): SelectionModel with the members Cod3 calls.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.event.SelectionListener

/** The editor's selection: a range of offsets, empty when start == end. */
interface SelectionModel {
    val selectionStart: Int
    val selectionEnd: Int

    /** The selected text, or null when nothing is selected. */
    val selectedText: String?

    fun hasSelection(): Boolean
    fun setSelection(startOffset: Int, endOffset: Int)
    fun removeSelection()
    fun addSelectionListener(listener: SelectionListener)
}
