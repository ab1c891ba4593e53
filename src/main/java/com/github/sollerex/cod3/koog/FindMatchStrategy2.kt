/*
 * Adapts the matcher's lineTrimmedReplacer to the (find, content) strategy function type.
 */
package com.github.sollerex.cod3.koog

internal class FindMatchStrategy2(private val matcher: FuzzyEditMatcher) : (String, String) -> Sequence<String> {
    override fun invoke(find: String, content: String): Sequence<String> {
        return matcher.lineTrimmedReplacer(find, content)
    }
}
