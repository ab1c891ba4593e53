// Stand-in for the IntelliJ Platform (the host, which can't be had here): EditorTextField with the members Cod3 calls.
package com.intellij.ui

import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.event.KeyListener
import javax.swing.JPanel

/**
 * A text input backed by a real editor of the host: it owns a [document] and, once it is added to a
 * window (or first needs one), creates an editor on it through [createEditor], puts the editor's
 * component inside itself and calls [onEditorAdded]. The editor is kept for the field's lifetime.
 */
open class EditorTextField(
    text: String,
    val project: Project?,
    @Suppress("unused") private val fileType: FileType?,
) : JPanel(BorderLayout()) {
    val document: Document = EditorFactory.getInstance().createDocument(text)

    private var myEditor: EditorEx? = null
    private var creating = false
    private var oneLineMode = true
    private val pendingKeyListeners = mutableListOf<KeyListener>()

    /** The editor, or null before the field is first shown. */
    val editor: Editor?
        get() = myEditor

    val caretModel: CaretModel
        get() = ensureEditor().caretModel

    /** The document text; setting it replaces the whole text in a write command. */
    @get:JvmName("getTextValue")
    @set:JvmName("setTextValue")
    var text: String
        get() = document.text
        set(value) = replaceText(value)

    fun getText(): String = document.text

    fun setText(text: String?) = replaceText(text.orEmpty())

    private fun replaceText(value: String) {
        if (document.text == value) return
        WriteCommandAction.runWriteCommandAction(project) { document.setText(value) }
    }

    fun setOneLineMode(oneLineMode: Boolean) {
        this.oneLineMode = oneLineMode
    }

    fun addDocumentListener(listener: DocumentListener) {
        document.addDocumentListener(listener)
    }

    /** Creates the editor for [document]; subclasses adjust what it returns. */
    protected open fun createEditor(): EditorEx =
        EditorFactory.getInstance().createEditor(document, project) as EditorEx

    /** Called once the editor is inside the field. */
    protected open fun onEditorAdded(editor: Editor) {}

    /** Sets the editor's border; called right after the editor is created. */
    protected open fun updateBorder(editor: EditorEx) {}

    private fun ensureEditor(): EditorEx {
        myEditor?.let { return it }
        check(!creating) { "The editor of this field is being created" }
        creating = true
        try {
            val e = createEditor()
            myEditor = e
            updateBorder(e)
            pendingKeyListeners.forEach { e.contentComponent.addKeyListener(it) }
            pendingKeyListeners.clear()
            e.contentComponent.isEnabled = isEnabled
            add(e.component, BorderLayout.CENTER)
            revalidate()
            repaint()
            onEditorAdded(e)
            return e
        } finally {
            creating = false
        }
    }

    override fun addNotify() {
        super.addNotify()
        if (myEditor == null && !creating) ensureEditor()
    }

    /** Key listeners go to the editor's content component, where the keys arrive. */
    override fun addKeyListener(l: KeyListener?) {
        if (l == null) return
        val e = myEditor
        if (e != null) e.contentComponent.addKeyListener(l) else pendingKeyListeners += l
    }

    override fun requestFocusInWindow(): Boolean =
        myEditor?.contentComponent?.requestFocusInWindow() ?: super.requestFocusInWindow()

    override fun requestFocus() {
        val e = myEditor
        if (e != null) e.contentComponent.requestFocus() else super.requestFocus()
    }

    override fun isFocusOwner(): Boolean = myEditor?.contentComponent?.isFocusOwner ?: super.isFocusOwner()

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        myEditor?.contentComponent?.isEnabled = enabled
    }
}
