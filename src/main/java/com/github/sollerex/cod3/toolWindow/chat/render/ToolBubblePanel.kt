/*
 * Wraps content in a transparent panel with 8 by 12 padding. It fills the whole bounds with an
 * antialiased rounded rectangle in ToolRenderer.TOOL_BUBBLE_COLOR, then paints normally.
 */
package com.github.sollerex.cod3.toolWindow.chat.render

import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.JPanel

internal class ToolBubblePanel(content: JPanel) : JPanel(BorderLayout()) {
    init {
        isOpaque = false
        border = JBUI.Borders.empty(8, 12)
        add(content, BorderLayout.CENTER)
    }

    override fun paintComponent(g: Graphics) {
        val g2 = g.create() as Graphics2D
        try {
            g2.color = ToolRenderer.TOOL_BUBBLE_COLOR
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            // Unlike the section body arc, this value is not passed through JBUI.scale.
            val arc = 24
            g2.fillRoundRect(0, 0, width, height, arc, arc)
        } finally {
            g2.dispose()
        }
        super.paintComponent(g)
    }
}
