// Stand-in for the IntelliJ Platform (the host, which can't be had here): EditorFactory with the members Cod3 calls.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.event.EditorEventMulticaster
import com.intellij.openapi.editor.impl.EditorFactoryImpl
import com.intellij.openapi.project.Project

/** Makes documents and editors and knows every editor that is open. */
abstract class EditorFactory {
    abstract fun createDocument(text: CharSequence): Document

    abstract fun createEditor(document: Document, project: Project?): Editor

    /** A read-only editor. */
    abstract fun createViewer(document: Document, project: Project?): Editor

    /** Disposes an editor made here (its inlays, highlighters and listeners go with it). */
    abstract fun releaseEditor(editor: Editor)

    /** Listeners added here hear of every document and every editor. */
    abstract val eventMulticaster: EditorEventMulticaster

    companion object {
        @JvmStatic
        fun getInstance(): EditorFactory = EditorFactoryImpl
    }
}
