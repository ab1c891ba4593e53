package com.github.sollerex.cod3.koog

internal fun lineTrimmedSequence(content: String, find: String): Sequence<String> {
    return sequence {
        val originalLines = content.lines()
        // Trailing empty lines are dropped so a final newline in find needs no blank line in
        // content.
        val searchLines = find.lines().dropLastWhile { it.isEmpty() }

        // An empty or all-newline find yields nothing.
        if (searchLines.isEmpty()) return@sequence

        // Slide through original content looking for matches
        for (i in 0..originalLines.size - searchLines.size) {
            var matches = true

            // Check if all lines match after trimming
            for (j in searchLines.indices) {
                val originalTrimmed = originalLines[i + j].trim()
                val searchTrimmed = searchLines[j].trim()

                if (originalTrimmed != searchTrimmed) {
                    matches = false
                    break
                }
            }

            if (matches) {
                // Yield the original, untrimmed lines that matched
                val matchedLines = originalLines.subList(i, i + searchLines.size)
                yield(matchedLines.joinToString("\n"))
            }
        }
    }
}
