/*
 * A combo button for the execution-target dropdown that switches off the default Swing painting
 * and draws its own rounded background while hovered. The mouse listener sets hovered and
 * repaints, and paintComponent reads that flag. showPopup hands off to comboAction and marks as
 * selected the item whose key equals the name of the toolbar's current execution target.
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

/**
 * action goes to the superclass, while popup display and key matching go through comboAction.
 */
internal class ExecutionTargetComboButton(
    action: ExecutionTargetDropdownAction,
    presentation: Presentation,
    private val comboAction: ExecutionTargetDropdownAction,
    private val toolbar: ChatControlsToolbar
) : ComboBoxAction.ComboBoxButton(action, presentation) {

    /**
     * Height and arc are both 28 scaled pixels, giving the hover fill semicircular ends once the
     * button is at least that wide.
     */
    private val targetHeight = JBUI.scale(28)
    private val hoverColor = JBColor(0xE4E6EB, 0x24272C)
    private val arc = JBUI.scale(28)

    private var hovered = false

    /**
     * Without these settings the default background and border would be painted beneath or over
     * the custom hover fill.
     */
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

    /**
     * The selection key is the ExecutionTarget name, so an item is marked only if it was keyed
     * with that same name.
     */
    override fun showPopup() {
        comboAction.showPopupWithSelection(this) { action ->
            comboAction.isItemKeySelected(action, toolbar.executionTargetProvider().name)
        }
    }

    /**
     * Width comes from the superclass and height is fixed; the minimum size repeats it so the
     * button cannot be squeezed.
     */
    override fun getPreferredSize(): Dimension {
        val base = super.getPreferredSize()
        return Dimension(base.width, targetHeight)
    }

    override fun getMinimumSize(): Dimension = preferredSize

    /**
     * A copied Graphics keeps the antialias hint and fill colour out of super.paintComponent,
     * which draws the label over the fill.
     */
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
