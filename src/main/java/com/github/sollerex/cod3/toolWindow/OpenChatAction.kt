/*
 * Menu action that, when invoked, has the factory open the chat tab for the chat id fixed at
 * construction.
 */
package com.github.sollerex.cod3.toolWindow

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

class OpenChatAction(
    private val factory: Cod3ToolWindowFactory,
    private val chatId: Int,
    text: String,
) : AnAction(text) {
    override fun actionPerformed(e: AnActionEvent) {
        factory.openChatTab(chatId)
    }
}
