// Stand-in for the IntelliJ Platform (the host, which can't be had here): the InlayModel of EditorImpl. Inline inlays are
// painted by the text views; block inlays get room from the line views and are painted by the text
// pane, or — for embedded components (EditorEmbeddedComponentManager) — are real Swing children of
// the text pane placed in that room.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.InlayModel
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.Disposer
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.geom.Rectangle2D
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.SwingUtilities

class InlayModelImpl internal constructor(private val editor: EditorImpl) : InlayModel {
    private val inlays = CopyOnWriteArrayList<InlayImpl<*>>()

    override fun <T : EditorCustomElementRenderer> addInlineElement(
        offset: Int,
        relatesToPrecedingText: Boolean,
        renderer: T,
    ): Inlay<T>? = add(InlayImpl(editor, renderer, offset, relatesToPrecedingText, Placement.INLINE, 0, null))

    override fun <T : EditorCustomElementRenderer> addBlockElement(
        offset: Int,
        relatesToPrecedingText: Boolean,
        showAbove: Boolean,
        priority: Int,
        renderer: T,
    ): Inlay<T>? {
        val placement = if (showAbove) Placement.ABOVE_LINE else Placement.BELOW_LINE
        return add(InlayImpl(editor, renderer, offset, relatesToPrecedingText, placement, priority, null))
    }

    /** A block inlay whose room is taken by [component], a child of the text pane. */
    internal fun addEmbeddedComponent(
        component: JComponent,
        offset: Int,
        relatesToPrecedingText: Boolean,
        showAbove: Boolean,
        priority: Int,
        fullWidth: Boolean,
    ): Inlay<*>? {
        val renderer = EmbeddedComponentRenderer(component, fullWidth)
        val placement = if (showAbove) Placement.ABOVE_LINE else Placement.BELOW_LINE
        val host = EmbeddedComponentHost(component)
        val inlay = InlayImpl(editor, renderer, offset, relatesToPrecedingText, placement, priority, host)
        host.inlay = inlay
        editor.textPane.add(host)
        return add(inlay)
    }

    private fun <T : EditorCustomElementRenderer> add(inlay: InlayImpl<T>): Inlay<T>? {
        if (editor.isDisposed || inlay.offset !in 0..editor.document.textLength) {
            inlay.embedded?.let { editor.textPane.remove(it) }
            return null
        }
        inlay.measure()
        inlays += inlay
        changed(inlay.offset)
        return inlay
    }

    internal fun removed(inlay: InlayImpl<*>) {
        inlays.remove(inlay)
        inlay.embedded?.let {
            editor.textPane.remove(it)
            editor.textPane.repaint()
        }
        changed(inlay.offset)
    }

    /** Shows a change of the inlay(s) at [offset]: that line is laid out again. */
    internal fun changed(offset: Int) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater { changed(offset) }
            return
        }
        val doc = editor.document
        if (editor.isDisposed) return
        val line = doc.swingDocument.defaultRootElement.getElementIndex(offset.coerceIn(0, doc.textLength))
        editor.textPane.paragraphViews().getOrNull(line)?.reflow()
        editor.textPane.revalidate()
        editor.textPane.repaint()
        editor.scheduleRefresh()
    }

    internal fun documentChanged(offset: Int, oldLength: Int, newLength: Int) {
        for (inlay in inlays) inlay.documentChanged(offset, oldLength, newLength)
    }

    internal fun disposeAll() {
        for (inlay in inlays) Disposer.dispose(inlay)
    }

    /** The inline inlays with offsets in [start, end), in offset order. */
    internal fun inlineInlaysIn(start: Int, end: Int): List<InlayImpl<*>> {
        if (inlays.isEmpty()) return emptyList()
        return inlays.filter { it.placement == Placement.INLINE && it.offset >= start && it.offset < end }
            .sortedBy { it.offset }
    }

    /** The block inlays of [line] on one side, from the top down. */
    private fun blocks(line: Int, above: Boolean): List<InlayImpl<*>> {
        val placement = if (above) Placement.ABOVE_LINE else Placement.BELOW_LINE
        val root = editor.document.swingDocument.defaultRootElement
        val list = inlays.filter { it.placement == placement && root.getElementIndex(it.offset) == line }
        // The higher the priority, the closer to the line.
        return if (above) list.sortedBy { it.priority } else list.sortedByDescending { it.priority }
    }

    /** The room block inlays take above and below [line]. */
    internal fun blockHeights(line: Int): Pair<Int, Int> {
        if (inlays.none { it.placement != Placement.INLINE }) return 0 to 0
        return blocks(line, true).sumOf { it.heightInPixels } to blocks(line, false).sumOf { it.heightInPixels }
    }

    /** Where a block inlay is shown, in text pane coordinates. */
    internal fun blockBounds(inlay: InlayImpl<*>): Rectangle? {
        val doc = editor.document
        val line = doc.getLineNumber(inlay.offset.coerceIn(0, doc.textLength))
        val pane = editor.textPane
        val x = pane.insets.left
        if (inlay.placement == Placement.ABOVE_LINE) {
            val row = pane.rectAt(doc.getLineStartOffset(line)) ?: return null
            val list = blocks(line, true)
            var y = row.y - list.sumOf { it.heightInPixels }
            for (other in list) {
                if (other === inlay) return Rectangle(x, y, inlay.widthInPixels, inlay.heightInPixels)
                y += other.heightInPixels
            }
        } else {
            val row = pane.rectAt(doc.getLineEndOffset(line)) ?: return null
            var y = row.y + row.height
            for (other in blocks(line, false)) {
                if (other === inlay) return Rectangle(x, y, inlay.widthInPixels, inlay.heightInPixels)
                y += other.heightInPixels
            }
        }
        return null
    }

    internal fun paintBlockInlays(g: Graphics2D) {
        val clip = g.clipBounds
        for (inlay in inlays) {
            if (inlay.placement == Placement.INLINE || inlay.embedded != null) continue
            val bounds = blockBounds(inlay) ?: continue
            if (clip != null && !clip.intersects(bounds)) continue
            inlay.paintIn(g, Rectangle2D.Double(bounds.x.toDouble(), bounds.y.toDouble(), bounds.width.toDouble(), bounds.height.toDouble()), TextAttributes())
        }
    }

    /** Puts every embedded component in its inlay's room. */
    internal fun layoutComponents() {
        for (inlay in inlays) {
            val host = inlay.embedded ?: continue
            val bounds = blockBounds(inlay)
            if (bounds == null) {
                host.isVisible = false
                continue
            }
            host.isVisible = true
            if (host.bounds != bounds) {
                host.bounds = bounds
                host.revalidate()
            }
        }
    }

    /** After edits: lines whose block inlays changed get their room again; components move. */
    internal fun refreshViews() {
        // Runs with no inlays left too: a line made while an edit moved an inlay may still keep its room.
        var any = false
        for (view in editor.textPane.paragraphViews()) {
            if (view.applyInlays()) {
                view.reflow()
                any = true
            }
        }
        if (any) editor.textPane.revalidate()
        editor.textPane.repaint()
        layoutComponents()
    }
}

/** Where an inlay is shown: inside its line, or as a band above or below it. */
enum class Placement { INLINE, ABOVE_LINE, BELOW_LINE }

class InlayImpl<T : EditorCustomElementRenderer> internal constructor(
    override val editor: EditorImpl,
    val renderer: T,
    offset: Int,
    val isRelatedToPrecedingText: Boolean,
    val placement: Placement,
    internal val priority: Int,
    internal val embedded: EmbeddedComponentHost?,
) : Inlay<T> {
    @Volatile
    override var offset: Int = offset
        private set

    @Volatile
    private var valid = true

    override val isValid: Boolean get() = valid && !editor.isDisposed

    var widthInPixels: Int = 0
        private set

    var heightInPixels: Int = 0
        private set

    internal fun measure() {
        widthInPixels = renderer.calcWidthInPixels(this).coerceAtLeast(0)
        heightInPixels = if (placement == Placement.INLINE) 0 else renderer.calcHeightInPixels(this).coerceAtLeast(0)
    }

    /** Asks the renderer for the size again and shows it. */
    fun update() {
        if (!valid) return
        val oldWidth = widthInPixels
        val oldHeight = heightInPixels
        measure()
        if (oldWidth != widthInPixels || oldHeight != heightInPixels) {
            editor.inlayModel.changed(offset)
        } else {
            editor.textPane.repaint()
            editor.inlayModel.layoutComponents()
        }
    }

    override fun dispose() {
        if (!valid) return
        valid = false
        editor.inlayModel.removed(this)
        // Runs what was registered on this inlay with Disposer (a no-op when Disposer started this).
        Disposer.dispose(this)
    }

    internal fun paintIn(g: Graphics2D, region: Rectangle2D, attributes: TextAttributes) {
        val g2 = g.create() as Graphics2D
        try {
            renderer.paint(this, g2, region, attributes)
        } catch (t: Throwable) {
            com.intellij.openapi.diagnostic.Logger.getInstance(InlayImpl::class.java).warn("Inlay renderer $renderer failed", t)
        } finally {
            g2.dispose()
        }
    }

    /** The text [offset, offset + oldLength) was replaced by newLength characters. */
    internal fun documentChanged(changeOffset: Int, oldLength: Int, newLength: Int) {
        val o = offset
        offset = when {
            o < changeOffset -> o
            o == changeOffset && oldLength == 0 -> if (isRelatedToPrecedingText) o else o + newLength
            o <= changeOffset + oldLength -> changeOffset
            else -> o + newLength - oldLength
        }
    }

    override fun toString(): String = "Inlay($placement, offset=$offset, renderer=$renderer)"
}
