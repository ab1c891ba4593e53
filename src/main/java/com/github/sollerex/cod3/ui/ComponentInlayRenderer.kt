package com.github.sollerex.cod3.ui

import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Graphics
import java.awt.Rectangle
import javax.swing.JComponent
import javax.swing.RepaintManager

/**
 * Renderer для встраивания Swing‑компонента в inlay.
 *
 * Поведение размеров:
 *  - базируется на JComponent.getPreferredSize();
 *  - в paint() компонент получает bounds(0,0,width,height) и просто paint(g2d).
 */
class ComponentInlayRenderer(
    private val component: JComponent
) : EditorCustomElementRenderer {

    /**
     * Inlay size comes from the preferred size, which matches the bounds set in paint.
     */
    override fun calcWidthInPixels(inlay: Inlay<*>): Int {
        return component.preferredSize.width
    }

    override fun calcHeightInPixels(inlay: Inlay<*>): Int {
        return component.preferredSize.height
    }

    override fun paint(
        inlay: Inlay<*>,
        g: Graphics,
        targetRegion: Rectangle,
        textAttributes: TextAttributes
    ) {
        // A copy, so the translation does not leak into the editor's graphics. It is disposed in
        // finally.
        val g2d = g.create()
        try {
            // Смещаем систему координат в верхний левый угол inlay
            g2d.translate(targetRegion.x, targetRegion.y)

            // Убедимся, что компонент имеет все нужные размеры
            component.setBounds(0,
                0,
                component.preferredSize.width,
                component.preferredSize.height
            )
            // The component has no parent to lay it out, so its children are placed here.
            component.doLayout()

            val repaintManager = RepaintManager.currentManager(component)
            @Suppress("DEPRECATION")
            val doubleBufferingEnabled = repaintManager.isDoubleBufferingEnabled

            // The component paints straight onto the editor's graphics. The manager's setting is
            // shared, so it is restored even if paint throws.
            repaintManager.isDoubleBufferingEnabled = false
            try {
                // Компонент должен сам себя отрисовать.
                component.paint(g2d)
            } finally {
                repaintManager.isDoubleBufferingEnabled = doubleBufferingEnabled
            }
        } finally {
            g2d.dispose()
        }
    }
}
