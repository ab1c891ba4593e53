// Stand-in for the IntelliJ Platform (the host, which can't be had here): the Document implementation — text kept in a Swing
// document (so editors show it directly), with change events, range markers and line lookups.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.text.AttributeSet
import javax.swing.text.DefaultStyledDocument
import javax.swing.text.DocumentFilter

/**
 * Carriage returns are turned into line feeds here (see normalize, used by init and by
 * ChangeFilter), while the platform's DocumentImpl rejects text containing '\r' with an assertion
 * error.
 */
class DocumentImpl(initialText: CharSequence) : Document {
    /** The text itself; editors show this Swing document. Every change goes through [ChangeFilter]. */
    val swingDocument: DefaultStyledDocument = DefaultStyledDocument()

    private val listeners = CopyOnWriteArrayList<DocumentListener>()

    /** Editors showing this document hear of changes before the plug-in's listeners do. */
    private val editorListeners = CopyOnWriteArrayList<DocumentListener>()
    private val markers = CopyOnWriteArrayList<RangeMarkerImpl>()
    private var readOnly = false

    @Volatile
    private var cachedText: String? = null

    @Volatile
    override var modificationStamp: Long = 0L
        private set

    init {
        swingDocument.insertString(0, normalize(initialText.toString()), null)
        swingDocument.documentFilter = ChangeFilter()
    }

    override val text: String
        get() = cachedText ?: readText().also { cachedText = it }

    override val charsSequence: CharSequence get() = text

    override val textLength: Int get() = swingDocument.length

    override val lineCount: Int
        get() = if (swingDocument.length == 0) 0 else swingDocument.defaultRootElement.elementCount

    val isWritable: Boolean get() = !readOnly

    /**
     * Only isWritable reads this flag, so insertString, deleteString and replaceString still
     * change a read-only document here, where the platform throws ReadOnlyModificationException.
     */
    fun setReadOnly(isReadOnly: Boolean) {
        readOnly = isReadOnly
    }

    override fun getLineNumber(offset: Int): Int {
        checkOffset(offset)
        return swingDocument.defaultRootElement.getElementIndex(offset)
    }

    override fun getLineStartOffset(line: Int): Int {
        if (line == 0 && swingDocument.length == 0) return 0
        return lineElement(line).startOffset
    }

    override fun getLineEndOffset(line: Int): Int {
        if (line == 0 && swingDocument.length == 0) return 0
        return (lineElement(line).endOffset - 1).coerceAtMost(swingDocument.length)
    }

    /**
     * No write action or thread is required by any change here, where the platform's document
     * asserts write access before every change.
     */
    override fun insertString(offset: Int, s: CharSequence) {
        checkOffset(offset)
        if (s.isEmpty()) return
        swingDocument.insertString(offset, s.toString(), null)
    }

    override fun deleteString(startOffset: Int, endOffset: Int) {
        checkRange(startOffset, endOffset)
        if (endOffset == startOffset) return
        swingDocument.remove(startOffset, endOffset - startOffset)
    }

    override fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
        checkRange(startOffset, endOffset)
        if (endOffset == startOffset && s.isEmpty()) return
        swingDocument.replace(startOffset, endOffset - startOffset, s.toString(), null)
    }

    override fun setText(text: CharSequence) {
        replaceString(0, textLength, text)
    }

    override fun createRangeMarker(startOffset: Int, endOffset: Int): RangeMarker {
        checkRange(startOffset, endOffset)
        return RangeMarkerImpl(this, startOffset, endOffset).also { markers += it }
    }

    override fun addDocumentListener(listener: DocumentListener) {
        listeners += listener
    }

    override fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable) {
        listeners += listener
        Disposer.register(parentDisposable, object : Disposable {
            override fun dispose() {
                listeners.remove(listener)
            }
        })
    }

    fun removeDocumentListener(listener: DocumentListener) {
        listeners.remove(listener)
    }

    internal fun addEditorListener(listener: DocumentListener) {
        editorListeners += listener
    }

    internal fun removeEditorListener(listener: DocumentListener) {
        editorListeners.remove(listener)
    }

    internal fun addMarker(marker: RangeMarkerImpl) {
        markers += marker
    }

    internal fun removeMarker(marker: RangeMarkerImpl) {
        markers.remove(marker)
    }

    private fun readText(): String = swingDocument.getText(0, swingDocument.length)

    private fun lineElement(line: Int): javax.swing.text.Element {
        val root = swingDocument.defaultRootElement
        if (line < 0 || line >= root.elementCount) {
            throw IndexOutOfBoundsException("Wrong line: $line, lines: ${root.elementCount}")
        }
        return root.getElement(line)
    }

    private fun checkOffset(offset: Int) {
        if (offset < 0 || offset > swingDocument.length) {
            throw IndexOutOfBoundsException("Wrong offset: $offset, length: ${swingDocument.length}")
        }
    }

    private fun checkRange(start: Int, end: Int) {
        checkOffset(start)
        checkOffset(end)
        if (start > end) throw IllegalArgumentException("Wrong range: $start > $end")
    }

    /**
     * Every change of the Swing document — typing in an editor or a call above — passes here, so the
     * listeners get one event with the old and the new text, and the markers move.
     */
    private inner class ChangeFilter : DocumentFilter() {
        override fun insertString(fb: FilterBypass, offset: Int, string: String?, attr: AttributeSet?) {
            val s = normalize(string.orEmpty())
            if (s.isEmpty()) return
            change(offset, "", s) { fb.insertString(offset, s, attr) }
        }

        override fun remove(fb: FilterBypass, offset: Int, length: Int) {
            if (length <= 0) return
            change(offset, swingDocument.getText(offset, length), "") { fb.remove(offset, length) }
        }

        override fun replace(fb: FilterBypass, offset: Int, length: Int, text: String?, attrs: AttributeSet?) {
            val s = normalize(text.orEmpty())
            if (length <= 0 && s.isEmpty()) return
            val old = if (length > 0) swingDocument.getText(offset, length) else ""
            change(offset, old, s) { fb.replace(offset, length, s, attrs) }
        }
    }

    private class Edit(val offset: Int, val oldText: String, val newText: String)

    /**
     * Each single change, even one typed character, is its own undo step, at most 500 kept per
     * document, where the platform's UndoManager holds undo outside the document and groups
     * changes by command.
     */
    private val undoStack = ArrayDeque<Edit>()
    private val redoStack = ArrayDeque<Edit>()
    private var replaying = false

    /** Takes back the last change (the editor's Undo key). */
    internal fun undo() {
        val edit = undoStack.removeLastOrNull() ?: return
        replay { replaceString(edit.offset, edit.offset + edit.newText.length, edit.oldText) }
        redoStack.addLast(edit)
    }

    /** Makes the last undone change again (the editor's Redo key). */
    internal fun redo() {
        val edit = redoStack.removeLastOrNull() ?: return
        replay { replaceString(edit.offset, edit.offset + edit.oldText.length, edit.newText) }
        undoStack.addLast(edit)
    }

    private fun replay(body: () -> Unit) {
        replaying = true
        try {
            body()
        } finally {
            replaying = false
        }
    }

    private fun change(offset: Int, oldText: String, newText: String, apply: () -> Unit) {
        val event = DocumentEvent(this, offset, oldText, newText)
        fire(event, before = true)
        apply()
        cachedText = null
        // The stamp here counts this document's own changes one by one, where the platform stamps
        // a change with a value from an application-wide time counter.
        modificationStamp++
        if (!replaying) {
            undoStack.addLast(Edit(offset, oldText, newText))
            if (undoStack.size > UNDO_LIMIT) undoStack.removeFirst()
            redoStack.clear()
        }
        for (marker in markers) marker.documentChanged(offset, oldText.length, newText.length)
        fire(event, before = false)
    }

    private fun fire(event: DocumentEvent, before: Boolean) {
        val all = editorListeners + listeners + EditorFactoryImpl.multicasterDocumentListeners()
        for (listener in all) {
            try {
                if (before) listener.beforeDocumentChange(event) else listener.documentChanged(event)
            } catch (t: Throwable) {
                LOG.warn("Document listener $listener failed", t)
            }
        }
    }

    override fun toString(): String = "DocumentImpl(length=${swingDocument.length})"

    companion object {
        private val LOG = Logger.getInstance(DocumentImpl::class.java)
        private const val UNDO_LIMIT = 500

        /** Documents hold "\n" only. */
        fun normalize(s: String): String =
            if (s.indexOf('\r') < 0) s else s.replace("\r\n", "\n").replace('\r', '\n')
    }
}
