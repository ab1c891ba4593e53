// Stand-in for the IntelliJ Platform (the host, which can't be had here): JBInsets with the members Cod3 calls.
package com.intellij.util.ui

import java.awt.Insets

/** Plain AWT insets; the stand-in draws at scale 1, so no scaling is applied. */
open class JBInsets(top: Int, left: Int, bottom: Int, right: Int) : Insets(top, left, bottom, right)
