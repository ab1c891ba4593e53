/*
 * Adapts FuzzyEditMatcher.blockAnchorReplacer into a (find, content) function that returns its
 * sequence unchanged.
 */
package com.github.sollerex.cod3.koog

internal class FuzzyEditMatcherFindMatchStrategy3(
    private val matcher: FuzzyEditMatcher
) : (String, String) -> Sequence<String> {
    override fun invoke(find: String, content: String): Sequence<String> {
        return matcher.blockAnchorReplacer(find, content)
    }
}
