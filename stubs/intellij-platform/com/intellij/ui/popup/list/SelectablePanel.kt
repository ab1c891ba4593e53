// Stand-in for the IntelliJ Platform (the host, which can't be had here): SelectablePanel with the members Cod3 calls.
package com.intellij.ui.popup.list

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Path2D
import java.awt.geom.RoundRectangle2D
import javax.swing.JPanel

/**
 * A transparent row panel that paints a rounded selection background of [selectionColor] (none
 * when null) with corners of [selectionArc] rounded as [selectionArcCorners] says.
 */
open class SelectablePanel : JPanel(BorderLayout()) {
    var selectionArc: Int = 0
        set(value) { field = value; repaint() }

    var selectionColor: Color? = null
        set(value) { field = value; repaint() }

    var selectionArcCorners: SelectionArcCorners = SelectionArcCorners.ALL
        set(value) { field = value; repaint() }

    init {
        isOpaque = false
    }

    override fun paintComponent(g: Graphics) {
        val color = selectionColor
        if (color != null) {
            val g2 = g.create() as Graphics2D
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                g2.color = color
                val w = width.toDouble()
                val h = height.toDouble()
                val arc = selectionArc.toDouble()
                when (selectionArcCorners) {
                    SelectionArcCorners.ALL -> g2.fill(RoundRectangle2D.Double(0.0, 0.0, w, h, arc, arc))
                    else -> g2.fill(cornerShape(w, h, arc / 2))
                }
            } finally {
                g2.dispose()
            }
        }
        super.paintComponent(g)
    }

    private fun cornerShape(w: Double, h: Double, r: Double): Path2D {
        val top = selectionArcCorners == SelectionArcCorners.TOP
        val bottom = selectionArcCorners == SelectionArcCorners.BOTTOM
        return Path2D.Double().apply {
            if (top) { moveTo(0.0, r); quadTo(0.0, 0.0, r, 0.0); lineTo(w - r, 0.0); quadTo(w, 0.0, w, r) } else { moveTo(0.0, 0.0); lineTo(w, 0.0) }
            if (bottom) { lineTo(w, h - r); quadTo(w, h, w - r, h); lineTo(r, h); quadTo(0.0, h, 0.0, h - r) } else { lineTo(w, h); lineTo(0.0, h) }
            closePath()
        }
    }

    enum class SelectionArcCorners { TOP, BOTTOM, ALL }
}
