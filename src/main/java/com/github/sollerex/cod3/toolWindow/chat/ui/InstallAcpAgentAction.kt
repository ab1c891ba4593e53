/*
 * Toolbar action that, when invoked, calls the chat controls toolbar's onInstallAcpAgent handler.
 * It keeps no state of its own and asks for its update work on the background thread.
 */
package com.github.sollerex.cod3.toolWindow.chat.ui

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import javax.swing.Icon

internal class InstallAcpAgentAction(
    private val toolbar: ChatControlsToolbar,
    text: String,
    description: String,
    icon: Icon?,
) : AnAction(text, description, icon) {

    override fun actionPerformed(e: AnActionEvent) {
        toolbar.onInstallAcpAgent()
    }

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}
