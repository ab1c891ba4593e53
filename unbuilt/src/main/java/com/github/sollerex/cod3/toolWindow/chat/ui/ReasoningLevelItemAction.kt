/*
 * Popup row for one reasoning level. Choosing it passes the level's iteration count to the
 * toolbar, then writes the level's label into the combo presentation, the button's own
 * presentation and toolbar.reasoningButtonText.
 */
package com.github.sollerex.cod3.toolWindow.chat.ui

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.ComboBoxAction
import javax.swing.JComponent

internal class ReasoningLevelItemAction(
    private val toolbar: ChatControlsToolbar,
    private val level: ChatControlsToolbar.ReasoningLevel,
    private val comboPresentation: Presentation,
    private val button: JComponent,
    text: String,
) : AnAction(text) {

    override fun actionPerformed(e: AnActionEvent) {
        toolbar.onReasoningIterationsSelected(level.iterations)
        comboPresentation.text = level.label
        (button as? ComboBoxAction.ComboBoxButton)?.presentation?.text = level.label
        toolbar.reasoningButtonText = level.label
        // Runs after the new label is stored, so the width adjustment sees the updated text.
        toolbar.adjustForCurrentWidth()
    }

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}
