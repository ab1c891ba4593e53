// Stand-in for the IntelliJ Platform (the host, which can't be had here): JBUIScale with the members Cod3 calls.
package com.intellij.ui.scale

/** The stand-in draws at scale 1. */
object JBUIScale {
    @JvmStatic
    fun scale(i: Int): Int = i
}
