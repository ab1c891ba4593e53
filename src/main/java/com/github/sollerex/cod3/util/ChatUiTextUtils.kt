/*
 * Turns chat messages into HTML fragments and parses or formats file references with positions for
 * the chat UI. The helpers are stateless, and the regexes are compiled once as private fields.
 */
package com.github.sollerex.cod3.util

import com.github.sollerex.cod3.markdown.MessageBlock
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.text.StringUtil

object ChatUiTextUtils {
    fun toHtmlBlocks(blocks: List<MessageBlock>): String {
        val builder = StringBuilder()
        for (block in blocks) {
            when (block) {
                is MessageBlock.Text -> builder.append(block.htmlBody)
                is MessageBlock.Code -> {
                    builder.append("<pre><code>")
                    // Only code blocks are escaped here, while text blocks append their htmlBody
                    // unchanged.
                    builder.append(StringUtil.escapeXmlEntities(block.code))
                    builder.append("</code></pre>")
                }
            }
        }
        return builder.toString()
    }

    fun renderLegacyMarkdownHtml(text: String): String {
        if (text.isBlank()) return ""
        // Escaping happens before styling so text from the input cannot add tags, and asterisks
        // survive escaping. Bold is replaced first, so "**a**" becomes strong before the italic
        // pattern runs, and its lookarounds skip stray double asterisks.
        val escaped = StringUtil.escapeXmlEntities(text.trim())
        val boldStyled = escaped.replace(Regex("\\*\\*([^*\\n][^*\\n]*?)\\*\\*"), "<strong>$1</strong>")
        val italicStyled = boldStyled.replace(Regex("(?<!\\*)\\*([^*\\n]+)\\*(?!\\*)"), "<em>$1</em>")
        return italicStyled.replace("\n", "<br>")
    }

    // Replaces line-wrap arrow symbols (literal or as \uXXXX escapes) with a single space.
    fun normalizeWrapSymbols(text: String): String {
        if (text.isEmpty()) return text
        // Spaces or tabs around a symbol collapse with it, so "foo ↩ bar" becomes "foo bar".
        val withoutEscaped = escapedWrapSymbolRegex.replace(text, " ")
        return wrapSymbolRegex.replace(withoutEscaped, " ")
    }

    // Parses "path[:line[:col]]"; line and column are converted from 1-based to 0-based.
    fun parsePathWithPosition(ref: String): Triple<String, Int, Int>? {
        val result = pathWithPosition.find(ref.trim()) ?: return null
        val path = result.groupValues[1].takeIf { it.isNotBlank() } ?: return null
        // A missing or non-numeric group gives 0, so "Main.kt:12:5" yields ("Main.kt", 11, 4).
        val line = result.groupValues.getOrNull(2)?.toIntOrNull()?.let { it - 1 } ?: 0
        val col = result.groupValues.getOrNull(3)?.toIntOrNull()?.let { it - 1 } ?: 0
        return Triple(path, line, col)
    }

    fun formatSelectionTitle(fileName: String, document: Document, startOffset: Int, endOffset: Int): String {
        // A selection covering the whole document is titled with the file name alone.
        if (startOffset == 0 && endOffset >= document.textLength) {
            return fileName
        }
        // The end offset is exclusive, so it steps back one character, and a selection ending just
        // after a newline does not count the following line.
        val endForLine = if (endOffset > startOffset) endOffset - 1 else startOffset
        val startLine = document.getLineNumber(startOffset) + 1
        val endLine = document.getLineNumber(endForLine) + 1
        return if (startLine == endLine) {
            "$fileName $startLine"
        } else {
            "$fileName $startLine-$endLine"
        }
    }

    private val pathWithPosition = Regex("^(.*?)(?::(\\d+))?(?::(\\d+))?$")

    private val wrapSymbolRegex = Regex("[ \\t]*[↩↪↲↳↵⏎␊␍]+[ \\t]*")

    private val escapedWrapSymbolRegex = Regex(
        "[ \\t]*\\\\u(?:21A9|21AA|21B2|21B3|21B5|23CE|240A|240D)[ \\t]*",
        RegexOption.IGNORE_CASE
    )
}
