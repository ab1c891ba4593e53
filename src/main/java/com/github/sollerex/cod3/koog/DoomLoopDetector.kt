package com.github.sollerex.cod3.koog

/**
 * Tracks recent tool calls and detects when the same tool with identical or too-similar
 * arguments is called [threshold] or more times in a row — a pattern that indicates the model is
 * in a loop.
 *
 * Similarity is measured with the Levenshtein distance from [FuzzyEditMatcher].
 * If the normalised similarity between two arg-fingerprints is at least
 * [similarityThreshold] they are treated as equivalent.
 */
class DoomLoopDetector @JvmOverloads constructor(
    private val threshold: Int = DEFAULT_THRESHOLD,
    private val similarityThreshold: Double = DEFAULT_SIMILARITY_THRESHOLD,
    ignoredTools: Set<String> = DEFAULT_IGNORED_TOOLS,
) {
    private val recentCalls = ArrayDeque<ToolCall>()
    
    /** Store for case-insensitive matching */
    private val ignoredTools = ignoredTools.map { it.lowercase() }.toSet()

    private data class ToolCall(
        val toolName: String,
        val argsHash: Int,
        /** Raw fingerprint string kept alongside the hash for fuzzy comparison. */
        val argsFingerprint: String,
    )

    /**
     * Record a tool call and check for a doom loop.
     *
     * A doom loop is flagged when the same tool is called [threshold] times in a
     * row with arguments that are *similar* (normalised Levenshtein similarity
     * ≥ [similarityThreshold]). This catches cases where the model makes tiny
     * variations (e.g. changing a file path suffix or a search query character)
     * on every call.
     *
     * For very short arguments (< [MIN_SIMILARITY_LENGTH] chars) only exact
     * equality is used to avoid false positives on e.g. `{"path":"a.kt"}` vs
     * `{"path":"b.kt"}` differing by a single character.
     */
    fun recordAndCheck(toolName: String, args: Map<String, Any?>): DoomLoopResult {
        // Skip doom loop detection for ignored tools (e.g., "thinking" steps)
        if (ignoredTools.contains(toolName.lowercase())) {
            // Ignored calls are never recorded, so they do not break up a run of repeated calls to
            // another tool.
            return DoomLoopResult.NotDetected
        }

        val fingerprint = computeFingerprint(args)
        val call = ToolCall(toolName, fingerprint.hashCode(), fingerprint)
        recentCalls += call

        // The window keeps only the newest threshold calls, oldest first.
        while (recentCalls.size > threshold) recentCalls.removeFirst()

        if (recentCalls.size < threshold) return DoomLoopResult.NotDetected

        // This is data-class equality on tool name, hash and fingerprint, so tool names must match
        // exactly, with no case folding.
        val allIdentical = recentCalls.all { it == call }
        if (allIdentical) {
            return DoomLoopResult.Detected(
                toolName = toolName,
                repeatCount = threshold,
                message = "Tool '$toolName' was called $threshold times with identical arguments. " +
                    "The agent may be stuck in a loop.",
            )
        }

        // Near-duplicate check
        val allSimilar = recentCalls
            .filter { it.toolName == toolName }
            .takeLast(threshold)
            .all { argsAreSimilar(it.argsFingerprint, fingerprint) }

        // The count check is needed because all() is true on a short list: with only the current
        // call matching the tool, allSimilar would hold. Since the window holds exactly threshold
        // calls, it also means every call in the window is this tool.
        if (allSimilar && recentCalls.count { it.toolName == toolName } >= threshold) {
            return DoomLoopResult.Detected(
                toolName = toolName,
                repeatCount = threshold,
                message = "Tool '$toolName' was called $threshold times with near-identical arguments. " +
                    "The agent may be stuck in a loop with minor variations.",
            )
        }

        return DoomLoopResult.NotDetected
    }

    fun reset() {
        recentCalls.clear()
    }

    /** Clears call history for a specific tool. */
    fun clearForTool(toolName: String) {
        // Matching is case-sensitive here, unlike the ignored-tools check.
        recentCalls.removeAll { it.toolName == toolName }
    }

    /**
     * Returns true if two argument fingerprints are similar enough to be treated
     * as the same call (regardless of hash equality).
     *
     * Uses normalised Levenshtein distance from [FuzzyEditMatcher].  Short strings
     * (< [MIN_SIMILARITY_LENGTH]) fall back to exact equality.
     */
    internal fun argsAreSimilar(a: String, b: String): Boolean {
        if (a == b) return true
        val maxLen = maxOf(a.length, b.length)
        // For very short fingerprints use exact equality only
        if (maxLen < MIN_SIMILARITY_LENGTH) return false
        // Only the first 500 chars of each fingerprint are compared.
        val cappedA = a.take(500)
        val cappedB = b.take(500)
        val dist = FuzzyEditMatcher.levenshteinDistance(cappedA, cappedB)
        // maxLen >= 30 here, so the divisor is never zero. Example: 40-char fingerprints 4 edits
        // apart give 1 - 4/40 = 0.9, which is similar at 0.85.
        val similarity = 1.0 - dist.toDouble() / maxOf(cappedA.length, cappedB.length)
        return similarity >= similarityThreshold
    }

    /**
     * Keys are sorted so map iteration order cannot change the fingerprint: {b=1, a=2} becomes
     * "a=2|b=1". List element order is kept.
     */
    private fun computeFingerprint(args: Map<String, Any?>): String =
        args.entries.sortedBy { it.key }.joinToString("|") { (k, v) -> "$k=${valueToString(v)}" }

    private fun valueToString(value: Any?): String = when (value) {
        null -> "null"
        is Map<*, *> -> value.entries
            .sortedBy { it.key?.toString() }
            .joinToString(",") { (k, v) -> "$k=${valueToString(v)}" }
        is List<*> -> value.joinToString(",") { valueToString(it) }
        else -> value.toString()
    }

    companion object {
        const val DEFAULT_THRESHOLD = 3
        const val DEFAULT_SIMILARITY_THRESHOLD = 0.85

        /** Arguments shorter than this many chars only match via exact equality. */
        const val MIN_SIMILARITY_LENGTH = 30

        /** Tools that are excluded from doom loop detection by default. */
        val DEFAULT_IGNORED_TOOLS = setOf("repo_map", "thinking")
    }
}
