/*
 * Represents one chat as a read-only, empty in-memory file whose name comes from the chat title;
 * selectedModelId is volatile, so a change made on one thread is seen by readers on others, such
 * as the icon provider.
 */
package com.github.sollerex.cod3.toolWindow.chat.editor

import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.testFramework.LightVirtualFile

class ChatEditorVirtualFile(
    val chatId: Int,
    chatTitle: String,
    modelId: String,
) : LightVirtualFile(buildFileName(chatTitle, chatId), PlainTextFileType.INSTANCE, "") {

    @Volatile var selectedModelId: String = modelId

    init {
        // Marked read-only so the empty plain-text content cannot be edited as a document.
        isWritable = false
    }

    companion object {
        private fun buildFileName(chatTitle: String, chatId: Int): String {
            // A blank title becomes "Chat 7" for chatId 7, and characters that file names forbid
            // turn into underscores, so "a/b:c" becomes "a_b_c".
            val safeName = chatTitle.ifBlank { "Chat $chatId" }
                .replace(Regex("[\\\\/:*?\"<>|]"), "_")
                .trim()
                .ifEmpty { "Chat $chatId" }
            return safeName
        }
    }
}
