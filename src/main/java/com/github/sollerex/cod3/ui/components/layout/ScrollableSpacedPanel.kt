package com.github.sollerex.cod3.ui.components.layout

import com.intellij.util.ui.JBUI
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.LayoutManager
import java.awt.Rectangle
import javax.swing.JPanel
import javax.swing.JViewport
import javax.swing.Scrollable

/**
 * A single row of components, left to right, with gap scaled pixels between visible children and
 * each child centred vertically at its preferred size. As the view of a scroll pane it scrolls
 * sideways and always takes the viewport's height.
 */
class ScrollableSpacedPanel(private val gap: Int) : JPanel(), Scrollable {

    init {
        layout = SpacedRowLayout()
        isOpaque = false
    }

    override fun getPreferredScrollableViewportSize(): Dimension = preferredSize

    override fun getScrollableUnitIncrement(visibleRect: Rectangle, orientation: Int, direction: Int): Int =
        JBUI.scale(16)

    override fun getScrollableBlockIncrement(visibleRect: Rectangle, orientation: Int, direction: Int): Int =
        visibleRect.width.coerceAtLeast(1)

    /**
     * The row fills the viewport while it fits and scrolls once it is wider.
     */
    override fun getScrollableTracksViewportWidth(): Boolean {
        val viewport = parent as? JViewport ?: return false
        return viewport.width > preferredSize.width
    }

    override fun getScrollableTracksViewportHeight(): Boolean = true

    private inner class SpacedRowLayout : LayoutManager {
        override fun addLayoutComponent(name: String?, comp: Component?) {}

        override fun removeLayoutComponent(comp: Component?) {}

        override fun preferredLayoutSize(parent: Container): Dimension {
            val visible = parent.components.filter { it.isVisible }
            val scaledGap = JBUI.scale(gap)
            val width = visible.sumOf { it.preferredSize.width } + scaledGap * (visible.size - 1).coerceAtLeast(0)
            val height = visible.maxOfOrNull { it.preferredSize.height } ?: 0
            val insets = parent.insets
            return Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom)
        }

        override fun minimumLayoutSize(parent: Container): Dimension = preferredLayoutSize(parent)

        override fun layoutContainer(parent: Container) {
            val insets = parent.insets
            val availableHeight = (parent.height - insets.top - insets.bottom).coerceAtLeast(0)
            val scaledGap = JBUI.scale(gap)
            var x = insets.left
            parent.components.filter { it.isVisible }.forEach { child ->
                val preferred = child.preferredSize
                val childHeight = preferred.height.coerceAtMost(availableHeight)
                val y = insets.top + (availableHeight - childHeight) / 2
                child.setBounds(x, y, preferred.width, childHeight)
                x += preferred.width + scaledGap
            }
        }
    }
}
