// Stand-in for the IntelliJ Platform (the host, which can't be had here): JBDimension with the members Cod3 calls.
package com.intellij.util.ui

import java.awt.Dimension

/** Plain AWT dimension; the stand-in draws at scale 1. */
open class JBDimension(width: Int, height: Int) : Dimension(width, height)
