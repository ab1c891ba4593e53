// Stand-in for the IntelliJ Platform (the host, which can't be had here): SelectionEvent with the members Cod3 calls.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Editor
import java.util.EventObject

/** The selection of [editor] changed from [oldStart, oldEnd) to [newStart, newEnd). */
class SelectionEvent(
    val editor: Editor,
    val oldStart: Int,
    val oldEnd: Int,
    val newStart: Int,
    val newEnd: Int,
) : EventObject(editor)
