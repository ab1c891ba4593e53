/*
 * Returns the first content block whose trimmed first and last lines equal those of the search
 * text, has the same line count, and whose interior lines mostly agree. It stops at the first such
 * block, so the sequence holds at most one item.
 */
package com.github.sollerex.cod3.koog

internal fun contextAwareReplacer(find: String, content: String): Sequence<String> = sequence {
    val findLines = find.lines().dropLastWhile { it.isEmpty() }
    // Without at least three lines there is no interior to compare.
    if (findLines.size < 3) return@sequence

    val firstLine = findLines.first().trim()
    val lastLine = findLines.last().trim()
    val contentLines: List<String> = content.lines()

    for (i in contentLines.indices) {
        if (contentLines[i].trim() != firstLine) continue
        for (j in i + 2 until contentLines.size) {
            if (contentLines[j].trim() == lastLine) {
                val blockLines = contentLines.subList(i, j + 1)
                // Equal sizes keep index k aligned between the block and the search lines.
                if (blockLines.size == findLines.size) {
                    var matchingLines = 0
                    var totalNonEmptyLines = 0

                    for (k in 1 until blockLines.size - 1) {
                        val blockLine = blockLines[k].trim()
                        val findLine = findLines[k].trim()
                        // Lines blank on both sides are not counted.
                        if (blockLine.isNotEmpty() || findLine.isNotEmpty()) {
                            totalNonEmptyLines++
                            if (blockLine == findLine) matchingLines++
                        }
                    }

                    val isMatch =
                        if (totalNonEmptyLines == 0) true else (matchingLines.toDouble() / totalNonEmptyLines) >= 0.5
                    if (isMatch) {
                        yield(blockLines.joinToString("\n"))
                        return@sequence
                    }
                }
                // Only the nearest closing anchor is considered for each opening anchor.
                break
            }
        }
    }
}
