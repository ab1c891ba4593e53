// Stand-in for the IntelliJ Platform (the host, which can't be had here): LexerBase, the base class Cod3's lexers extend.
package com.intellij.lexer

/** The base of a hand-written lexer (see Lexer). */
abstract class LexerBase : Lexer()
