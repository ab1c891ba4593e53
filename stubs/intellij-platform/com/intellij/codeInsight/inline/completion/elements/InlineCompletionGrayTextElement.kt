// Stand-in for the IntelliJ Platform (the host, which can't be had here): InlineCompletionGrayTextElement with the members Cod3 calls.
package com.intellij.codeInsight.inline.completion.elements

/** Text shown in grey at the caret until it is inserted or dropped. */
class InlineCompletionGrayTextElement(override val text: String) : InlineCompletionElement
