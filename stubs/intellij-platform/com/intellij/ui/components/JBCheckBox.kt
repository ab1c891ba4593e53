// Stand-in for the IntelliJ Platform (the host, which can't be had here): JBCheckBox with the members Cod3 calls.
package com.intellij.ui.components

import javax.swing.JCheckBox

/** A plain JCheckBox. */
open class JBCheckBox(text: String?) : JCheckBox(text) {
    constructor() : this(null)
}
