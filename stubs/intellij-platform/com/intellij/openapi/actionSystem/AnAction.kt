// Stand-in for the IntelliJ Platform (the host, which can't be had here): AnAction with the members Cod3 calls.
package com.intellij.openapi.actionSystem

import javax.swing.Icon

/**
 * A user command. The host asks update() how it should look (on a copy of templatePresentation made
 * for the place it is shown in) and calls actionPerformed() when the user invokes it.
 */
abstract class AnAction(text: String? = null, description: String? = null, icon: Icon? = null) {

    val templatePresentation: Presentation = Presentation(text).also {
        it.description = description
        it.icon = icon
    }

    open fun update(e: AnActionEvent) {}

    abstract fun actionPerformed(e: AnActionEvent)

    open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    /** Whether a toolbar shows the text next to the icon. */
    open fun displayTextInToolbar(): Boolean = false

    override fun toString(): String = templatePresentation.text ?: javaClass.name
}
