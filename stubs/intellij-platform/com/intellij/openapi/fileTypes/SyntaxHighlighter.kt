// Stand-in for the IntelliJ Platform (the host, which can't be had here): SyntaxHighlighter with the members Cod3 calls.
package com.intellij.openapi.fileTypes

/** A syntax highlighter for an editor; the stand-in editor paints plain text and asks it nothing. */
interface SyntaxHighlighter
