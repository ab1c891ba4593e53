/*
 * Paints text in at most two lines inside a fixed preferred width. A trailing ellipsis marks any
 * text that does not fit. paintComponent collapses whitespace and asks splitIntoTwoLines for one
 * or two strings. Those strings are drawn left-aligned at the left inset and centred vertically as
 * a block. splitIntoTwoLines wraps at word boundaries with LineBreakMeasurer, using the current
 * font and render context. It hands any line that cannot be laid out or that overflows to
 * clipWithEllipsis. clipWithEllipsis shortens a string one character at a time until it fits with
 * "…".
 */
package com.github.sollerex.cod3.toolWindow.chat.ui

import com.intellij.util.ui.JBUI
import java.awt.Dimension
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.font.LineBreakMeasurer
import java.awt.font.TextAttribute
import java.awt.font.TextLayout
import java.text.AttributedString
import java.text.BreakIterator
import javax.swing.JComponent

class TwoLineEllipsisLabel(private val value: String) : JComponent() {
    init {
        isOpaque = false
    }

    override fun getPreferredSize(): Dimension {
        val fm = getFontMetrics(font)
        // Width is a fixed 160 scaled pixels whatever the text, and height always reserves two
        // lines.
        return Dimension(JBUI.scale(160), fm.height * 2)
    }

    override fun paintComponent(g: java.awt.Graphics) {
        super.paintComponent(g)

        val g2d = g as? Graphics2D ?: return
        // Newlines and runs of spaces become single spaces, so the wrapping sees one flat
        // sentence.
        val normalized = value.replace(Regex("\\s+"), " ").trim()
        if (normalized.isBlank()) return

        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g2d.color = foreground
        g2d.font = font

        val insets = insets
        // Kept at least 1 so the measurer is never given a zero or negative wrapping width.
        val availableWidth = (width - insets.left - insets.right).coerceAtLeast(1)
        val fm = g2d.fontMetrics
        val (line1, line2) = splitIntoTwoLines(normalized, availableWidth, fm, g2d)

        val lineCount = if (line2 != null) 2 else 1
        val totalHeight = lineCount * fm.height
        // Centres one or two lines vertically, then adds the ascent because drawString takes a
        // baseline.
        var y = ((height - totalHeight) / 2).coerceAtLeast(0) + fm.ascent
        g2d.drawString(line1, insets.left, y)
        if (line2 != null) {
            y += fm.height
            g2d.drawString(line2, insets.left, y)
        }
    }

    private fun splitIntoTwoLines(
        text: String,
        maxWidth: Int,
        fm: java.awt.FontMetrics,
        g2d: Graphics2D
    ): Pair<String, String?> {
        val iterator = AttributedString(text).apply {
            addAttribute(TextAttribute.FONT, g2d.font)
        }.iterator
        val measurer = LineBreakMeasurer(iterator, BreakIterator.getLineInstance(), g2d.fontRenderContext)

        val line1Start = measurer.position
        // AttributedString indices match the text, so measurer positions can slice the string
        // directly.
        val line1Layout: TextLayout = measurer.nextLayout(maxWidth.toFloat()) ?: return clipWithEllipsis(text, maxWidth, fm) to null
        val line1End = measurer.position
        // The break usually leaves the separating space on the first line, which is trimmed here.
        val line1 = text.substring(line1Start, line1End).trimEnd()
        // Whole text fit on the first line, so no second line is returned.
        if (measurer.position >= iterator.endIndex) return line1 to null

        val line2Start = measurer.position
        val line2Layout: TextLayout = measurer.nextLayout(maxWidth.toFloat())
            ?: return line1 to clipWithEllipsis(text.substring(line2Start).trim(), maxWidth, fm)
        val line2End = measurer.position
        val line2Raw = text.substring(line2Start, line2End).trim()
        // Text remains after the second line, so that line is rebuilt from the entire remainder
        // and clipped with an ellipsis.
        val hasOverflow = measurer.position < iterator.endIndex
        val line2 = if (hasOverflow) clipWithEllipsis(text.substring(line2Start).trim(), maxWidth, fm) else line2Raw
        return line1 to line2
    }

    private fun clipWithEllipsis(text: String, maxWidth: Int, fm: java.awt.FontMetrics): String {
        val ellipsis = "…"
        // Blank input still yields a visible ellipsis instead of nothing.
        if (text.isBlank()) return ellipsis
        if (fm.stringWidth(text) <= maxWidth) return text

        val ellipsisWidth = fm.stringWidth(ellipsis)
        val targetWidth = (maxWidth - ellipsisWidth).coerceAtLeast(0)
        if (targetWidth <= 0) return ellipsis

        var end = text.length
        // With maxWidth 100 and an 8 px ellipsis, characters are dropped from the end until the
        // prefix is at most 92 px wide.
        while (end > 0 && fm.stringWidth(text.substring(0, end)) > targetWidth) {
            end--
        }
        val clipped = text.substring(0, end).trimEnd()
        return if (clipped.isEmpty()) ellipsis else clipped + ellipsis
    }
}
