/*
 * Lazily yields each run of content lines, with as many lines as find, that equals find once both
 * have their common indentation removed. Blank lines are left as they are, so they must match
 * exactly.
 */
package com.github.sollerex.cod3.koog

internal fun indentationFlexibleSequence(find: String, content: String): Sequence<String> {
    return sequence {
        // Strips the smallest leading whitespace of the non-blank lines from every non-blank line
        fun removeIndentation(text: String): String {
            val lines = text.lines()
            val nonEmptyLines = lines.filter { it.trim().isNotEmpty() }
            if (nonEmptyLines.isEmpty()) return text

            // Counts whitespace characters, so a tab and a space each count as one.
            val minIndent = nonEmptyLines.minOf { line ->
                line.takeWhile { it.isWhitespace() }.length
            }

            return lines.joinToString("\n") { line ->
                if (line.trim().isEmpty()) line else line.drop(minIndent)
            }
        }

        val normalizedFind = removeIndentation(find)
        val contentLines = content.lines()
        val findLines = find.lines()

        // If find has more lines than content, this range is empty and nothing is yielded.
        for (i in 0..contentLines.size - findLines.size) {
            val block = contentLines.subList(i, i + findLines.size).joinToString("\n")
            // For example, "\ta\n\t  b" and "  a\n    b" both become "a\n  b".
            if (removeIndentation(block) == normalizedFind) {
                yield(block)
            }
        }
    }
}
