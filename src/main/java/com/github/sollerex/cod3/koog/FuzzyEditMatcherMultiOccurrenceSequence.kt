/*
 * Lazily yields find once for each non-overlapping occurrence, so "aaa" searched for "aa" yields
 * once.
 */
package com.github.sollerex.cod3.koog

internal fun multiOccurrenceSequence(content: String, find: String): Sequence<String> {
    return sequence {
        var startIndex = 0
        while (true) {
            val index = content.indexOf(find, startIndex)
            if (index == -1) break
            yield(find)
            startIndex = index + find.length
        }
    }
}
