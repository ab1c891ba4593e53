// Stand-in for the IntelliJ Platform (the host, which can't be had here): DocumentListener with the members Cod3 implements.
package com.intellij.openapi.editor.event

import java.util.EventListener

interface DocumentListener : EventListener {
    /** Before the change: the document still holds the old text. */
    fun beforeDocumentChange(event: DocumentEvent) {}

    /** After the change. */
    fun documentChanged(event: DocumentEvent) {}
}
