// Stand-in for the IntelliJ Platform (the host, which can't be had here): EditorEx with the members Cod3 calls.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.highlighter.EditorHighlighter
import java.awt.Color
import javax.swing.JScrollPane
import javax.swing.border.Border

/** The editor with the parts a component embedding it may change. */
interface EditorEx : Editor {
    override var colorsScheme: EditorColorsScheme

    /** The scroll pane around contentComponent. */
    val scrollPane: JScrollPane

    /** The background behind the text. */
    var backgroundColor: Color

    var highlighter: EditorHighlighter

    /** Text shown in gray while the document is empty. */
    var placeholder: CharSequence?

    /** Whether the placeholder stays while the editor has the focus (default: it does not). */
    fun setShowPlaceholderWhenFocused(show: Boolean)

    fun setBorder(border: Border?)
}
