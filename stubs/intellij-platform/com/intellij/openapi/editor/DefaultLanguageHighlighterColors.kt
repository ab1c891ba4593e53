// Stand-in for the IntelliJ Platform (the host, which can't be had here): DefaultLanguageHighlighterColors with the keys Cod3 uses.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.colors.TextAttributesKey

/** The common kinds of code text, as color scheme keys. */
object DefaultLanguageHighlighterColors {
    @JvmField
    val LINE_COMMENT: TextAttributesKey = TextAttributesKey.createTextAttributesKey("DEFAULT_LINE_COMMENT")

    @JvmField
    val BLOCK_COMMENT: TextAttributesKey = TextAttributesKey.createTextAttributesKey("DEFAULT_BLOCK_COMMENT")

    @JvmField
    val STRING: TextAttributesKey = TextAttributesKey.createTextAttributesKey("DEFAULT_STRING")

    @JvmField
    val NUMBER: TextAttributesKey = TextAttributesKey.createTextAttributesKey("DEFAULT_NUMBER")

    @JvmField
    val KEYWORD: TextAttributesKey = TextAttributesKey.createTextAttributesKey("DEFAULT_KEYWORD")
}
