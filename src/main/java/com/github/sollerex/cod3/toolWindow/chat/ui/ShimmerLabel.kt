/*
 * Draws a single line of text whose colour sweeps continuously while an animation runs, like a
 * loading shimmer. Callers use setTextValue to change the text and startAnimation or stopAnimation
 * to toggle the motion. A Swing timer advances a shared phase offset and triggers repaints.
 * paintComponent reads that offset to slide a repeating three-colour horizontal gradient under the
 * text, which is centred in the component.
 */
package com.github.sollerex.cod3.toolWindow.chat.ui

import com.intellij.ui.JBColor
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics2D
import java.awt.LinearGradientPaint
import java.awt.MultipleGradientPaint
import java.awt.RenderingHints
import javax.swing.JComponent
import javax.swing.Timer

class ShimmerLabel(initialText: String) : JComponent() {
    private var textValue: String = initialText
    /**
     * Horizontal gradient offset in pixels, kept in steps of 5 from 0 to 475 by the timer and
     * reset to 0 on stop.
     */
    private var phase: Float = 0f
    private var timer: Timer? = null

    init {
        isOpaque = false
        border = JBUI.Borders.empty(0, 2)
        font = UIUtil.getLabelFont().deriveFont(Font.PLAIN, UIUtil.getLabelFont().size2D + 0.0f)
        foreground = JBColor(0xC8CCD0, 0x8A8F98)
    }

    fun setTextValue(value: String) {
        textValue = value
        revalidate()
        repaint()
    }

    fun startAnimation() {
        // Calling this again while running is ignored, so a second timer is never created.
        if (timer != null) return

        timer = Timer(35) {
            // One tick every 35 ms wraps after 96 ticks, roughly 3.4 seconds per sweep.
            phase = (phase + 5f) % 480f
            repaint()
        }.also { it.start() }
    }

    fun stopAnimation() {
        timer?.stop()
        timer = null
        // Resetting the phase makes the next start begin from the same gradient position.
        phase = 0f
    }

    override fun getPreferredSize(): Dimension {
        val fm = getFontMetrics(font)
        return Dimension(
            fm.stringWidth(textValue) + JBUI.scale(8),
            fm.height + JBUI.scale(2)
        )
    }

    override fun paintComponent(g: java.awt.Graphics) {
        super.paintComponent(g)

        val g2 = g as Graphics2D
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)

        val fm = g2.fontMetrics
        val textWidth = fm.stringWidth(textValue)
        val x = (width - textWidth) / 2
        val y = ((height - fm.height) / 2).coerceAtLeast(0) + fm.ascent

        val bright = JBColor(0xE3E6EA, 0xAEB4BC)
        val mid = JBColor(0xC8CCD0, 0x8A8F98)
        val dark = JBColor(0x8A8F98, 0x6B7078)

        // Short text still gets a wide band, for example a 50 px string gives 110 px, raised to
        // 140.
        val gradientWidth = (textWidth * 2.2f).coerceAtLeast(140f)
        val startX = -gradientWidth + phase
        // The gradient spans twice its width and REPEAT tiles it, so the bright, mid and dark
        // stops recur along the whole text as the phase shifts them right.
        val endX = startX + gradientWidth * 2

        val fractions = floatArrayOf(0f, 0.5f, 1f)
        val colors = arrayOf(bright, mid, dark)
        val paint = LinearGradientPaint(startX, 0f, endX, 0f, fractions, colors, MultipleGradientPaint.CycleMethod.REPEAT)
        g2.paint = paint
        g2.drawString(textValue, x, y)
    }
}
