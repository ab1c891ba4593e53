// Stand-in for the IntelliJ Platform (the host, which can't be had here): HighlighterColors with the keys Cod3 uses.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.colors.TextAttributesKey

object HighlighterColors {
    /** Plain text: its attributes give the editor's text and background colors. */
    @JvmField
    val TEXT: TextAttributesKey = TextAttributesKey.createTextAttributesKey("TEXT")
}
