/*
 * Action that records a settings-opened metric and then opens the IDE settings dialog for this
 * project. The dialog opens at the page registered under the cod3.settings id.
 */
package com.github.sollerex.cod3.toolWindow

import com.github.sollerex.cod3.services.metrics.Metric
import com.github.sollerex.cod3.services.metrics.MetricService
import com.intellij.ide.actions.ShowSettingsUtilImpl
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project

import javax.swing.Icon

class SettingsAction(
    private val project: Project,
    text: String, description: String, icon: Icon) : AnAction(text, description, icon) {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT


    override fun actionPerformed(e: AnActionEvent) {
        MetricService.getInstance().collect(Metric.MetricID.CHAT_SETTINGS_OPENED)
        // The empty filter string opens the page with no search text prefilled.
        ShowSettingsUtilImpl.showSettingsDialog(project, "cod3.settings", "")
    }
}
