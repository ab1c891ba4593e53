// Stand-in for the IntelliJ Platform (the host, which can't be had here): JBTabbedPane with the members Cod3 calls.
package com.intellij.ui.components

import javax.swing.JTabbedPane

/** A plain JTabbedPane. */
open class JBTabbedPane : JTabbedPane()
