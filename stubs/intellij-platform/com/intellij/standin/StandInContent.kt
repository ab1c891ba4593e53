// Stand-in for the IntelliJ Platform (the host, which can't be had here): the Content that ContentFactory makes.
package com.intellij.standin

import com.intellij.openapi.Disposable
import com.intellij.ui.content.Content
import javax.swing.Icon
import javax.swing.JComponent

/** A tool window tab; changes to its name, icon or closeability are shown by its manager at once. */
class StandInContent(override val component: JComponent, displayName: String?) : Content {
    private var disposer: Disposable? = null

    internal var owner: StandInContentManager? = null

    override var displayName: String? = displayName
        set(value) {
            field = value
            owner?.contentChanged(this)
        }

    override var icon: Icon? = null
        set(value) {
            field = value
            owner?.contentChanged(this)
        }

    override var isCloseable: Boolean = true
        set(value) {
            field = value
            owner?.contentChanged(this)
        }

    override var preferredFocusableComponent: JComponent? = null

    override fun setDisposer(disposer: Disposable) {
        this.disposer = disposer
    }

    override fun getDisposer(): Disposable? = disposer

    override fun toString(): String = "Content($displayName)"
}
