/*
 * Paints the rounded frame around the input area. paintComponent fills a rounded rectangle with
 * the renderer's input background and strokes its outline. The stroke is thicker and in the focus
 * colour while the renderer reports the editor focused. paintChildren then clips the children to a
 * slightly smaller rounded shape, so their square corners don't spill past the frame. The panel is
 * non-opaque, so only the drawn shape shows behind it.
 */
package com.github.sollerex.cod3.toolWindow.chat.ui

import com.intellij.ui.JBColor
import com.intellij.ui.components.JBPanel
import com.intellij.util.ui.JBUI

internal class InputWithChangesPanel(
    topStack: javax.swing.JPanel,
    inputBar: javax.swing.JComponent,
    private val renderer: ChatInputSurfaceRenderer,
    layout: java.awt.BorderLayout,
) : JBPanel<JBPanel<*>>(layout) {
    init {
        isOpaque = false
        add(topStack, java.awt.BorderLayout.NORTH)
        add(inputBar, java.awt.BorderLayout.CENTER)
    }

    override fun paintComponent(g: java.awt.Graphics) {
        // Draws on a copy so the hints, colour and stroke set here don't leak into the shared
        // Graphics; the copy is disposed in finally.
        val g2 = g.create() as java.awt.Graphics2D
        try {
            g2.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON)
            val arc = JBUI.scale(24).toFloat()
            val w = width.toFloat()
            val h = height.toFloat()
            // Focus is read on every paint, so a repaint is needed for the border to follow focus
            // changes.
            val focused = renderer.isEditorFocused()
            val strokeWidth = if (focused) 1.5f else 1.0f
            // An outline is centred on its path, so insetting by half the stroke keeps it inside
            // the bounds: 1.5f gives 0.75f, and the line then spans 0 to 1.5.
            val inset = strokeWidth / 2.0f

            g2.color = renderer.inputBackground
            g2.fill(java.awt.geom.RoundRectangle2D.Float(0f, 0f, w, h, arc, arc))

            g2.color = if (focused) {
                JBUI.CurrentTheme.Focus.defaultButtonColor()
            } else {
                JBColor(0x3A3D46, 0x3A3D46)
            }
            g2.stroke = java.awt.BasicStroke(strokeWidth, java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND)
            g2.draw(
                java.awt.geom.RoundRectangle2D.Float(
                    inset,
                    inset,
                    (w - strokeWidth).coerceAtLeast(0f),
                    (h - strokeWidth).coerceAtLeast(0f),
                    (arc - inset).coerceAtLeast(0f),
                    (arc - inset).coerceAtLeast(0f),
                )
            )
        } finally {
            g2.dispose()
        }
    }

    override fun paintChildren(g: java.awt.Graphics) {
        val g2 = g.create() as java.awt.Graphics2D
        try {
            val arc = JBUI.scale(24).toFloat()
            // The clip sits one scaled pixel in from each edge, e.g. at scale 1 the 24 arc shrinks
            // to 22, keeping children inside the stroked border.
            val inset = JBUI.scale(1).toFloat()
            g2.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON)
            g2.clip = java.awt.geom.RoundRectangle2D.Float(
                inset,
                inset,
                (width - inset * 2f).coerceAtLeast(0f),
                (height - inset * 2f).coerceAtLeast(0f),
                (arc - inset * 2f).coerceAtLeast(0f),
                (arc - inset * 2f).coerceAtLeast(0f),
            )
            super.paintChildren(g2)
        } finally {
            g2.dispose()
        }
    }
}
