// Stand-in for the IntelliJ Platform (the host, which can't be had here): ActionGroup with the members Cod3 calls.
package com.intellij.openapi.actionSystem

import javax.swing.Icon

/** An action holding child actions; a popup group is shown as a sub-menu, a plain one inline. */
abstract class ActionGroup(text: String? = null, description: String? = null, icon: Icon? = null) :
    AnAction(text, description, icon) {

    var isPopup: Boolean = false

    abstract fun getChildren(e: AnActionEvent?): Array<AnAction>

    /** A group is opened, not performed. */
    override fun actionPerformed(e: AnActionEvent) {}
}
