// Stand-in for the IntelliJ Platform (the host, which can't be had here): JBLabel with the members Cod3 calls.
package com.intellij.ui.components

import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.SwingConstants

/** A plain JLabel. */
open class JBLabel(text: String?, icon: Icon?, horizontalAlignment: Int) : JLabel(text, icon, horizontalAlignment) {
    constructor() : this("", null, SwingConstants.LEADING)
    constructor(text: String?) : this(text, null, SwingConstants.LEADING)
    constructor(icon: Icon?) : this(null, icon, SwingConstants.CENTER)
}
