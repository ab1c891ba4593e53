// Stand-in for the IntelliJ Platform (the host, which can't be had here): ActionManager with the members Cod3 calls.
package com.intellij.openapi.actionSystem

import com.intellij.standin.StandInActionManager

/**
 * The registry of actions by id (the plug-in's <actions> from plugin.xml are registered on first use)
 * and the factory of action menus and toolbars.
 */
abstract class ActionManager {
    abstract fun getAction(actionId: String): AnAction?

    abstract fun registerAction(actionId: String, action: AnAction)

    abstract fun createActionPopupMenu(place: String, group: ActionGroup): ActionPopupMenu

    abstract fun createActionToolbar(place: String, group: ActionGroup, horizontal: Boolean): ActionToolbar

    companion object {
        @JvmStatic
        fun getInstance(): ActionManager = StandInActionManager
    }
}
