/*
 * Yields at most one block of content whose first and last lines match the trimmed first and last
 * lines of the search text. Every opening anchor is paired with its nearest closing anchor, then
 * the candidates' interior lines are scored with FuzzyEditMatcher to choose the block.
 */
package com.github.sollerex.cod3.koog

internal fun blockAnchorReplacer(content: String, find: String): Sequence<String> = sequence {
    val originalLines = content.lines()
    // Trailing empty lines are dropped, so a search text ending in a newline does not get an empty
    // last anchor.
    val searchLines = find.lines().dropLastWhile { it.isEmpty() }

    // Fewer than three lines leaves no interior between the anchors, so nothing is yielded.
    if (searchLines.size < 3) return@sequence

    val firstLineSearch = searchLines.first().trim()
    val lastLineSearch = searchLines.last().trim()

    data class Candidate(val startLine: Int, val endLine: Int)

    // Collect blocks whose first and last lines match the search anchors (at least 3 lines long).
    val candidates = mutableListOf<Candidate>()
    for (i in originalLines.indices) {
        if (originalLines[i].trim() != firstLineSearch) continue
        // Starting at i + 2 guarantees at least one interior line; the break keeps only the
        // nearest closing anchor.
        for (j in i + 2 until originalLines.size) {
            if (originalLines[j].trim() == lastLineSearch) {
                candidates.add(Candidate(i, j))
                break
            }
        }
    }

    if (candidates.isEmpty()) return@sequence

    // A lone candidate is yielded whenever its similarity is at least 0.0, unlike the 0.3 needed
    // among several.
    if (candidates.size == 1) {
        val c = candidates[0]
        val matchedLines: List<String> = originalLines.subList(c.startLine, c.endLine + 1)
        val similarity: Double =
            FuzzyEditMatcher.calculateBlockSimilarity(matchedLines.drop(1).dropLast(1), searchLines.drop(1).dropLast(1))
        if (similarity >= 0.0) {
            yield(matchedLines.joinToString("\n"))
        }
        return@sequence
    }

    // Calculate best match among multiple candidates
    var bestMatch: Candidate? = null
    var maxSimilarity = -1.0

    for (c in candidates) {
        val matchedLines: List<String> = originalLines.subList(c.startLine, c.endLine + 1)
        val similarity: Double =
            FuzzyEditMatcher.calculateBlockSimilarity(matchedLines.drop(1).dropLast(1), searchLines.drop(1).dropLast(1))
        // Strict comparison keeps the earliest candidate when scores tie.
        if (similarity > maxSimilarity) {
            maxSimilarity = similarity
            bestMatch = c
        }
    }

    if (maxSimilarity >= 0.3 && bestMatch != null) {
        val matchedLines: List<String> = originalLines.subList(bestMatch.startLine, bestMatch.endLine + 1)
        yield(matchedLines.joinToString("\n"))
    }
}
