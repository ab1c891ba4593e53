// Stand-in for the IntelliJ Platform (the host, which can't be had here): ToolWindow with the members Cod3 and its factory use.
package com.intellij.openapi.wm

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project
import com.intellij.ui.content.ContentManager
import javax.swing.Icon
import javax.swing.JComponent

/** A tool window: a title bar (id, selected content's name, title actions) over its contents. */
interface ToolWindow {
    val id: String
    val project: Project
    val contentManager: ContentManager

    /** The whole tool window: title bar and contents. */
    val component: JComponent

    val isVisible: Boolean
    var isAvailable: Boolean
    var stripeTitle: String
    var icon: Icon?

    /** Small buttons in the title bar, in this order. */
    fun setTitleActions(actions: List<AnAction>)

    /** Shows the window (its contents are made on the first show), then runs [runnable]. */
    fun show(runnable: Runnable? = null)

    fun hide(runnable: Runnable? = null)

    /** Shows the window and focuses its selected content, then runs [runnable]. */
    fun activate(runnable: Runnable?)
}
