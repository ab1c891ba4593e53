/*
 * Builds the chat toolbar's agent-mode combo: its label, its popup items and a custom rounded
 * button. update, createPopupActionGroup and showPopup each ask the toolbar for override options
 * first. When that list is non-empty they work with override options keyed by id; otherwise they
 * use the AgentMode entries keyed by enum name, so the keys given to items match the key the popup
 * compares against. Picking an item reports the choice to the toolbar and writes the name and icon
 * onto the combo's presentation at once. The created button is stored on the toolbar, and update
 * keeps toolbar.agentButtonText equal to the shown text.
 */
package com.github.sollerex.cod3.toolWindow.chat.ui

import com.github.sollerex.cod3.toolWindow.chat.model.AgentMode
import com.github.sollerex.cod3.ui.components.combo.HighlightedComboBoxAction
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.ComboBoxAction
import com.intellij.ui.JBColor
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent

class AgentModeDropdownAction(
    private val toolbar: ChatControlsToolbar
) : HighlightedComboBoxAction() {
    /**
     * Refreshes the combo label from the resolved selection; an override option with a null icon
     * falls back to the icon of the provider's current mode.
     */
    override fun update(e: AnActionEvent) {
        val overrideOptions = toolbar.currentAgentModeOverrideOptions()
        if (overrideOptions.isNotEmpty()) {
            val selected = toolbar.resolveAgentModeOverrideSelection(overrideOptions)
            e.presentation.text = selected.displayName
            e.presentation.icon = selected.icon ?: toolbar.agentModeProvider().icon
            toolbar.agentButtonText = selected.displayName
        } else {
            e.presentation.text = toolbar.agentModeProvider().displayName
            e.presentation.icon = toolbar.agentModeProvider().icon
            toolbar.agentButtonText = toolbar.agentModeProvider().displayName
        }
    }

    /**
     * update is invoked on a background thread, so the toolbar queries it makes run off the event
     * dispatch thread.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun createPopupActionGroup(button: JComponent?): DefaultActionGroup {
        // Writing to the clicked button's own presentation changes the visible button immediately;
        // templatePresentation is used when button is null or not a ComboBoxButton.
        val comboPresentation = (button as? ComboBoxAction.ComboBoxButton)?.presentation ?: templatePresentation
        val group = DefaultActionGroup()
        val overrideOptions = toolbar.currentAgentModeOverrideOptions()
        if (overrideOptions.isNotEmpty()) {
            overrideOptions.forEach { option ->
                val itemAction = object : AnAction(option.displayName, null, option.icon) {
                    override fun actionPerformed(e: AnActionEvent) {
                        toolbar.onAgentModeOverrideSelected(option.id)
                        comboPresentation.text = option.displayName
                        comboPresentation.icon = option.icon ?: toolbar.agentModeProvider().icon
                    }

                    override fun update(e: AnActionEvent) {
                        e.presentation.icon = option.icon ?: toolbar.agentModeProvider().icon
                    }

                    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
                }
                // The key is the option id, the same form showPopup builds in the override case,
                // so the current option can be marked in the popup.
                setItemKey(itemAction, option.id)
                group.add(itemAction)
            }
        } else {
            AgentMode.entries.forEach { mode ->
                val itemAction = object : AnAction(mode.displayName, null, mode.icon) {
                    override fun actionPerformed(e: AnActionEvent) {
                        toolbar.onAgentModeSelected(mode)
                        comboPresentation.text = mode.displayName
                        comboPresentation.icon = mode.icon
                    }

                    override fun update(e: AnActionEvent) {
                        e.presentation.icon = mode.icon
                    }

                    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
                }
                // Keyed by enum constant name, matching agentModeProvider().name in showPopup.
                setItemKey(itemAction, mode.name)
                group.add(itemAction)
            }
        }
        return group
    }

    override fun createCustomComponent(presentation: Presentation, place: String): JComponent {
        val button = object : ComboBoxAction.ComboBoxButton(this, presentation) {

            // Height and corner arc are both 28 scaled pixels, so the hover fill has semicircular
            // ends whenever the button is at least that wide.
            private val targetHeight = JBUI.scale(28)
            private val hoverColor = JBColor(0xE4E6EB, 0x24272C)
            private val arc = JBUI.scale(28)

            private var hovered = false

            // Turns off the default opaque, border and focus painting so the only background drawn
            // is the hover fill in paintComponent; the empty border leaves 1 pixel left and right.
            init {
                isOpaque = false
                isContentAreaFilled = false
                isBorderPainted = false
                isFocusPainted = false
                isRolloverEnabled = false
                border = JBUI.Borders.empty(0, 1)

                addMouseListener(object : MouseAdapter() {
                    override fun mouseEntered(e: MouseEvent) {
                        hovered = true
                        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                        repaint()
                    }

                    override fun mouseExited(e: MouseEvent) {
                        hovered = false
                        cursor = Cursor.getDefaultCursor()
                        repaint()
                    }
                })
            }

            // The selected key is the provider's override selection after trimming, or the
            // resolved option's id when that is null or blank; for example "  " trims to "",
            // becomes null and falls back to resolveAgentModeOverrideSelection(...).id.
            override fun showPopup() {
                val overrideOptions = toolbar.currentAgentModeOverrideOptions()
                val selectedKey = when {
                    overrideOptions.isNotEmpty() -> {
                        toolbar.agentModeOverrideSelectionProvider()?.trim().takeUnless { it.isNullOrEmpty() }
                            ?: toolbar.resolveAgentModeOverrideSelection(overrideOptions).id
                    }

                    else -> toolbar.agentModeProvider().name
                }
                // Delegates to the outer action, which marks the item whose key equals
                // selectedKey.
                this@AgentModeDropdownAction.showPopupWithSelection(this) { action ->
                    this@AgentModeDropdownAction.isItemKeySelected(action, selectedKey)
                }
            }

            // Keeps the superclass width but fixes the height; getMinimumSize returns the same
            // size so layouts cannot shrink it.
            override fun getPreferredSize(): Dimension {
                val base = super.getPreferredSize()
                return Dimension(base.width, targetHeight)
            }

            override fun getMinimumSize(): Dimension = preferredSize

            // Fills the hover background on a copy of the Graphics, so the antialias hint and
            // colour do not reach super.paintComponent, which then draws text and icon on top.
            override fun paintComponent(g: Graphics) {
                if (hovered && isEnabled) {
                    val g2 = g.create() as Graphics2D
                    try {
                        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                        g2.color = hoverColor
                        g2.fillRoundRect(
                            0,
                            0,
                            width,
                            height,
                            arc,
                            arc,
                        )
                    } finally {
                        g2.dispose()
                    }
                }
                super.paintComponent(g)
            }
        }

        button.foreground = UIUtil.getLabelForeground()

        // Published on the toolbar so it can refer to the live button.
        toolbar.agentButtonComponent = button
        return button
    }
}
