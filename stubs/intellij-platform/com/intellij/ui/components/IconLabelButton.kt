// Stand-in for the IntelliJ Platform (the host, which can't be had here): IconLabelButton with the members Cod3 calls.
package com.intellij.ui.components

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.SwingConstants

/**
 * A label showing [icon] that runs [clickAction] on a left click while enabled. It paints a faint
 * rounded background while hovered, like a toolbar button.
 */
open class IconLabelButton(icon: Icon, private val clickAction: (JComponent) -> Unit) : JLabel(icon) {
    private var hovered = false

    init {
        horizontalAlignment = SwingConstants.CENTER
        verticalAlignment = SwingConstants.CENTER
        isOpaque = false
        addMouseListener(object : MouseAdapter() {
            override fun mouseEntered(e: MouseEvent) {
                hovered = true
                repaint()
            }

            override fun mouseExited(e: MouseEvent) {
                hovered = false
                repaint()
            }

            override fun mouseReleased(e: MouseEvent) {
                if (isEnabled && e.button == MouseEvent.BUTTON1 && contains(e.point)) {
                    clickAction(this@IconLabelButton)
                }
            }
        })
    }

    override fun paintComponent(g: java.awt.Graphics) {
        if (hovered && isEnabled) {
            val g2 = g.create() as java.awt.Graphics2D
            try {
                g2.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON)
                g2.color = java.awt.Color(0, 0, 0, 24)
                g2.fillRoundRect(0, 0, width, height, 6, 6)
            } finally {
                g2.dispose()
            }
        }
        super.paintComponent(g)
    }
}
