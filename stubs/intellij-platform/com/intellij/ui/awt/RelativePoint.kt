// Stand-in for the IntelliJ Platform (the host, which can't be had here): RelativePoint with the members Cod3 calls.
package com.intellij.ui.awt

import java.awt.Component
import java.awt.Point
import javax.swing.SwingUtilities

/** A point given relative to a component; [screenPoint] converts it to screen coordinates. */
class RelativePoint(val component: Component, val point: Point) {
    val screenPoint: Point
        get() {
            val p = Point(point)
            SwingUtilities.convertPointToScreen(p, component)
            return p
        }

    /** The point in [target]'s coordinates. */
    fun getPoint(target: Component): Point = SwingUtilities.convertPoint(component, point, target)

    companion object {
        /** The point just below the component's bottom-left corner. */
        @JvmStatic
        fun getSouthWestOf(component: Component): RelativePoint = RelativePoint(component, Point(0, component.height))

        /** The component's top-left corner. */
        @JvmStatic
        fun getNorthWestOf(component: Component): RelativePoint = RelativePoint(component, Point(0, 0))
    }
}
