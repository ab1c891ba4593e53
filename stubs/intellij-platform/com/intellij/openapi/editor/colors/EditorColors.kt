// Stand-in for the IntelliJ Platform (the host, which can't be had here): EditorColors with the keys Cod3 uses.
package com.intellij.openapi.editor.colors

object EditorColors {
    @JvmField
    val CARET_COLOR: ColorKey = ColorKey.createColorKey("CARET_COLOR")

    @JvmField
    val CARET_ROW_COLOR: ColorKey = ColorKey.createColorKey("CARET_ROW_COLOR")

    @JvmField
    val SELECTION_BACKGROUND_COLOR: ColorKey = ColorKey.createColorKey("SELECTION_BACKGROUND")
}
