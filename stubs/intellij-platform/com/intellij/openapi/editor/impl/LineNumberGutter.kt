// Stand-in for the IntelliJ Platform (the host, which can't be had here): the line numbers beside an EditorImpl (its scroll pane's row header).
package com.intellij.openapi.editor.impl

import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Point
import java.awt.RenderingHints
import javax.swing.JComponent

/**
 * Draws only 1-based line numbers, right-aligned and faded, widened for each digit of the line
 * count (at least two); the IntelliJ gutter also shows icons and folding markers.
 */
internal class LineNumberGutter(private val editor: EditorImpl) : JComponent() {
    private var digits = 0

    init {
        isOpaque = true
    }

    override fun getPreferredSize(): Dimension {
        val fm = getFontMetrics(editor.textPane.font)
        val count = maxOf(editor.document.lineCount, 1).toString().length.coerceAtLeast(2)
        return Dimension(fm.charWidth('0') * count + 18, editor.textPane.preferredSize.height)
    }

    fun documentChanged() {
        val count = maxOf(editor.document.lineCount, 1).toString().length
        if (count != digits) {
            digits = count
            revalidate()
        }
        repaint()
    }

    override fun paintComponent(g: Graphics) {
        val g2 = g as Graphics2D
        val clip = g2.clipBounds ?: return
        g2.color = background
        g2.fillRect(clip.x, clip.y, clip.width, clip.height)
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        val pane = editor.textPane
        val doc = editor.document
        g2.font = pane.font
        val fg = pane.foreground
        g2.color = Color(fg.red, fg.green, fg.blue, 120)
        val fm = g2.fontMetrics
        val lineCount = maxOf(doc.lineCount, 1)
        val first = doc.getLineNumber(pane.viewToModel2D(Point(0, clip.y)).coerceIn(0, doc.textLength))
        for (line in first until lineCount) {
            val r = pane.modelToView2D(doc.getLineStartOffset(line))?.bounds ?: break
            if (r.y > clip.y + clip.height) break
            val label = (line + 1).toString()
            g2.drawString(label, width - 10 - fm.stringWidth(label), r.y + fm.ascent)
        }
    }
}
