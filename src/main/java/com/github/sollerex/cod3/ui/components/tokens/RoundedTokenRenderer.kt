package com.github.sollerex.cod3.ui.components.tokens

import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.ui.JBColor
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.RenderingHints
import javax.swing.Icon

/**
 * Draws a mention inside the editor text as a rounded token with an optional icon and the title,
 * in the editor's font. The width follows the title, so the text after the token moves with it.
 */
class RoundedTokenRenderer(
    private val text: String,
    private val icon: Icon?,
) : EditorCustomElementRenderer {

    override fun calcWidthInPixels(inlay: Inlay<*>): Int {
        val metrics = inlay.editor.contentComponent.getFontMetrics(font(inlay))
        return padding() * 2 + iconSpace() + metrics.stringWidth(text)
    }

    override fun paint(
        inlay: Inlay<*>,
        g: Graphics,
        targetRegion: Rectangle,
        textAttributes: TextAttributes
    ) {
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            // One pixel is left free above and below, so tokens on adjacent lines do not touch.
            val top = targetRegion.y + 1
            val height = (targetRegion.height - 2).coerceAtLeast(1)
            val arc = JBUI.scale(8)
            g2.color = TOKEN_BACKGROUND
            g2.fillRoundRect(targetRegion.x, top, targetRegion.width, height, arc, arc)

            var x = targetRegion.x + padding()
            icon?.let {
                it.paintIcon(inlay.editor.contentComponent, g2, x, top + (height - it.iconHeight) / 2)
                x += iconSpace()
            }
            g2.font = font(inlay)
            g2.color = UIUtil.getLabelForeground()
            val metrics = g2.fontMetrics
            val baseline = top + (height - metrics.height) / 2 + metrics.ascent
            g2.drawString(text, x, baseline)
        } finally {
            g2.dispose()
        }
    }

    private fun font(inlay: Inlay<*>): Font = inlay.editor.contentComponent.font

    private fun padding(): Int = JBUI.scale(4)

    /**
     * The icon's width plus a gap before the title; nothing without an icon.
     */
    private fun iconSpace(): Int = icon?.let { it.iconWidth + JBUI.scale(3) } ?: 0

    companion object {
        private val TOKEN_BACKGROUND = JBColor(0xE3E8F2, 0x3A3F4B)
    }
}
