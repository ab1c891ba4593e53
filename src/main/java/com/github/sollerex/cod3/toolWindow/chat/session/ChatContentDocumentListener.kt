/*
 * Recomputes the context budget on every edit of the chat input: each document change reads the
 * editor's full current text and passes it to the controller's updateBudgetIndicator.
 */
package com.github.sollerex.cod3.toolWindow.chat.session

import com.github.sollerex.cod3.ui.components.editor.ResizableEditorField
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener

internal class ChatContentDocumentListener(
    private val controller: ChatController,
    private val editorTextField: ResizableEditorField,
) : DocumentListener {
    override fun documentChanged(event: DocumentEvent) {
        val rawText = editorTextField.text
        controller.updateBudgetIndicator(rawText)
    }
}
