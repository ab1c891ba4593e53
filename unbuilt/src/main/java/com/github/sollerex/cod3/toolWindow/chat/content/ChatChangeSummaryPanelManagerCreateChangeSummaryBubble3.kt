/*
 * Panel that places a top row above a file list and paints a dark rounded bubble with a one-pixel
 * outline behind them. The border pads the contents away from the bubble's edge.
 */
package com.github.sollerex.cod3.toolWindow.chat.content

import com.intellij.ui.JBColor
import com.intellij.ui.components.JBPanel
import com.intellij.util.ui.JBUI
import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.JPanel

class ChatChangeSummaryPanelManagerCreateChangeSummaryBubble3 internal constructor(
    topRow: JPanel,
    fileListPanel: JBPanel<JBPanel<*>>,
    layout: BorderLayout,
) : JPanel(layout) {
    init {
        isOpaque = false
        border = JBUI.Borders.empty(10, 10, 4, 8)
        add(topRow, BorderLayout.NORTH)
        add(fileListPanel, BorderLayout.CENTER)
        // Tags the panel with the client property changeSummary set to true, which can be read
        // back through getClientProperty.
        putClientProperty("changeSummary", true)
    }

    override fun paintComponent(g: Graphics) {
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            val arc = JBUI.scale(24)
            g2.color = JBColor(0x1E1F22, 0x1E1F22)
            g2.fillRoundRect(0, 0, width, height, arc, arc)
            g2.color = JBColor(0x3A3D46, 0x3A3D46)
            g2.stroke = BasicStroke(1f)
            // Width and height are reduced by one so the right and bottom edges of the outline
            // stay inside the component bounds.
            g2.drawRoundRect(0, 0, width - 1, height - 1, arc, arc)
        } finally {
            g2.dispose()
        }
        // Runs after the bubble is drawn, and because isOpaque is false the delegate does not fill
        // over the rounded shape.
        super.paintComponent(g)
    }
}
