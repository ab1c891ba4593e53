// Stand-in for the IntelliJ Platform (the host, which can't be had here): JBScrollPane with the members Cod3 calls.
package com.intellij.ui.components

import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.LayoutManager
import java.awt.Point
import javax.swing.JScrollPane
import javax.swing.JViewport
import javax.swing.Scrollable
import javax.swing.ViewportLayout

/**
 * A JScrollPane that scrolls by a text line per wheel notch rather than a pixel. With the horizontal
 * scroll bar set to NEVER, a view that is not Scrollable is fitted to the viewport's width (so wrapped
 * chat content stays inside the visible area) and only grows downwards.
 */
open class JBScrollPane(view: Component?) : JScrollPane(view) {
    constructor() : this(null)

    init {
        verticalScrollBar.unitIncrement = 16
        horizontalScrollBar.unitIncrement = 16
    }

    override fun createViewport(): JViewport = object : JViewport() {
        override fun createLayoutManager(): LayoutManager = object : ViewportLayout() {
            override fun layoutContainer(parent: Container) {
                val viewport = parent as JViewport
                val view = viewport.view
                if (view == null || view is Scrollable || horizontalScrollBarPolicy != HORIZONTAL_SCROLLBAR_NEVER) {
                    super.layoutContainer(parent)
                    return
                }
                if (view.width != viewport.width) view.setSize(viewport.width, view.height)
                val height = maxOf(view.preferredSize.height, viewport.height)
                viewport.viewPosition = Point(0, viewport.viewPosition.y.coerceIn(0, maxOf(0, height - viewport.height)))
                viewport.viewSize = Dimension(viewport.width, height)
            }
        }
    }
}
