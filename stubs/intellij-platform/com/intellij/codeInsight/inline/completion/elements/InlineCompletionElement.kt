// Stand-in for the IntelliJ Platform (the host, which can't be had here): InlineCompletionElement with the members Cod3 calls.
package com.intellij.codeInsight.inline.completion.elements

/** A piece of an inline suggestion; [text] is what Tab inserts. */
interface InlineCompletionElement {
    val text: String
}
