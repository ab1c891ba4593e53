// Stand-in for the IntelliJ Platform (the host, which can't be had here): EditorHighlighter, what gives an editor's text its syntax colors.
package com.intellij.openapi.editor.highlighter

/** Gives an editor's text its colors (see LexerEditorHighlighter). */
interface EditorHighlighter
