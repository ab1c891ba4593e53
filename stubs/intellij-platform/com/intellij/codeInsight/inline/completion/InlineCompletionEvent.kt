// Stand-in for the IntelliJ Platform (the host, which can't be had here): InlineCompletionEvent with the members Cod3 calls.
package com.intellij.codeInsight.inline.completion

import com.intellij.openapi.editor.Editor

/** What made the editor ask for an inline completion. */
interface InlineCompletionEvent {
    /** Typing in [editor] paused. */
    class DocumentChange(val editor: Editor) : InlineCompletionEvent
}
