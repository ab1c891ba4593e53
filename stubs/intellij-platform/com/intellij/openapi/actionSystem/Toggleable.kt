// Stand-in for the IntelliJ Platform (the host, which can't be had here): Toggleable with the members Cod3 calls.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.util.Key

/** Marks an action with an on/off state; the state lives in its presentation and menus show it as a check mark. */
interface Toggleable {
    companion object {
        @JvmField
        val SELECTED_KEY: Key<Boolean> = Key.create("selected")

        @JvmStatic
        fun setSelected(presentation: Presentation, selected: Boolean) {
            presentation.putClientProperty(SELECTED_KEY, selected)
        }

        @JvmStatic
        fun isSelected(presentation: Presentation): Boolean = presentation.getClientProperty(SELECTED_KEY) == true
    }
}
