/*
 * Draws a horizontal rule one scaled pixel high at mid-height, in a fixed colour, between its left
 * and right insets.
 */
package com.github.sollerex.cod3.toolWindow.chat.ui

import com.intellij.ui.JBColor
import com.intellij.util.ui.JBUI

internal class QueueDivider : javax.swing.JComponent() {
    init {
        isOpaque = false
        val h = JBUI.scale(1)
        // Preferred, minimum and maximum sizes fix the height at one scaled pixel; width is left
        // to the layout.
        preferredSize = java.awt.Dimension(0, h)
        minimumSize = java.awt.Dimension(0, h)
        maximumSize = java.awt.Dimension(Int.MAX_VALUE, h)
        // Horizontal insets keep the rule away from the panel edges
        border = JBUI.Borders.empty(0, 10, 0, 8)
    }

    override fun paintComponent(g: java.awt.Graphics) {
        val g2 = g.create() as java.awt.Graphics2D
        try {
            g2.color = JBColor(0x333840, 0x333840)
            val y = height / 2
            val ins = insets
            // The end point subtracts one more pixel because drawLine paints both endpoints.
            g2.drawLine(ins.left, y, width - ins.right - 1, y)
        } finally {
            g2.dispose()
        }
    }
}
