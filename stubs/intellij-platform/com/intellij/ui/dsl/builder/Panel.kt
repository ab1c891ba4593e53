// Stand-in for the IntelliJ Platform (the host, which can't be had here): the UI DSL's Panel with the members Cod3 calls.
package com.intellij.ui.dsl.builder

/** A column of rows and groups, laid out when the enclosing [panel] block ends. */
interface Panel {
    /** A row; a [label] goes into the label column on its left. */
    fun row(label: String? = null, init: Row.() -> Unit): Row

    /** A titled section whose rows are indented under the title. */
    fun group(title: String? = null, indent: Boolean = true, init: Panel.() -> Unit): Row

    /** A titled section that starts collapsed; clicking the title shows or hides its rows. */
    fun collapsibleGroup(title: String, indent: Boolean = true, init: Panel.() -> Unit): Row
}
