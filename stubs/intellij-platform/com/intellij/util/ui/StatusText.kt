// Stand-in for the IntelliJ Platform (the host, which can't be had here): StatusText with the members Cod3 calls.
package com.intellij.util.ui

import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.JComponent
import javax.swing.UIManager

/**
 * The grey hint a component shows while it is empty (a text field with no text, a table with no
 * rows). The owner calls [paint] from its paintComponent when it is empty.
 */
class StatusText(private val owner: JComponent) {
    var text: String = ""
        set(value) {
            field = value
            owner.repaint()
        }

    internal fun paint(g: Graphics, x: Int, baselineFromTop: Int? = null, centered: Boolean = false) {
        if (text.isEmpty()) return
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            g2.font = owner.font
            g2.color = UIManager.getColor("Label.disabledForeground") ?: Color.GRAY
            val fm = g2.fontMetrics
            val insets = owner.insets
            val tx = if (centered) ((owner.width - fm.stringWidth(text)) / 2).coerceAtLeast(x) else x
            val ty = baselineFromTop ?: if (centered) {
                (owner.height + fm.ascent - fm.descent) / 2
            } else {
                insets.top + fm.ascent
            }
            g2.drawString(text, tx, ty)
        } finally {
            g2.dispose()
        }
    }
}
