// Stand-in for the IntelliJ Platform (the host, which can't be had here): the UI DSL's Row with the members Cod3 calls.
package com.intellij.ui.dsl.builder

import java.awt.event.ActionEvent
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel

/** One line of cells, left to right. */
interface Row {
    fun <T : JComponent> cell(component: T): Cell<T>

    fun label(text: String): Cell<JLabel>

    fun button(text: String, actionListener: (event: ActionEvent) -> Unit): Cell<JButton>

    /** A grey comment line under the row (under the group, for a group's row). */
    fun comment(comment: String): Row
}
