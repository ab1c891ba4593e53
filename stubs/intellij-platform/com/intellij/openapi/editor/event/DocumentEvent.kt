// Stand-in for the IntelliJ Platform (the host, which can't be had here): DocumentEvent with the members Cod3 calls.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Document
import java.util.EventObject

/** One change of a document: the text [oldFragment] at [offset] replaced by [newFragment]. */
class DocumentEvent(
    val document: Document,
    val offset: Int,
    val oldFragment: CharSequence,
    val newFragment: CharSequence,
) : EventObject(document) {
    val oldLength: Int get() = oldFragment.length
    val newLength: Int get() = newFragment.length

    override fun toString(): String = "DocumentEvent(offset=$offset, old=$oldLength, new=$newLength)"
}
