/*
 * Pill-shaped combo button for the reasoning dropdown. It turns off Swing's own background,
 * border, focus and rollover painting. Instead it paints a rounded fill, but only while the mouse
 * is over an enabled button; a mouse listener tracks this by flipping hovered and repainting.
 * Height is pinned to 28 scaled pixels, while width follows the normal preferred width.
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

internal class ReasoningDropdownButton(
    action: ReasoningDropdownAction,
    presentation: Presentation,
    private val comboAction: ReasoningDropdownAction,
    private val toolbar: ChatControlsToolbar
) : ComboBoxAction.ComboBoxButton(action, presentation) {

    private val targetHeight = JBUI.scale(28)
    private val hoverColor = JBColor(0xE4E6EB, 0x24272C)
    /**
     * The arc equals the height, so on a 28-pixel-tall button both ends become full semicircles.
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
        // Marks as selected the item whose key equals the label for the toolbar's current
        // iteration count.
        comboAction.showPopupWithSelection(this) { action ->
            comboAction.isItemKeySelected(
                action,
                toolbar.reasoningLabelForIterations(toolbar.reasoningIterationsProvider())
            )
        }
    }

    override fun getPreferredSize(): Dimension {
        val base = super.getPreferredSize()
        return Dimension(base.width, targetHeight)
    }

    /**
     * Tying the minimum to the preferred size stops layouts from shrinking the button below its
     * preferred width or its fixed height.
     */
    override fun getMinimumSize(): Dimension = preferredSize

    override fun paintComponent(g: Graphics) {
        // Rounded hover background drawn beneath the regular button content
        if (hovered && isEnabled) {
            // Painting on a copy of the Graphics keeps the antialiasing hint and colour out of
            // super.paintComponent. The copy is disposed even if painting throws.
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
