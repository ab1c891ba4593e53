/*
 * Icon action that builds a fresh popup on each press, with an open-chat item and a copy-name item
 * for one session. It shows the popup just under the more button.
 */
package com.github.sollerex.cod3.toolWindow

import com.github.sollerex.cod3.MyBundle
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup

import javax.swing.JComponent

class SessionMoreAction(
    // Resolved lazily: the button is created after this action.
    private val moreButton: () -> JComponent,
    private val factory: Cod3ToolWindowFactory,
    private val chatId: Int,
    private val title: String,
    text: String,
    icon: javax.swing.Icon,
) : AnAction("", text, icon) {
    override fun actionPerformed(e: AnActionEvent) {
        val group = DefaultActionGroup()
        group.add(OpenChatAction(factory, chatId, MyBundle.message("toolWindow.sessions.menu.open")))
        group.add(CopyTitleAction(title, MyBundle.message("toolWindow.sessions.menu.copyName")))
        val menu = ActionManager.getInstance().createActionPopupMenu("SessionRowMenu", group)
        // The menu is anchored at the button's left edge, one button height down, so it opens
        // directly below the button.
        menu.component.show(moreButton(), 0, moreButton().height)
    }

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}
