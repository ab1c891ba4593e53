// Stand-in for the IntelliJ Platform (the host, which can't be had here): ScrollingModel with the members Cod3 calls.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.event.VisibleAreaListener
import java.awt.Rectangle

/** The part of the editor that is scrolled into view. */
interface ScrollingModel {
    /** The visible rectangle in contentComponent coordinates. */
    val visibleArea: Rectangle

    fun scrollToCaret(scrollType: ScrollType)
    fun addVisibleAreaListener(listener: VisibleAreaListener)
    fun removeVisibleAreaListener(listener: VisibleAreaListener)
}
