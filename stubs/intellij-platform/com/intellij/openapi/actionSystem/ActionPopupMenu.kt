// Stand-in for the IntelliJ Platform (the host, which can't be had here): ActionPopupMenu with the members Cod3 calls.
package com.intellij.openapi.actionSystem

import javax.swing.JComponent
import javax.swing.JPopupMenu

/** A context menu made from an action group; its items are built (and updated) each time it opens. */
interface ActionPopupMenu {
    val component: JPopupMenu

    /** The component whose data context the actions get (default: the component the menu is shown on). */
    fun setTargetComponent(component: JComponent)
}
