// Stand-in for the IntelliJ Platform (the host, which can't be had here): Document with the members Cod3 calls.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.DocumentListener

/**
 * A text buffer with lines and change listeners. Line separators are always "\n". The stand-in's
 * one implementation is com.intellij.openapi.editor.impl.DocumentImpl, which keeps its text in a
 * Swing document so editors can show it directly.
 */
interface Document {
    /** The whole text. */
    val text: String

    /** The whole text (a snapshot, valid until the next change). */
    val charsSequence: CharSequence

    val textLength: Int

    /** Grows with every change, so a caller can tell whether the text changed since it looked. */
    val modificationStamp: Long

    /** The number of lines; 0 for an empty document. */
    val lineCount: Int

    fun getLineNumber(offset: Int): Int

    fun getLineStartOffset(line: Int): Int

    /** The offset of the line's end, before its "\n". */
    fun getLineEndOffset(line: Int): Int

    fun insertString(offset: Int, s: CharSequence)

    fun deleteString(startOffset: Int, endOffset: Int)

    fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence)

    fun setText(text: CharSequence)

    /** A range that follows the edits made around it (see RangeMarker). */
    fun createRangeMarker(startOffset: Int, endOffset: Int): RangeMarker

    fun addDocumentListener(listener: DocumentListener)

    /** The listener is removed when [parentDisposable] is disposed. */
    fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable)
}
