/*
 * One entry in the chat agent popup. Choosing it first reports the option's key to the toolbar,
 * then rewrites the shared combo presentation so the closed button shows the option's name and its
 * button icon.
 */
package com.github.sollerex.cod3.toolWindow.chat.ui

import com.github.sollerex.cod3.toolWindow.chat.model.ChatAgentOption
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import javax.swing.Icon

internal class ChatAgentItemAction(
    private val toolbar: ChatControlsToolbar,
    private val option: ChatAgentOption,
    private val comboPresentation: Presentation,
    text: String,
    icon: Icon?,
) : AnAction(text, null, icon) {

    override fun actionPerformed(e: AnActionEvent) {
        toolbar.onChatAgentSelected(option.key)
        comboPresentation.text = option.displayName
        comboPresentation.icon = toolbar.buttonIconForChatAgent(option)
    }

    override fun update(e: AnActionEvent) {
        // The popup row uses the toolbar's popup icon, which can differ from the button icon
        // applied on selection.
        e.presentation.icon = toolbar.popupIconForChatAgent(option)
    }

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}
