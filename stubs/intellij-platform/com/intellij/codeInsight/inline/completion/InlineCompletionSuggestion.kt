// Stand-in for the IntelliJ Platform (the host, which can't be had here): InlineCompletionSuggestion with the members Cod3 calls.
package com.intellij.codeInsight.inline.completion

import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow

/** A suggestion: the elements whose text, joined, is shown at the caret. */
interface InlineCompletionSuggestion {
    val suggestionFlow: Flow<InlineCompletionElement>

    class Default(override val suggestionFlow: Flow<InlineCompletionElement>) : InlineCompletionSuggestion

    companion object {
        /** The elements that [block] emits (it runs when the editor collects them). */
        fun withFlow(block: suspend FlowCollector<InlineCompletionElement>.() -> Unit): InlineCompletionSuggestion =
            Default(flow(block))

        /** Nothing to show. */
        fun empty(): InlineCompletionSuggestion = Default(emptyFlow())
    }
}
