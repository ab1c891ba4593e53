/*
 * Draws context-window usage as a small ring whose coloured arc fills clockwise from the top as
 * usage grows. update stores the token counts, derives the percent, rebuilds the tooltip and
 * repaints; paintComponent on the ring reads that percent on each paint. The panel also reports a
 * minimum and preferred height of at least a scaled 30 pixels so it lines up with taller
 * neighbours.
 */
package com.github.sollerex.cod3.toolWindow.chat.ui

import com.intellij.ui.JBColor
import com.intellij.ui.components.JBPanel
import com.intellij.util.ui.JBDimension
import com.intellij.util.ui.JBUI
import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.RenderingHints
import java.text.NumberFormat
import javax.swing.JComponent
import javax.swing.JPanel

class ContextBudgetIndicator : JBPanel<JBPanel<*>>() {

    /**
     * Kept in 0..999 by update; painting caps it at 100 but the tooltip shows the raw value.
     */
    private var percent: Int = 0
    private var usedTokens: Int = 0
    private var maxTokens: Int = 0

    private val numberFormat = NumberFormat.getIntegerInstance()
    private val targetHeight = JBUI.scale(30)

    private val ring = object : JComponent() {
        override fun getPreferredSize(): JBDimension = JBUI.size(18)
        override fun getMinimumSize(): JBDimension = preferredSize
        override fun paintComponent(g: Graphics) {
            val g2 = (g.create() as Graphics2D).apply {
                setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            }
            try {
                val d = Math.min(width, height)
                val stroke = JBUI.scale(2).toFloat()
                // The inset keeps the stroke inside the bounds; at scale 1 the stroke is 2, the
                // inset 2 and an 18 pixel ring draws a 14 pixel circle.
                val inset = stroke / 2 + JBUI.scale(1)
                val size = d - inset * 2

                val bg = JBColor(0x2A2D31, 0x1D1F22)
                val track = JBColor(0x51565E, 0x3E4248)
                val fg = colorForPercent(percent)

                // Usage above 100 percent draws a full circle rather than wrapping around.
                val sweepMax = percent.coerceAtMost(100)

                g2.color = track
                g2.stroke = BasicStroke(stroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                g2.drawOval(inset.toInt(), inset.toInt(), size.toInt(), size.toInt())

                g2.color = fg
                // The arc starts at 90 degrees, the top, and a negative sweep runs clockwise; 25
                // percent gives -90 and ends at the right side.
                g2.drawArc(
                    inset.toInt(),
                    inset.toInt(),
                    size.toInt(),
                    size.toInt(),
                    90,
                    -(360 * (sweepMax / 100.0)).toInt()
                )
            } finally {
                g2.dispose()
            }
        }
    }

    init {
        ring.isOpaque = false
        ring.border = JBUI.Borders.empty()

        isOpaque = false
        layout = BorderLayout()
        border = JBUI.Borders.empty(0, 6)

        // GridBagLayout keeps the ring at its preferred size and vertically centred, anchored to
        // the left, instead of being stretched by BorderLayout.
        val wrapper = JPanel(GridBagLayout()).apply {
            isOpaque = false
            val gc = GridBagConstraints().apply {
                gridx = 0
                gridy = 0
                anchor = GridBagConstraints.WEST
            }
            add(ring, gc)
        }

        add(wrapper, BorderLayout.CENTER)
    }

    override fun getPreferredSize(): Dimension {
        val base = super.getPreferredSize()
        return Dimension(base.width, maxOf(base.height, targetHeight))
    }

    override fun getMinimumSize(): Dimension {
        val base = super.getMinimumSize()
        return Dimension(base.width, maxOf(base.height, targetHeight))
    }

    fun update(used: Int, max: Int) {
        usedTokens = used
        maxTokens = max.coerceAtLeast(0)
        // For used 45000 and max 60000 this gives 75, which colorForPercent shows amber; a max of
        // 0, or a negative one clamped to 0, yields 0 instead of dividing by zero.
        percent = if (maxTokens == 0) 0 else ((usedTokens.toDouble() / maxTokens) * 100).toInt().coerceIn(0, 999)
        val tooltip = buildTooltip()
        ring.toolTipText = tooltip
        toolTipText = tooltip
        ring.repaint()
        repaint()
    }

    /**
     * Red from 90 percent, amber from 70 and grey below; each JBColor holds a light and a dark
     * theme value.
     */
    private fun colorForPercent(value: Int): JBColor = when {
        value >= 90 -> JBColor(0xC85C5C, 0xD06E6E)
        value >= 70 -> JBColor(0xC9A164, 0xBE975C)
        else -> JBColor(0xB3B8C1, 0xB3B8C1)
    }

    private fun buildTooltip(): String? {
        // Without a known maximum the tooltip is null, which clears the tooltip on both the ring
        // and the panel.
        if (maxTokens <= 0) return null
        val used = numberFormat.format(usedTokens)
        val total = numberFormat.format(maxTokens)
        // Swing renders tooltip text beginning with html as HTML, which gives the bold label and
        // the line breaks.
        return "<html><b>Context window:</b><br>$percent% full<br>$used / $total tokens used</html>"
    }
}
