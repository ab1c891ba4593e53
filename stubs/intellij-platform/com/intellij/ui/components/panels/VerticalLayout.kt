// Stand-in for the IntelliJ Platform (the host, which can't be had here): VerticalLayout with the members Cod3 calls.
package com.intellij.ui.components.panels

import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.LayoutManager

/**
 * Stacks the visible children top to bottom, [gap] pixels apart, each stretched to the
 * container's width at its preferred height.
 */
class VerticalLayout(private val gap: Int) : LayoutManager {
    override fun addLayoutComponent(name: String?, comp: Component?) = Unit
    override fun removeLayoutComponent(comp: Component?) = Unit

    override fun preferredLayoutSize(parent: Container): Dimension = size(parent) { it.preferredSize }

    override fun minimumLayoutSize(parent: Container): Dimension = size(parent) { it.minimumSize }

    private fun size(parent: Container, of: (Component) -> Dimension): Dimension {
        synchronized(parent.treeLock) {
            var w = 0
            var h = 0
            var count = 0
            for (c in parent.components) {
                if (!c.isVisible) continue
                val d = of(c)
                w = maxOf(w, d.width)
                h += d.height
                count++
            }
            if (count > 1) h += gap * (count - 1)
            val i = parent.insets
            return Dimension(w + i.left + i.right, h + i.top + i.bottom)
        }
    }

    override fun layoutContainer(parent: Container) {
        synchronized(parent.treeLock) {
            val i = parent.insets
            val width = parent.width - i.left - i.right
            var y = i.top
            for (c in parent.components) {
                if (!c.isVisible) continue
                val h = c.preferredSize.height
                c.setBounds(i.left, y, width, h)
                y += h + gap
            }
        }
    }
}
