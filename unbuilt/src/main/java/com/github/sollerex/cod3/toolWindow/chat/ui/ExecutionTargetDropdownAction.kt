/*
 * Combo box action for choosing an execution target, drawn by a custom
 * ExecutionTargetDropdownButton. Each update reads the toolbar's current target provider, copies
 * its name and icon onto the presentation, and copies its name into toolbar.executionButtonText.
 * The popup lists one item per ExecutionTarget entry, keyed by the enum name. Each item writes
 * into the same presentation that the button displays. createCustomComponent registers the button
 * on the toolbar.
 */
package com.github.sollerex.cod3.toolWindow.chat.ui

import com.github.sollerex.cod3.toolWindow.chat.model.ExecutionTarget
import com.github.sollerex.cod3.ui.components.combo.HighlightedComboBoxAction
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.ComboBoxAction
import com.intellij.util.ui.UIUtil
import javax.swing.JComponent

internal class ExecutionTargetDropdownAction(private val toolbar: ChatControlsToolbar) : HighlightedComboBoxAction() {

    override fun update(e: AnActionEvent) {
        e.presentation.text = toolbar.executionTargetProvider().displayName
        e.presentation.icon = toolbar.executionTargetProvider().icon
        toolbar.executionButtonText = toolbar.executionTargetProvider().displayName
    }

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun createPopupActionGroup(button: JComponent): DefaultActionGroup {
        // Using the clicked button's own presentation means a selection changes what that button
        // shows. The template presentation is the fallback when the component is not a
        // ComboBoxButton.
        val comboPresentation = (button as? ComboBoxAction.ComboBoxButton)?.presentation ?: templatePresentation
        return DefaultActionGroup().apply {
            ExecutionTarget.entries.forEach { target ->
                ExecutionTargetItemAction(toolbar, target, comboPresentation, target.displayName, target.icon).also { action ->
                    setItemKey(action, target.name)
                    add(action)
                }
            }
        }
    }

    override fun createCustomComponent(presentation: Presentation, place: String): JComponent {
        val button = ExecutionTargetDropdownButton(
            action = this,
            presentation = presentation,
            comboAction = this,
            toolbar = toolbar
        )
        button.foreground = UIUtil.getLabelForeground()
        toolbar.executionButtonComponent = button
        return button
    }
}
