// Stand-in for the IntelliJ Platform (the host, which can't be had here): JBTextArea with the members Cod3 calls.
package com.intellij.ui.components

import javax.swing.JTextArea

/** A plain JTextArea. */
open class JBTextArea(text: String?, rows: Int, columns: Int) : JTextArea(text, rows, columns) {
    constructor() : this(null, 0, 0)
}
