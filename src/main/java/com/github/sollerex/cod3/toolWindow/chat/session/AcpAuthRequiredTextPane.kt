package com.github.sollerex.cod3.toolWindow.chat.session

import com.github.sollerex.cod3.toolWindow.chat.util.maxBubbleWidth
import com.github.sollerex.cod3.ui.components.chat.MarkdownHtmlPane
import com.intellij.util.ui.JBUI

import java.awt.Dimension
import java.awt.Insets

/**
 * Auth prompt text whose preferred width is capped at the maximum bubble width;
 * when capped, the height is re-measured with the text wrapped to that width.
 */
class AcpAuthRequiredTextPane : MarkdownHtmlPane() {
    override fun getPreferredSize(): Dimension {
        val base = super.getPreferredSize()
        val max = maxBubbleWidth(this)
        if (max <= 0 || base.width <= max) return base

        val insets = border?.getBorderInsets(this) ?: Insets(0, 0, 0, 0)
        // Never narrower than 80 scaled pixels, even when the insets eat most of the cap.
        val innerWidth = (max - insets.left - insets.right).coerceAtLeast(JBUI.scale(80))
        val previousSize = size
        // A huge height with the capped width makes the text re-lay out wrapped, so the next
        // preferred size gives the wrapped height. The old size is restored afterwards.
        setSize(Dimension(innerWidth, Int.MAX_VALUE shr 2))
        val wrapped = super.getPreferredSize()
        setSize(previousSize)
        return Dimension(max, wrapped.height)
    }
}
