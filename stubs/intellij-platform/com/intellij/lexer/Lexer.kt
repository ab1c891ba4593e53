// Stand-in for the IntelliJ Platform (the host, which can't be had here): Lexer with the members Cod3 calls.
package com.intellij.lexer

import com.intellij.psi.tree.IElementType

/**
 * Splits a range of a text into tokens: start() at the range, then the current token (type, start,
 * end) and advance() to the next one; the type is null past the end.
 */
abstract class Lexer {
    abstract fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int)
    abstract fun getState(): Int
    abstract fun getTokenType(): IElementType?
    abstract fun getTokenStart(): Int
    abstract fun getTokenEnd(): Int
    abstract fun advance()
    abstract fun getBufferSequence(): CharSequence
    abstract fun getBufferEnd(): Int
}
