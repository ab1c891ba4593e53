// Stand-in for the IntelliJ Platform (the host, which can't be had here): VisibleAreaEvent, what a VisibleAreaListener hears.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Editor
import java.awt.Rectangle
import java.util.EventObject

/** The visible part of [editor] moved or resized from [oldRectangle] to [newRectangle]. */
class VisibleAreaEvent(
    val editor: Editor,
    val oldRectangle: Rectangle?,
    val newRectangle: Rectangle,
) : EventObject(editor)
