// Stand-in for the IntelliJ Platform (the host, which can't be had here): Inlay with the members Cod3 calls.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable

/**
 * A custom element shown in an editor: inline (inside a line, before the character at [offset]) or
 * as a block (a band above or below the line of [offset]). Its offset follows the edits around it.
 */
interface Inlay<T : EditorCustomElementRenderer> : Disposable {
    val editor: Editor
    val offset: Int
    val isValid: Boolean
}
