/*
 * Adds the text around the caret in the selected editor to a caller's attachment list. It uses up
 * to 400 characters on each side, clamped to the document bounds. Nothing is added when there is
 * no text editor, no backing file or only whitespace nearby. It also skips adding when an
 * attachment with the same path and exact offsets already exists. The stored offsets are the
 * untrimmed window, while the content is trimmed.
 */
package com.github.sollerex.cod3.toolWindow.chat.util

import com.github.sollerex.cod3.toolWindow.chat.model.ChatAttachment
import com.github.sollerex.cod3.util.ChatUiTextUtils
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project

fun addCaretContextAttachmentIfAny(
    project: Project,
    attachments: MutableList<ChatAttachment>,
    logDebug: (String) -> Unit
) {
    val editor = FileEditorManager.getInstance(project).selectedTextEditor ?: return
    val file = FileDocumentManager.getInstance().getFile(editor.document) ?: return
    val doc = editor.document
    val caretOffset = editor.caretModel.offset
    // For example, a caret at 100 in a 300-character document gives the range 0 to 300.
    val startOffset = (caretOffset - 400).coerceAtLeast(0)
    val endOffset = (caretOffset + 400).coerceAtMost(doc.textLength)
    val text = doc.charsSequence.subSequence(startOffset, endOffset).toString().trim()
    if (text.isBlank()) return

    val title = ChatUiTextUtils.formatSelectionTitle(file.name, doc, startOffset, endOffset)
    val icon = FileTypeManager.getInstance().getFileTypeByFile(file).icon

    // Only an exact range match counts as a duplicate, so moving the caret by one character adds a
    // new overlapping snippet.
    val duplicate = attachments.any {
        it.navigationPath == file.path &&
                it.startOffset == startOffset &&
                it.endOffset == endOffset
    }
    if (duplicate) return

    logDebug("auto-context snippet added path=${file.path} range=$startOffset-$endOffset")
    attachments.add(
        ChatAttachment(
            title = title,
            content = text,
            icon = icon,
            navigationPath = file.path,
            startOffset = startOffset,
            endOffset = endOffset
        )
    )
}
