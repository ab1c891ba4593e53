// Stand-in for the IntelliJ Platform (the host, which can't be had here): SyntaxHighlighter with the members Cod3 calls.
package com.intellij.openapi.fileTypes

import com.intellij.lexer.Lexer
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.psi.tree.IElementType

/**
 * A syntax highlighter for an editor: a lexer for the text and the color scheme keys of each token
 * type. The stand-in editor paints plain text and asks it nothing.
 */
interface SyntaxHighlighter {
    fun getHighlightingLexer(): Lexer
    fun getTokenHighlights(tokenType: IElementType): Array<TextAttributesKey>
}
