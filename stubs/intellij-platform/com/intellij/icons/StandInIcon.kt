// Stand-in for the IntelliJ Platform (the host, which can't be had here): the small vector icons the stand-in draws in Java2D.
package com.intellij.icons

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.Icon

/** A 16x16 icon drawn by [painter] on an antialiased Graphics2D whose origin is the icon's corner. */
internal class StandInIcon(
    private val name: String,
    private val painter: (Graphics2D) -> Unit,
) : Icon {
    override fun getIconWidth(): Int = SIZE
    override fun getIconHeight(): Int = SIZE

    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
            g2.translate(x, y)
            g2.color = if (c != null && !c.isEnabled) DISABLED else INK
            g2.stroke = BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            painter(g2)
        } finally {
            g2.dispose()
        }
    }

    override fun toString(): String = "StandInIcon($name)"

    companion object {
        const val SIZE = 16
        val INK = Color(0x6C, 0x70, 0x7E)
        val DISABLED = Color(0xB4, 0xB8, 0xBF)
        val RED = Color(0xDB, 0x58, 0x60)
        val YELLOW = Color(0xF2, 0xC5, 0x5C)
        val BLUE = Color(0x35, 0x74, 0xF0)
    }
}
