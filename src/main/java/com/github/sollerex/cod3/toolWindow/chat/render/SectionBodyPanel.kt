/*
 * Wraps a section's items panel in a transparent panel. Unless compact, it paints a rounded
 * background and outline in the section's body colours behind the items, then does the normal
 * painting.
 */
package com.github.sollerex.cod3.toolWindow.chat.render

import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.JPanel

internal class SectionBodyPanel(
    private val sectionPanel: ToolRenderer.SectionPanel,
    private val compact: Boolean
) : JPanel(BorderLayout()) {
    init {
        isOpaque = false
        add(sectionPanel.itemsPanel, BorderLayout.CENTER)
    }

    override fun paintComponent(g: Graphics) {
        if (compact) {
            super.paintComponent(g)
            return
        }

        // Paints on a copy of the graphics, disposed in finally, so the antialiasing hint and
        // colour changes do not carry over into super.paintComponent.
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            val arc = JBUI.scale(10)
            g2.color = sectionPanel.bodyBackground
            g2.fillRoundRect(0, 0, width, height, arc, arc)
            g2.color = sectionPanel.bodyBorder
            g2.drawRoundRect(0, 0, width - 1, height - 1, arc, arc)
        } finally {
            g2.dispose()
        }
        super.paintComponent(g)
    }
}
