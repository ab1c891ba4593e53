/*
 * Pill-shaped combo button for choosing a chat agent. It shows the agent icon with its text to the
 * right, vertically centred, 4 scaled pixels apart. Swing's default background, border, focus and
 * rollover painting are disabled. A mouse listener toggles hovered and the hand cursor, and
 * paintComponent draws a rounded fill beneath the normal content only while the button is hovered
 * and enabled. Height is fixed at 28 scaled pixels.
 */
package com.github.sollerex.cod3.toolWindow.chat.ui

import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.ComboBoxAction
import com.intellij.ui.JBColor
import com.intellij.util.ui.JBUI
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

internal class SelectedChatAgentDropdownButton(
    action: SelectedChatAgentDropdownAction,
    presentation: Presentation,
    private val comboAction: SelectedChatAgentDropdownAction,
    private val toolbar: ChatControlsToolbar,
) : ComboBoxAction.ComboBoxButton(action, presentation) {

    private val targetHeight = JBUI.scale(28)
    private val hoverColor = JBColor(0xE4E6EB, 0x24272C)
    /**
     * Same value as targetHeight, which rounds both ends into semicircles.
     */
    private val arc = JBUI.scale(28)
    private var hovered = false

    init {
        isOpaque = false
        isContentAreaFilled = false
        isBorderPainted = false
        isFocusPainted = false
        isRolloverEnabled = false
        border = JBUI.Borders.empty(0, 1)
        horizontalTextPosition = javax.swing.SwingConstants.RIGHT
        verticalTextPosition = javax.swing.SwingConstants.CENTER
        iconTextGap = JBUI.scale(4)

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

    override fun showPopup() {
        // Each popup item's key is compared with the key of the toolbar's currently selected
        // agent, so items must be registered under that same key to show as selected.
        comboAction.showPopupWithSelection(this) { action ->
            comboAction.isItemKeySelected(
                action,
                toolbar.selectedChatAgentProvider().key,
            )
        }
    }

    override fun getPreferredSize(): Dimension {
        val base = super.getPreferredSize()
        return Dimension(base.width, targetHeight)
    }

    /**
     * Keeps layouts from shrinking the button below its preferred size.
     */
    override fun getMinimumSize(): Dimension = preferredSize

    override fun paintComponent(g: Graphics) {
        // Rounded hover background drawn beneath the regular button content
        if (hovered && isEnabled) {
            // Drawing on a disposable copy keeps the rendering hint and colour out of the graphics
            // that super.paintComponent uses.
            val g2 = (g.create() as Graphics2D)
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                g2.color = hoverColor
                g2.fillRoundRect(0, 0, width, height, arc, arc)
            } finally {
                g2.dispose()
            }
        }
        super.paintComponent(g)
    }
}
