/*
 * Editor action that opens an inline block above the selected text. It is shown only while the
 * editor has a selection, and when run it passes the editor and project to
 * InsertBlockInlayAboveSelection and calls show.
 */
package com.github.sollerex.cod3.actions

import com.github.sollerex.cod3.MyBundle
import com.github.sollerex.cod3.ui.InsertBlockInlayAboveSelection
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys

class EditAction : AnAction(
    MyBundle.message("action.edit.text"),
    MyBundle.message("action.edit.description"),
    null
) {
    override fun displayTextInToolbar() = true

    override fun update(e: AnActionEvent) {
        val hasSelection = e.getData(CommonDataKeys.EDITOR)?.selectionModel?.hasSelection() ?: false
        e.presentation.isEnabledAndVisible = hasSelection
    }

    override fun actionPerformed(e: AnActionEvent) {
        // Without an editor or a project the action quietly does nothing, since the inlay needs
        // both.
        val editor = e.getData(CommonDataKeys.EDITOR) ?: return
        val project = e.project ?: return
        InsertBlockInlayAboveSelection(editor, project).show()
    }

    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.EDT
    }
}
