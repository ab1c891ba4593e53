// Stand-in for the IntelliJ Platform (the host, which can't be had here): DefaultActionGroup with the members Cod3 calls.
package com.intellij.openapi.actionSystem

import java.util.concurrent.CopyOnWriteArrayList

/** An action group holding a plain list of actions. */
open class DefaultActionGroup() : ActionGroup() {
    private val children = CopyOnWriteArrayList<AnAction>()

    constructor(actions: List<AnAction>) : this() {
        actions.forEach { add(it) }
    }

    constructor(shortName: String?, popup: Boolean) : this() {
        templatePresentation.text = shortName
        isPopup = popup
    }

    fun add(action: AnAction) {
        children.add(action)
    }

    fun addAll(actions: Collection<AnAction>) {
        children.addAll(actions)
    }

    fun addSeparator(separatorText: String? = null) {
        add(if (separatorText == null) Separator.getInstance() else Separator(separatorText))
    }

    fun removeAll() {
        children.clear()
    }

    override fun getChildren(e: AnActionEvent?): Array<AnAction> = children.toTypedArray()
}
