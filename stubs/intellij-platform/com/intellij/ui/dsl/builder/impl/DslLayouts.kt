// Stand-in for the IntelliJ Platform (the host, which can't be had here): the layout managers behind the UI DSL's panels and rows.
package com.intellij.ui.dsl.builder.impl

import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.LayoutManager2

/**
 * Lays out a panel's lines top to bottom, each at its preferred height. A line is either a
 * labelled row (label in a shared label column, content in the rest), a line placed in the content
 * column (a labelled row's comment), or a full-width line (unlabelled rows, group titles, group
 * bodies, comments) with an optional left indent. Widths follow the container; heights never
 * shrink below the preferred ones, so narrow windows clip instead of squashing rows.
 */
internal class LinesLayout : LayoutManager2 {
    class Line(
        val label: Component?,
        val content: Component,
        val inContentColumn: Boolean,
        val indent: Int,
        val topGap: Int,
    )

    private val lines = mutableListOf<Line>()
    private val labelGap = 10

    fun addLine(line: Line) {
        lines += line
    }

    private fun labelColumnWidth(): Int =
        lines.filter { it.label != null && it.label.isVisible }.maxOfOrNull { it.label!!.preferredSize.width + labelGap } ?: 0

    private fun visibleLines() = lines.filter { it.content.isVisible }

    override fun preferredLayoutSize(parent: Container): Dimension {
        synchronized(parent.treeLock) {
            val labelCol = labelColumnWidth()
            var width = 0
            var height = 0
            visibleLines().forEachIndexed { i, line ->
                val pref = line.content.preferredSize
                val x = line.indent + if (line.label != null || line.inContentColumn) labelCol else 0
                width = maxOf(width, x + pref.width)
                height += (if (i == 0) 0 else line.topGap) + lineHeight(line)
            }
            val insets = parent.insets
            return Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom)
        }
    }

    override fun minimumLayoutSize(parent: Container): Dimension =
        Dimension(0, preferredLayoutSize(parent).height)

    override fun maximumLayoutSize(target: Container): Dimension = Dimension(Int.MAX_VALUE, Int.MAX_VALUE)

    private fun lineHeight(line: Line): Int =
        maxOf(line.content.preferredSize.height, line.label?.preferredSize?.height ?: 0)

    override fun layoutContainer(parent: Container) {
        synchronized(parent.treeLock) {
            val insets = parent.insets
            val labelCol = labelColumnWidth()
            val width = parent.width - insets.left - insets.right
            var y = insets.top
            visibleLines().forEachIndexed { i, line ->
                if (i > 0) y += line.topGap
                val h = lineHeight(line)
                val x = line.indent + if (line.label != null || line.inContentColumn) labelCol else 0
                val contentHeight = line.content.preferredSize.height
                line.content.setBounds(insets.left + x, y, maxOf(0, width - x), contentHeight)
                line.label?.let { label ->
                    val lh = label.preferredSize.height
                    // A tall content (a text area) keeps its label at the top; otherwise the label is centred.
                    val ly = if (contentHeight > 40) y + 4 else y + (h - lh) / 2
                    label.setBounds(insets.left + line.indent, ly, minOf(label.preferredSize.width, maxOf(0, width - line.indent)), lh)
                }
                y += h
            }
        }
    }

    override fun addLayoutComponent(comp: Component?, constraints: Any?) = Unit
    override fun addLayoutComponent(name: String?, comp: Component?) = Unit
    override fun removeLayoutComponent(comp: Component?) {
        lines.removeAll { it.content === comp || it.label === comp }
    }
    override fun getLayoutAlignmentX(target: Container?): Float = 0f
    override fun getLayoutAlignmentY(target: Container?): Float = 0f
    override fun invalidateLayout(target: Container?) = Unit
}

/**
 * Lays out a row's cells left to right with a gap. Spare width goes to the filled cells (or to
 * the space after a resizable column, or before a right-aligned cell); missing width is taken from
 * the filled cells first, then from the others down to their minimum widths. Each cell keeps its
 * preferred height; it is centred in a low row and top-aligned in a tall one.
 */
internal class CellsLayout(private val gap: Int = 6) : LayoutManager2 {
    class Slot(val component: Component, val fill: Boolean, val right: Boolean, val resizable: Boolean)

    private val slots = mutableListOf<Slot>()

    fun addSlot(slot: Slot) {
        slots += slot
    }

    private fun visible() = slots.filter { it.component.isVisible }

    override fun preferredLayoutSize(parent: Container): Dimension {
        synchronized(parent.treeLock) {
            val v = visible()
            val width = v.sumOf { it.component.preferredSize.width } + gap * maxOf(0, v.size - 1)
            val height = v.maxOfOrNull { it.component.preferredSize.height } ?: 0
            val insets = parent.insets
            return Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom)
        }
    }

    override fun minimumLayoutSize(parent: Container): Dimension {
        synchronized(parent.treeLock) {
            val v = visible()
            val width = v.sumOf { minOf(it.component.minimumSize.width, it.component.preferredSize.width) } + gap * maxOf(0, v.size - 1)
            return Dimension(width, preferredLayoutSize(parent).height)
        }
    }

    override fun maximumLayoutSize(target: Container): Dimension = Dimension(Int.MAX_VALUE, Int.MAX_VALUE)

    override fun layoutContainer(parent: Container) {
        synchronized(parent.treeLock) {
            val v = visible()
            if (v.isEmpty()) return
            val insets = parent.insets
            val available = parent.width - insets.left - insets.right - gap * (v.size - 1)
            val widths = IntArray(v.size) { v[it].component.preferredSize.width }
            val spaceBefore = IntArray(v.size)
            val spaceAfter = IntArray(v.size)
            var extra = available - widths.sum()
            if (extra > 0) {
                val fills = v.indices.filter { v[it].fill }
                val pushers = v.indices.filter { !v[it].fill && (v[it].right || v[it].resizable) }
                when {
                    fills.isNotEmpty() -> fills.forEachIndexed { n, i -> widths[i] += extra / fills.size + if (n < extra % fills.size) 1 else 0 }
                    pushers.isNotEmpty() -> pushers.forEachIndexed { n, i ->
                        val share = extra / pushers.size + if (n < extra % pushers.size) 1 else 0
                        if (v[i].right) spaceBefore[i] += share else spaceAfter[i] += share
                    }
                }
            } else if (extra < 0) {
                val order = v.indices.sortedBy { if (v[it].fill) 0 else 1 }
                for (i in order) {
                    if (extra >= 0) break
                    val min = minOf(v[i].component.minimumSize.width, widths[i])
                    val take = minOf(widths[i] - min, -extra)
                    widths[i] -= take
                    extra += take
                }
            }
            val rowHeight = parent.height - insets.top - insets.bottom
            var x = insets.left
            v.forEachIndexed { i, slot ->
                x += spaceBefore[i]
                val h = minOf(slot.component.preferredSize.height, maxOf(rowHeight, 0))
                // In a tall row (a text area beside a button) small cells sit at the top, else centred.
                val y = if (rowHeight > 40) 0 else (rowHeight - h) / 2
                slot.component.setBounds(x, insets.top + y, widths[i], h)
                x += widths[i] + spaceAfter[i] + gap
            }
        }
    }

    override fun addLayoutComponent(comp: Component?, constraints: Any?) = Unit
    override fun addLayoutComponent(name: String?, comp: Component?) = Unit
    override fun removeLayoutComponent(comp: Component?) {
        slots.removeAll { it.component === comp }
    }
    override fun getLayoutAlignmentX(target: Container?): Float = 0f
    override fun getLayoutAlignmentY(target: Container?): Float = 0f
    override fun invalidateLayout(target: Container?) = Unit
}
