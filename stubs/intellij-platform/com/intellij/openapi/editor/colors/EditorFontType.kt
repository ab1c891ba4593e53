// Stand-in for the IntelliJ Platform (the host, which can't be had here): EditorFontType, the styles of the editor font.
package com.intellij.openapi.editor.colors

import java.awt.Font

enum class EditorFontType(val awtStyle: Int) {
    PLAIN(Font.PLAIN), BOLD(Font.BOLD), ITALIC(Font.ITALIC), BOLD_ITALIC(Font.BOLD or Font.ITALIC)
}
