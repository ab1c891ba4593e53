// Stand-in for the IntelliJ Platform (the host, which can't be had here): the text pane of EditorImpl and its views. Paragraph
// views leave room above and below a line for block inlays; text views leave room for inline inlays
// and paint them; the highlighter paints the markup model's backgrounds under the text.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Color
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.Shape
import java.awt.geom.Rectangle2D
import javax.swing.JTextPane
import javax.swing.JViewport
import javax.swing.text.AbstractDocument
import javax.swing.text.BoxView
import javax.swing.text.DefaultCaret
import javax.swing.text.DefaultHighlighter
import javax.swing.text.Element
import javax.swing.text.LabelView
import javax.swing.text.LayeredHighlighter
import javax.swing.text.ParagraphView
import javax.swing.text.Position
import javax.swing.text.StyleConstants
import javax.swing.text.StyledEditorKit
import javax.swing.text.View
import javax.swing.text.ViewFactory

internal class EditorTextPane(val editor: EditorImpl) : JTextPane() {

    init {
        editorKit = EditorKit()
        highlighter = MarkupHighlighter()
        caret = EditorCaret().apply { blinkRate = 500 }
        putClientProperty("caretWidth", 2)
    }

    /** The editor once it is fully made (null while JTextPane's constructor runs). */
    @Suppress("USELESS_ELVIS", "SENSELESS_COMPARISON")
    private val readyEditor: EditorImpl? get() = (editor as EditorImpl?)?.takeIf { it.ready }

    /** Soft wraps on: lines wrap at the viewport's width; off: the pane is as wide as its longest line. */
    override fun getScrollableTracksViewportWidth(): Boolean {
        val editor = readyEditor ?: return true
        if (editor.settings.isUseSoftWraps) return true
        val viewport = parent as? JViewport ?: return false
        return ui.getPreferredSize(this).width <= viewport.width
    }

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        val editor = readyEditor ?: return
        editor.inlayModel.paintBlockInlays(g as Graphics2D)
        paintPlaceholder(g, editor)
    }

    override fun doLayout() {
        super.doLayout()
        readyEditor?.inlayModel?.layoutComponents()
    }

    private fun paintPlaceholder(g: Graphics, editor: EditorImpl) {
        val text = editor.placeholder?.toString() ?: return
        if (document.length != 0 || text.isEmpty()) return
        if (isFocusOwner && !editor.showPlaceholderWhenFocused) return
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            g2.font = font
            g2.color = Color(foreground.red, foreground.green, foreground.blue, 110)
            val r = rectAt(0) ?: Rectangle(insets.left, insets.top, 0, g2.fontMetrics.height)
            g2.drawString(text, r.x + 2, r.y + g2.fontMetrics.ascent)
        } finally {
            g2.dispose()
        }
    }

    fun editorIfReady(): EditorImpl? = readyEditor

    /** The caret rectangle at [offset] (null before the pane is laid out). */
    fun rectAt(offset: Int): Rectangle? = try {
        modelToView2D(offset)?.bounds
    } catch (e: Exception) {
        null
    }

    /** The paragraph view of every line (their order matches the lines). */
    fun paragraphViews(): List<InlayParagraphView> {
        val section = getUI().getRootView(this).takeIf { it.viewCount > 0 }?.getView(0) ?: return emptyList()
        return (0 until section.viewCount).mapNotNull { section.getView(it) as? InlayParagraphView }
    }

    /** Lays every line out again (font, inlays or settings changed). */
    fun reflowAll() {
        paragraphViews().forEach { it.reflow() }
        revalidate()
        repaint()
    }

    /** Where long lines are wrapped: the start offsets of every row after a line's first. */
    fun wrapOffsets(): List<Int> {
        val result = ArrayList<Int>()
        for (paragraph in paragraphViews()) {
            for (row in 1 until paragraph.viewCount) result += paragraph.getView(row).startOffset
        }
        return result
    }

    private inner class EditorKit : StyledEditorKit() {
        private val factory = ViewFactory { elem ->
            when (elem.name) {
                AbstractDocument.ContentElementName -> InlayLabelView(elem)
                AbstractDocument.ParagraphElementName -> InlayParagraphView(elem)
                AbstractDocument.SectionElementName -> BoxView(elem, View.Y_AXIS)
                else -> super.getViewFactory().create(elem)
            }
        }

        override fun getViewFactory(): ViewFactory = factory
    }

    /** Keeps the selection painted while another component has the focus, as the IDE does. */
    private class EditorCaret : DefaultCaret() {
        override fun setSelectionVisible(vis: Boolean) = super.setSelectionVisible(true)
    }

    /** Paints the markup model's highlighters under the text (the selection is painted by the views). */
    private inner class MarkupHighlighter : DefaultHighlighter() {
        override fun paint(g: Graphics) {
            readyEditor?.markupModel?.paintHighlighters(g, this@EditorTextPane)
            super.paint(g)
        }
    }
}

private fun View.editor(): EditorImpl? = (container as? EditorTextPane)?.editorIfReady()

/** A line: its insets make room for the block inlays above and below it. */
internal class InlayParagraphView(elem: Element) : ParagraphView(elem) {
    private var baseTop: Short = 0
    private var baseBottom: Short = 0
    private var above = 0
    private var below = 0

    override fun setPropertiesFromAttributes() {
        super.setPropertiesFromAttributes()
        baseTop = topInset
        baseBottom = bottomInset
        above = 0
        below = 0
        applyInlays()
    }

    override fun setParent(parent: View?) {
        super.setParent(parent)
        if (parent != null && applyInlays()) preferenceChanged(null, true, true)
    }

    /** Takes the current block inlay heights; true when they changed. */
    fun applyInlays(): Boolean {
        val editor = editor() ?: return false
        val line = editor.document.swingDocument.defaultRootElement.getElementIndex(startOffset)
        val (newAbove, newBelow) = editor.inlayModel.blockHeights(line)
        if (newAbove == above && newBelow == below) return false
        above = newAbove
        below = newBelow
        setInsets((baseTop + above).toShort(), leftInset, (baseBottom + below).toShort(), rightInset)
        return true
    }

    fun reflow() {
        applyInlays()
        layoutChanged(X_AXIS)
        layoutChanged(Y_AXIS)
        preferenceChanged(null, true, true)
    }
}

/** A run of text in the editor font and color; inline inlays take room before their character. */
internal class InlayLabelView(elem: Element) : LabelView(elem) {

    private fun inlays(): List<InlayImpl<*>> =
        editor()?.inlayModel?.inlineInlaysIn(startOffset, endOffset) ?: emptyList()

    override fun getFont(): Font {
        val base = (container as? EditorTextPane)?.font ?: return super.getFont()
        val attrs = attributes
        var style = Font.PLAIN
        if (StyleConstants.isBold(attrs)) style = style or Font.BOLD
        if (StyleConstants.isItalic(attrs)) style = style or Font.ITALIC
        return if (style == Font.PLAIN) base else base.deriveFont(style)
    }

    override fun getForeground(): Color {
        if (attributes.isDefined(StyleConstants.Foreground)) return super.getForeground()
        return container?.foreground ?: super.getForeground()
    }

    private fun spanTo(offset: Int, x: Float): Float {
        if (offset <= startOffset) return 0f
        return glyphPainter.getSpan(this, startOffset, offset, tabExpander, x)
    }

    override fun getPreferredSpan(axis: Int): Float {
        val span = super.getPreferredSpan(axis)
        if (axis != X_AXIS) return span
        return span + inlays().sumOf { it.widthInPixels }
    }

    override fun paint(g: Graphics, a: Shape) {
        val list = inlays()
        if (list.isEmpty()) {
            super.paint(g, a)
            return
        }
        checkPainter()
        val alloc = a.bounds
        val tc = container as? EditorTextPane
        val highlighter = tc?.highlighter
        if (tc != null && highlighter is LayeredHighlighter) {
            highlighter.paintLayeredHighlights(g, startOffset, endOffset, a, tc, this)
        }
        g.color = foreground
        var shift = 0
        var segmentStart = startOffset
        for (inlay in list) {
            if (inlay.offset > segmentStart) {
                glyphPainter.paint(this, g, Rectangle(alloc.x + shift, alloc.y, alloc.width, alloc.height), segmentStart, inlay.offset)
                segmentStart = inlay.offset
            }
            val x = alloc.x + shift + spanTo(inlay.offset, alloc.x.toFloat())
            val region = Rectangle2D.Double(x.toDouble(), alloc.y.toDouble(), inlay.widthInPixels.toDouble(), alloc.height.toDouble())
            inlay.paintIn(g as Graphics2D, region, TextAttributes())
            g.color = foreground
            shift += inlay.widthInPixels
        }
        if (segmentStart < endOffset) {
            glyphPainter.paint(this, g, Rectangle(alloc.x + shift, alloc.y, alloc.width, alloc.height), segmentStart, endOffset)
        }
    }

    override fun modelToView(pos: Int, a: Shape, b: Position.Bias): Shape {
        val shape = super.modelToView(pos, a, b)
        val shift = inlays().filter { it.offset <= pos }.sumOf { it.widthInPixels }
        if (shift == 0) return shape
        val r = shape.bounds2D
        return Rectangle2D.Double(r.x + shift, r.y, r.width, r.height)
    }

    override fun viewToModel(x: Float, y: Float, a: Shape, biasReturn: Array<Position.Bias>): Int {
        val list = inlays()
        if (list.isEmpty()) return super.viewToModel(x, y, a, biasReturn)
        val alloc = a.bounds
        var shift = 0
        for (inlay in list) {
            val start = alloc.x + shift + spanTo(inlay.offset, alloc.x.toFloat())
            if (x < start) break
            if (x < start + inlay.widthInPixels) {
                biasReturn[0] = Position.Bias.Forward
                return inlay.offset
            }
            shift += inlay.widthInPixels
        }
        return super.viewToModel(x - shift, y, a, biasReturn)
    }
}
