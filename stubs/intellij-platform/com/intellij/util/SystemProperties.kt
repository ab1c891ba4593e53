// Stand-in for the IntelliJ Platform (the host, which can't be had here): SystemProperties with the members Cod3 calls.
package com.intellij.util

object SystemProperties {
    @JvmStatic fun getUserHome(): String = System.getProperty("user.home")
    @JvmStatic fun getUserName(): String = System.getProperty("user.name")
    @JvmStatic fun getLineSeparator(): String = System.lineSeparator()
}
