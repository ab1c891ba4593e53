/*
 * An inlay renderer built around a hint string. It reports a width of zero and a fixed height of
 * 108 scaled pixels, and its paint method draws nothing. The font metrics are requested but do not
 * affect either size.
 */
package com.github.sollerex.cod3.ui

import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.util.ui.JBUI
import java.awt.Font
import java.awt.Graphics2D
import java.awt.geom.Rectangle2D

class HintRenderer(private val text: String) : EditorCustomElementRenderer {
    /**
     * A getter, so each access builds a new 12-point font scaled for the current UI scale.
     */
    private val font: Font
        get() = Font(Font.DIALOG, Font.PLAIN, JBUI.scale(12))

    override fun calcWidthInPixels(inlay: Inlay<*>): Int {
        inlay.editor.contentComponent.getFontMetrics(font)
        return 0
    }

    override fun calcHeightInPixels(inlay: Inlay<*>): Int {
        val metrics = inlay.editor.contentComponent.getFontMetrics(font)
        return JBUI.scale(108)
    }

    override fun paint(
        inlay: Inlay<*>,
        g: Graphics2D,
        targetRegion: Rectangle2D,
        textAttributes: TextAttributes
    ) {
    }
}
