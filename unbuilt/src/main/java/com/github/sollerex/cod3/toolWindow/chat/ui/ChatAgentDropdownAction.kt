/*
 * A combo-box toolbar action for choosing the chat agent, which keeps all its state in the
 * ChatControlsToolbar it is given. update shows the selected provider's name and icon and copies
 * the name into the toolbar. The popup lists one item per agent option, then a separator, an
 * install entry and a settings entry that calls toolbar.onOpenAcpSettings. The custom component is
 * a ChatAgentComboBoxButton, which registers itself with the toolbar.
 */
package com.github.sollerex.cod3.toolWindow.chat.ui

import com.github.sollerex.cod3.MyBundle
import com.github.sollerex.cod3.ui.components.combo.HighlightedComboBoxAction
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.ComboBoxAction
import com.intellij.util.ui.UIUtil
import javax.swing.JComponent

internal class ChatAgentDropdownAction(
    private val toolbar: ChatControlsToolbar
) : HighlightedComboBoxAction() {

    /**
     * Besides setting the presentation, update writes the display name to
     * toolbar.selectedChatAgentButtonText. Because updates run on the background thread, this
     * write happens off the event dispatch thread.
     */
    override fun update(e: AnActionEvent) {
        val selected = toolbar.selectedChatAgentProvider()
        e.presentation.text = selected.displayName
        e.presentation.icon = toolbar.buttonIconForChatAgent(selected)
        toolbar.selectedChatAgentButtonText = selected.displayName
    }

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun createPopupActionGroup(button: JComponent): DefaultActionGroup {
        // The clicked button's presentation is used when it is a ComboBoxButton; otherwise the
        // template presentation is used. Each item receives it.
        val comboPresentation = (button as? ComboBoxAction.ComboBoxButton)?.presentation ?: templatePresentation
        return DefaultActionGroup().apply {
            // Items appear in the order chatAgentOptionsProvider returns them, each tagged with
            // its option key.
            toolbar.chatAgentOptionsProvider().forEach { option ->
                add(
                    ChatAgentItemAction(
                        toolbar = toolbar,
                        option = option,
                        comboPresentation = comboPresentation,
                        text = option.displayName,
                        icon = toolbar.popupIconForChatAgent(option)
                    ).apply {
                        setItemKey(option.key)
                    }
                )
            }
            // The separator divides the agent choices from the two fixed entries below it.
            addSeparator()
            add(
                InstallChatAgentAction(
                    toolbar = toolbar,
                    displayTextValue = MyBundle.message("chat.controls.agentSelector.install.text"),
                    descriptionValue = MyBundle.message("chat.controls.agentSelector.install.description"),
                    iconValue = AllIcons.General.Add
                )
            )
            // The settings entry is an anonymous action whose only work is to delegate to the
            // toolbar.
            add(
                object : AnAction(
                    MyBundle.message("chat.controls.agentSelector.manage.text"),
                    MyBundle.message("chat.controls.agentSelector.manage.description"),
                    AllIcons.General.Settings
                ) {
                    override fun actionPerformed(e: AnActionEvent) {
                        toolbar.onOpenAcpSettings()
                    }

                    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
                }
            )
        }
    }

    /**
     * Each created button is stored on the toolbar, so the toolbar holds the most recently created
     * one.
     */
    override fun createCustomComponent(presentation: Presentation, place: String): JComponent =
        ChatAgentComboBoxButton(this, presentation, toolbar).apply {
            foreground = UIUtil.getLabelForeground()
            toolbar.selectedChatAgentButtonComponent = this
        }
}
