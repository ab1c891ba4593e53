// Stand-in for the IntelliJ Platform (the host, which can't be had here): Content, one tab of a tool window.
package com.intellij.ui.content

import com.intellij.openapi.Disposable
import javax.swing.Icon
import javax.swing.JComponent

/** One tab of a tool window: its component, tab name, and what is disposed when it is closed. */
interface Content {
    val component: JComponent
    var displayName: String?
    var icon: Icon?
    var isCloseable: Boolean
    var preferredFocusableComponent: JComponent?

    /** Disposed when the content is removed with dispose = true. */
    fun setDisposer(disposer: Disposable)
    fun getDisposer(): Disposable?
}
