// Stand-in for the IntelliJ Platform (the host, which can't be had here): EditorEventMulticaster with the members Cod3 calls.
package com.intellij.openapi.editor.event

import com.intellij.openapi.Disposable

/** Hears the changes of every document and the selections of every editor of the application. */
interface EditorEventMulticaster {
    fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable)
    fun addSelectionListener(listener: SelectionListener, parentDisposable: Disposable)
}
