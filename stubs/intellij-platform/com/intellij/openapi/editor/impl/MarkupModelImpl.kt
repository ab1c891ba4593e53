// Stand-in for the IntelliJ Platform (the host, which can't be had here): the MarkupModel of EditorImpl: range highlighters
// (markers that follow the edits) painted as backgrounds under the text.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Graphics
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.text.DefaultHighlighter
import javax.swing.text.JTextComponent

class MarkupModelImpl internal constructor(private val editor: EditorImpl) : MarkupModel {
    private val highlighters = CopyOnWriteArrayList<RangeHighlighterImpl>()

    val document: DocumentImpl get() = editor.document

    override fun addRangeHighlighter(
        startOffset: Int,
        endOffset: Int,
        layer: Int,
        textAttributes: TextAttributes?,
        targetArea: HighlighterTargetArea,
    ): RangeHighlighter {
        val length = document.textLength
        val highlighter = RangeHighlighterImpl(
            this, document, startOffset.coerceIn(0, length), endOffset.coerceIn(0, length),
            layer, targetArea, textAttributes,
        )
        document.addMarker(highlighter)
        highlighters += highlighter
        editor.textPane.repaint()
        return highlighter
    }

    override fun removeHighlighter(rangeHighlighter: RangeHighlighter) {
        rangeHighlighter.dispose()
    }

    fun removeAllHighlighters() {
        for (highlighter in highlighters) highlighter.dispose()
    }

    internal fun removed(highlighter: RangeHighlighterImpl) {
        highlighters.remove(highlighter)
        editor.textPane.repaint()
    }

    /** Paints the backgrounds, lower layers first. */
    internal fun paintHighlighters(g: Graphics, pane: JTextComponent) {
        if (highlighters.isEmpty()) return
        val doc = document
        val clip = g.clipBounds
        for (h in highlighters.sortedBy { it.layer }) {
            // Only the background color is painted in this stub, while the IntelliJ Platform also
            // draws the foreground color, the effect (underlines, boxes, strikeout) and the font
            // style of a highlighter's text attributes.
            val color = h.textAttributes?.backgroundColor ?: continue
            if (!h.isValid) continue
            val start = h.startOffset.coerceIn(0, doc.textLength)
            val end = h.endOffset.coerceIn(start, doc.textLength)
            when (h.targetArea) {
                HighlighterTargetArea.LINES_IN_RANGE -> {
                    val top = pane.modelToView2D(doc.getLineStartOffset(doc.getLineNumber(start)))?.bounds ?: continue
                    val bottom = pane.modelToView2D(doc.getLineEndOffset(doc.getLineNumber(end)))?.bounds ?: continue
                    g.color = color
                    val width = maxOf(pane.width, clip?.let { it.x + it.width } ?: 0)
                    g.fillRect(0, top.y, width, bottom.y + bottom.height - top.y)
                }
                HighlighterTargetArea.EXACT_RANGE -> {
                    if (start == end) continue
                    DefaultHighlighter.DefaultHighlightPainter(color).paint(g, start, end, pane.bounds.apply { x = 0; y = 0 }, pane)
                }
            }
        }
    }
}

class RangeHighlighterImpl internal constructor(
    private val model: MarkupModelImpl,
    document: DocumentImpl,
    start: Int,
    end: Int,
    val layer: Int,
    val targetArea: HighlighterTargetArea,
    val textAttributes: TextAttributes?,
) : RangeMarkerImpl(document, start, end), RangeHighlighter {
    override fun dispose() {
        super.dispose()
        model.removed(this)
    }
}
