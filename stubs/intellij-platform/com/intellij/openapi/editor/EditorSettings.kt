// Stand-in for the IntelliJ Platform (the host, which can't be had here): EditorSettings with the members Cod3 sets.
package com.intellij.openapi.editor

/** Per-editor display switches; changing one updates the editor at once. */
interface EditorSettings {
    var isUseSoftWraps: Boolean
    var isLineNumbersShown: Boolean
    var isLineMarkerAreaShown: Boolean
    var isFoldingOutlineShown: Boolean
    var isRightMarginShown: Boolean
    var additionalColumnsCount: Int
    var additionalLinesCount: Int
}
