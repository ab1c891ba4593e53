// Stand-in for the IntelliJ Platform (the host, which can't be had here): LexerEditorHighlighter with the members Cod3 calls.
package com.intellij.openapi.editor.ex.util

import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.highlighter.EditorHighlighter
import com.intellij.openapi.fileTypes.SyntaxHighlighter

/** Syntax colors from a SyntaxHighlighter, read against a color scheme. */
open class LexerEditorHighlighter(
    val syntaxHighlighter: SyntaxHighlighter,
    val scheme: EditorColorsScheme,
) : EditorHighlighter
