// Stand-in for the IntelliJ Platform (the host, which can't be had here): InlineCompletionProvider, the inline completion extension Cod3 implements.
package com.intellij.codeInsight.inline.completion

/**
 * Gives the grey text shown at the caret (plugin.xml `inline.completion.provider`). After typing
 * pauses, the editor asks every provider that isEnabled for the event, in turn, for a suggestion;
 * the first one with text is shown. Tab inserts it, Esc or further typing drops it.
 */
interface InlineCompletionProvider {
    val id: InlineCompletionProviderID

    fun isEnabled(event: InlineCompletionEvent): Boolean

    /** Called off the EDT; the suggestion's elements are collected there as well. */
    suspend fun getSuggestion(request: InlineCompletionRequest): InlineCompletionSuggestion
}
