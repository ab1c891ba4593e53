/*
 * Combo box action for the reasoning level, drawn by ReasoningDropdownButton. On each update it
 * turns the toolbar's current iteration count into a label through reasoningLabelForIterations. It
 * stores that label both on the presentation and in toolbar.reasoningButtonText. The popup starts
 * with a titled separator, followed by one ReasoningLevelItemAction per ReasoningLevel entry.
 */
package com.github.sollerex.cod3.toolWindow.chat.ui

import com.github.sollerex.cod3.MyBundle
import com.github.sollerex.cod3.ui.components.combo.HighlightedComboBoxAction
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.ComboBoxAction
import com.intellij.util.ui.UIUtil
import javax.swing.JComponent

internal class ReasoningDropdownAction(private val toolbar: ChatControlsToolbar) : HighlightedComboBoxAction() {

    override fun update(e: AnActionEvent) {
        val label = toolbar.reasoningLabelForIterations(toolbar.reasoningIterationsProvider())
        e.presentation.text = label
        toolbar.reasoningButtonText = label
    }

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun createPopupActionGroup(button: JComponent): DefaultActionGroup {
        val comboPresentation = (button as? ComboBoxAction.ComboBoxButton)?.presentation ?: templatePresentation
        return DefaultActionGroup().apply {
            addSeparator(MyBundle.message("chat.controls.reasoning.separator"))
            // Items are keyed by their label. This is the same string ReasoningDropdownButton
            // derives from the current iterations when it marks the selected row, so the two must
            // match exactly for a row to show as selected.
            ChatControlsToolbar.ReasoningLevel.entries.forEach { level ->
                ReasoningLevelItemAction(
                    toolbar,
                    level,
                    comboPresentation,
                    button,
                    level.label
                ).also { action ->
                    setItemKey(action, level.label)
                    add(action)
                }
            }
        }
    }

    override fun createCustomComponent(presentation: Presentation, place: String): JComponent {
        val button = ReasoningDropdownButton(
            action = this,
            presentation = presentation,
            comboAction = this,
            toolbar = toolbar
        )
        button.foreground = UIUtil.getLabelForeground()
        button.toolTipText = MyBundle.message("chat.controls.reasoning.tooltip")
        // Stored on the toolbar so it can reach the live button after creation.
        toolbar.reasoningButtonComponent = button
        return button
    }
}
