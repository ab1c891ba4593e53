// Stand-in for the IntelliJ Platform (the host, which can't be had here): ValidationInfo with the members Cod3 calls.
package com.intellij.openapi.ui

import javax.swing.JComponent

/** A validation failure: the [message] to show and the [component] it is about. */
class ValidationInfo(val message: String, val component: JComponent?) {
    constructor(message: String) : this(message, null)
}
