// Stand-in for the IntelliJ Platform (the host, which can't be had here): JBPasswordField with the members Cod3 calls.
package com.intellij.ui.components

import javax.swing.JPasswordField

/** A plain JPasswordField. */
open class JBPasswordField : JPasswordField()
