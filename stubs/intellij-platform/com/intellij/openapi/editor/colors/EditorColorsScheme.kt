// Stand-in for the IntelliJ Platform (the host, which can't be had here): EditorColorsScheme with the members Cod3 calls.
package com.intellij.openapi.editor.colors

import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Color
import java.awt.Font

/**
 * The editor font and the colors and text attributes by key. Values not set in the scheme come
 * from the current Swing look and feel, so the editor matches the rest of the window.
 */
interface EditorColorsScheme {
    var editorFontName: String
    var editorFontSize: Int

    /** The background of plain text (HighlighterColors.TEXT). */
    val defaultBackground: Color

    /** The color of plain text (HighlighterColors.TEXT). */
    val defaultForeground: Color

    fun getFont(key: EditorFontType): Font

    fun getColor(key: ColorKey): Color?
    fun setColor(key: ColorKey, color: Color?)

    fun setAttributes(key: TextAttributesKey, attributes: TextAttributes?)

    /** A copy that can be changed without touching this scheme. */
    fun clone(): Any
}
