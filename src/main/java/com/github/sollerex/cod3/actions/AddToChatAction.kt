/*
 * Editor action that shows the selected text in an information dialog. update hides and disables
 * it unless the editor has a selection, and actionPerformed reads that selection and shows it
 * under a bundle title.
 */
package com.github.sollerex.cod3.actions

import com.github.sollerex.cod3.MyBundle
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.ui.Messages

class AddToChatAction : AnAction(
    MyBundle.message("action.addToChat.text"),
    MyBundle.message("action.addToChat.description"),
    null
) {
    override fun displayTextInToolbar() = true

    override fun update(e: AnActionEvent) {
        // A missing editor or selection model counts as no selection, so outside an editor the
        // action is hidden, not just greyed out.
        val hasSelection = e.getData(CommonDataKeys.EDITOR)?.selectionModel?.hasSelection() ?: false
        e.presentation.isEnabledAndVisible = hasSelection
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project
        val editor = e.getRequiredData(CommonDataKeys.EDITOR)
        // If the selection is gone by the time the action runs, a bundle message is shown instead
        // of null text.
        val selected = editor.selectionModel.selectedText ?: MyBundle.message("action.addToChat.noSelection")

        Messages.showInfoMessage(project, selected, MyBundle.message("action.addToChat.dialog.title"))
    }

    override fun getActionUpdateThread(): ActionUpdateThread {
        // update then runs on the event dispatch thread, where it reads the editor's selection
        // model.
        return ActionUpdateThread.EDT
    }
}
