// Stand-in for the IntelliJ Platform (the host, which can't be had here): ActionToolbar, a row of buttons for an action group.
package com.intellij.openapi.actionSystem

import javax.swing.JComponent

/** A row (or column) of buttons for an action group; the buttons follow their actions' update(). */
interface ActionToolbar {
    val component: JComponent

    /** The component whose data context the actions get (default: the toolbar itself). */
    var targetComponent: JComponent?

    fun updateActionsImmediately()
}
