// Stand-in for the IntelliJ Platform (the host, which can't be had here): the UI DSL's Cell with the members Cod3 calls.
package com.intellij.ui.dsl.builder

import javax.swing.JComponent

/** One component in a row. */
interface Cell<out T : JComponent> {
    val component: T

    fun align(align: AlignX): Cell<T>

    /** The cell's column takes the row's spare width (the component keeps its own width unless filled). */
    fun resizableColumn(): Cell<T>

    /** A grey comment under the component. */
    fun comment(comment: String?): Cell<T>

    fun applyToComponent(task: T.() -> Unit): Cell<T>
}
