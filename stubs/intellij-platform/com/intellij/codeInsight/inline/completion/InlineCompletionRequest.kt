// Stand-in for the IntelliJ Platform (the host, which can't be had here): InlineCompletionRequest with the members Cod3 calls.
package com.intellij.codeInsight.inline.completion

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor

/** Where a suggestion is asked for: [endOffset] is the caret, where the suggestion is shown. */
class InlineCompletionRequest(
    val event: InlineCompletionEvent,
    val editor: Editor,
    val document: Document,
    val startOffset: Int,
    val endOffset: Int,
)
