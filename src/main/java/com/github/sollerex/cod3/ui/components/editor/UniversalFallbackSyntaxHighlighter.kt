/*
 * Colours code in languages the IDE does not know. The highlighter hands the editor a fresh lexer,
 * which picks each token's kind from its first character and scans forward to find where it ends.
 * The highlighter then maps each token type to one of the platform's default colour keys. The
 * lexer reports state 0 for every token, and whitespace, identifiers and other characters get no
 * colour.
 */
package com.github.sollerex.cod3.ui.components.editor

import com.intellij.lexer.Lexer
import com.intellij.lexer.LexerBase
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.fileTypes.SyntaxHighlighter
import com.intellij.psi.tree.IElementType

/**
 * Colours code in a language the IDE does not know, by traits most C-like and script languages
 * share: // and # line comments, block comments, quoted strings, numbers and common keywords.
 */
internal class UniversalFallbackSyntaxHighlighter : SyntaxHighlighter {
    /**
     * Each call returns a new lexer, because the lexer keeps its position in mutable fields.
     */
    override fun getHighlightingLexer(): Lexer = UniversalFallbackLexer()

    /**
     * IDENTIFIER, WHITE_SPACE and OTHER fall to the else branch and get an empty array, so they
     * keep the plain text colour.
     */
    override fun getTokenHighlights(tokenType: IElementType): Array<TextAttributesKey> =
        when (tokenType) {
            LINE_COMMENT -> arrayOf(DefaultLanguageHighlighterColors.LINE_COMMENT)
            BLOCK_COMMENT -> arrayOf(DefaultLanguageHighlighterColors.BLOCK_COMMENT)
            STRING -> arrayOf(DefaultLanguageHighlighterColors.STRING)
            NUMBER -> arrayOf(DefaultLanguageHighlighterColors.NUMBER)
            KEYWORD -> arrayOf(DefaultLanguageHighlighterColors.KEYWORD)
            else -> emptyArray()
        }

    companion object {
        val LINE_COMMENT = IElementType("FALLBACK_LINE_COMMENT", null)
        val BLOCK_COMMENT = IElementType("FALLBACK_BLOCK_COMMENT", null)
        val STRING = IElementType("FALLBACK_STRING", null)
        val NUMBER = IElementType("FALLBACK_NUMBER", null)
        val KEYWORD = IElementType("FALLBACK_KEYWORD", null)
        val IDENTIFIER = IElementType("FALLBACK_IDENTIFIER", null)
        val WHITE_SPACE = IElementType("FALLBACK_WHITE_SPACE", null)
        val OTHER = IElementType("FALLBACK_OTHER", null)

        /**
         * Matching is exact and case-sensitive, so "If" or "NULL" lex as IDENTIFIER.
         */
        val KEYWORDS = setOf(
            "abstract", "and", "as", "async", "await", "break", "case", "catch", "class", "const",
            "continue", "def", "default", "defer", "do", "elif", "else", "end", "enum", "export",
            "extends", "false", "final", "finally", "fn", "for", "from", "fun", "func", "function",
            "go", "if", "impl", "implements", "import", "in", "interface", "is", "let", "match",
            "module", "mut", "namespace", "new", "nil", "not", "null", "object", "or", "override",
            "package", "private", "protected", "pub", "public", "return", "self", "static", "struct",
            "super", "switch", "this", "throw", "throws", "trait", "true", "try", "type", "typeof",
            "use", "val", "var", "void", "when", "where", "while", "with", "yield",
        )
    }
}

/**
 * Splits text into the fallback tokens. Each token is lexed from scratch (state 0), so a block
 * comment or string is one token and needs no carried state.
 */
private class UniversalFallbackLexer : LexerBase() {
    private var buffer: CharSequence = ""
    private var bufferEnd = 0
    private var tokenStart = 0
    private var tokenEnd = 0
    private var tokenType: IElementType? = null

    /**
     * initialState is ignored. Setting tokenEnd to startOffset makes advance begin the first token
     * at startOffset.
     */
    override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) {
        this.buffer = buffer
        this.bufferEnd = endOffset
        this.tokenEnd = startOffset
        advance()
    }

    override fun getState(): Int = 0

    override fun getTokenType(): IElementType? = tokenType

    override fun getTokenStart(): Int = tokenStart

    override fun getTokenEnd(): Int = tokenEnd

    override fun getBufferSequence(): CharSequence = buffer

    override fun getBufferEnd(): Int = bufferEnd

    override fun advance() {
        tokenStart = tokenEnd
        // Past the end, a null token type tells the caller that lexing is finished.
        if (tokenStart >= bufferEnd) {
            tokenType = null
            return
        }
        val c = buffer[tokenStart]
        var i = tokenStart + 1
        tokenType = when {
            c.isWhitespace() -> {
                while (i < bufferEnd && buffer[i].isWhitespace()) i++
                UniversalFallbackSyntaxHighlighter.WHITE_SPACE
            }

            // '#' opens a comment wherever it appears, so "#include" or "#fff" is coloured as a
            // comment. The token runs up to the newline but does not include it.
            c == '#' || (c == '/' && peek(i) == '/') -> {
                while (i < bufferEnd && buffer[i] != '\n') i++
                UniversalFallbackSyntaxHighlighter.LINE_COMMENT
            }

            c == '/' && peek(i) == '*' -> {
                i++
                while (i < bufferEnd && !(buffer[i] == '*' && peek(i + 1) == '/')) i++
                i = (i + 2).coerceAtMost(bufferEnd)
                UniversalFallbackSyntaxHighlighter.BLOCK_COMMENT
            }

            c == '"' || c == '\'' || c == '`' -> {
                // A string ends at its closing quote or, unclosed, at the end of the line.
                while (i < bufferEnd && buffer[i] != c && buffer[i] != '\n') {
                    // A backslash skips the next character, so \" does not end the string. A
                    // backslash before a newline also carries the string onto the next line.
                    if (buffer[i] == '\\') i++
                    i++
                }
                // The closing quote belongs to the token. An unclosed string stops before the
                // newline, which then lexes as whitespace.
                if (i < bufferEnd && buffer[i] == c) i++
                UniversalFallbackSyntaxHighlighter.STRING
            }

            c.isDigit() -> {
                // Letters, dots and underscores continue a number, so "0x1F", "1_000", "3.14" and
                // even "1..10" are each one token.
                while (i < bufferEnd && (buffer[i].isLetterOrDigit() || buffer[i] == '.' || buffer[i] == '_')) i++
                UniversalFallbackSyntaxHighlighter.NUMBER
            }

            // isLetter also accepts non-ASCII letters, so identifiers in any script lex as words.
            c.isLetter() || c == '_' -> {
                while (i < bufferEnd && (buffer[i].isLetterOrDigit() || buffer[i] == '_')) i++
                val word = buffer.subSequence(tokenStart, i).toString()
                if (word in UniversalFallbackSyntaxHighlighter.KEYWORDS) {
                    UniversalFallbackSyntaxHighlighter.KEYWORD
                } else {
                    UniversalFallbackSyntaxHighlighter.IDENTIFIER
                }
            }

            else -> UniversalFallbackSyntaxHighlighter.OTHER
        }
        // The clamp is needed when a string ends in a trailing backslash, which can push i one
        // past bufferEnd.
        tokenEnd = i.coerceAtMost(bufferEnd)
    }

    /**
     * Returns null past the end, so a lone '/' as the last character becomes OTHER.
     */
    private fun peek(index: Int): Char? = if (index < bufferEnd) buffer[index] else null
}
