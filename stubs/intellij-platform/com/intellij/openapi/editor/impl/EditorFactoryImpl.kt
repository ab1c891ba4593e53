// Stand-in for the IntelliJ Platform (the host, which can't be had here): the EditorFactory: makes DocumentImpl and
// EditorImpl, keeps the open editors and the application-wide listeners (eventMulticaster).
package com.intellij.openapi.editor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.event.EditorEventMulticaster
import com.intellij.openapi.editor.event.SelectionListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * One Kotlin object holds the editors and listeners here, where the platform's factory is an
 * application service reached through EditorFactory.getInstance().
 */
object EditorFactoryImpl : EditorFactory() {
    private val editors = CopyOnWriteArrayList<EditorImpl>()
    private val documentListeners = CopyOnWriteArrayList<DocumentListener>()
    private val selectionListeners = CopyOnWriteArrayList<SelectionListener>()

    override fun createDocument(text: CharSequence): Document = DocumentImpl(text)

    override fun createEditor(document: Document, project: Project?): Editor = create(document, project, false)

    override fun createViewer(document: Document, project: Project?): Editor = create(document, project, true)

    private fun create(document: Document, project: Project?, viewer: Boolean): EditorImpl {
        val impl = document as? DocumentImpl
            ?: throw IllegalArgumentException("Not a document of the stand-in: $document")
        return EditorImpl(impl, project, viewer).also { editors += it }
    }

    override fun releaseEditor(editor: Editor) {
        val impl = editor as? EditorImpl ?: return
        editors.remove(impl)
        impl.release()
    }

    override val eventMulticaster: EditorEventMulticaster = object : EditorEventMulticaster {
        override fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable) {
            documentListeners += listener
            Disposer.register(parentDisposable, object : Disposable {
                override fun dispose() {
                    documentListeners.remove(listener)
                }
            })
        }

        override fun addSelectionListener(listener: SelectionListener, parentDisposable: Disposable) {
            selectionListeners += listener
            Disposer.register(parentDisposable, object : Disposable {
                override fun dispose() {
                    selectionListeners.remove(listener)
                }
            })
        }
    }

    internal fun multicasterDocumentListeners(): List<DocumentListener> = documentListeners

    internal fun multicasterSelectionListeners(): List<SelectionListener> = selectionListeners
}
