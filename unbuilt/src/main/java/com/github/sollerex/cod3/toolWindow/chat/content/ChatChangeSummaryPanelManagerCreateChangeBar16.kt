/*
 * Draws a thin horizontal divider, one scaled pixel high, across the component's width minus its
 * side insets.
 */
package com.github.sollerex.cod3.toolWindow.chat.content

import com.intellij.ui.JBColor
import com.intellij.util.ui.JBUI
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.JComponent

class ChatChangeSummaryPanelManagerCreateChangeBar16 internal constructor() : JComponent() {
    init {
        isOpaque = false
        // Preferred, minimum and maximum heights are all pinned to one scaled pixel, so layouts
        // may widen the bar but never make it taller.
        val h = JBUI.scale(1)
        preferredSize = Dimension(0, h)
        minimumSize = Dimension(0, h)
        maximumSize = Dimension(Int.MAX_VALUE, h)
        border = JBUI.Borders.empty(0, 10, 0, 8)
    }

    override fun paintComponent(g: Graphics) {
        val g2 = g.create() as Graphics2D
        try {
            g2.color = JBColor.namedColor("Cod3.Chat.Queue.Separator", JBColor(0x333840, 0x333840))
            val y = height / 2
            // The empty border's insets (10 left, 8 right, scaled) shorten the line, and
            // drawLine's end point is inclusive, hence the minus one.
            val ins = this.insets
            g2.drawLine(ins.left, y, width - ins.right - 1, y)
        } finally {
            g2.dispose()
        }
    }
}
