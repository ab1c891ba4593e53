// Stand-in for the IntelliJ Platform (the host, which can't be had here): the TextEditor of a file tab: an EditorImpl over the
// file's document, with the plug-in's floating toolbars.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorLocation
import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.vfs.VirtualFile
import java.beans.PropertyChangeListener
import javax.swing.JComponent

internal class TextEditorImpl(private val file: VirtualFile, private val editor: EditorImpl) : TextEditor {
    init {
        editor.enableFileEditorFeatures()
    }

    override fun getEditor(): Editor = editor
    override fun getComponent(): JComponent = editor.component
    override fun getPreferredFocusedComponent(): JComponent = editor.contentComponent
    override fun getName(): String = "Text"
    override fun getFile(): VirtualFile = file
    /**
     * This stub ignores the given state. The platform's text editor restores the caret and scroll
     * positions from it.
     */
    override fun setState(state: FileEditorState) {}
    override fun isModified(): Boolean = FileDocumentManager.getInstance().isDocumentUnsaved(editor.document)
    override fun isValid(): Boolean = file.isValid && !editor.isDisposed
    override fun addPropertyChangeListener(listener: PropertyChangeListener) {}
    override fun removePropertyChangeListener(listener: PropertyChangeListener) {}
    override fun getCurrentLocation(): FileEditorLocation? = null

    override fun dispose() {
        FileDocumentManager.getInstance().saveDocument(editor.document)
        EditorFactory.getInstance().releaseEditor(editor)
    }
}
