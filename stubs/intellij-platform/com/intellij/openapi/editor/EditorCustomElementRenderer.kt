// Stand-in for the IntelliJ Platform (the host, which can't be had here): EditorCustomElementRenderer with the members Cod3 implements.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.geom.Rectangle2D

/**
 * Sizes and paints an inlay. The editor calls the Graphics2D form; by default it hands over to the
 * Graphics form, so a renderer overrides whichever it likes.
 */
interface EditorCustomElementRenderer {
    fun calcWidthInPixels(inlay: Inlay<*>): Int

    /** Defaults to one line of the editor. */
    fun calcHeightInPixels(inlay: Inlay<*>): Int = inlay.editor.lineHeight

    fun paint(inlay: Inlay<*>, g: Graphics, targetRegion: Rectangle, textAttributes: TextAttributes) {}

    fun paint(inlay: Inlay<*>, g: Graphics2D, targetRegion: Rectangle2D, textAttributes: TextAttributes) {
        paint(inlay, g as Graphics, targetRegion.bounds, textAttributes)
    }
}
