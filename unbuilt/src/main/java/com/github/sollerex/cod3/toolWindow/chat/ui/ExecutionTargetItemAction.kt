/*
 * One entry in the execution-target popup: choosing it tells the toolbar the new target and writes
 * that target's display name and icon onto the shared combo presentation, so the button shows the
 * choice straight away.
 */
package com.github.sollerex.cod3.toolWindow.chat.ui

import com.github.sollerex.cod3.toolWindow.chat.model.ExecutionTarget
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import javax.swing.Icon

class ExecutionTargetItemAction(
    private val toolbar: ChatControlsToolbar,
    private val target: ExecutionTarget,
    private val comboPresentation: Presentation,
    text: String,
    icon: Icon
) : AnAction(text, null, icon) {

    override fun actionPerformed(e: AnActionEvent) {
        toolbar.onExecutionTargetSelected(target)
        comboPresentation.text = target.displayName
        comboPresentation.icon = target.icon
    }

    /**
     * Each update sets the icon from target.icon, replacing whatever icon was passed to the
     * constructor.
     */
    override fun update(e: AnActionEvent) {
        e.presentation.icon = target.icon
    }

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}
