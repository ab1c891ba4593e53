// Stand-in for the IntelliJ Platform (the host, which can't be had here): SystemInfo with the members Cod3 calls.
package com.intellij.openapi.util

import java.util.Locale

object SystemInfo {
    @JvmField val OS_NAME: String = System.getProperty("os.name").orEmpty()
    @JvmField val OS_VERSION: String = System.getProperty("os.version").orEmpty()
    private val lower = OS_NAME.lowercase(Locale.ENGLISH)
    @JvmField val isWindows: Boolean = lower.startsWith("windows")
    @JvmField val isMac: Boolean = lower.startsWith("mac")
    @JvmField val isLinux: Boolean = lower.startsWith("linux")
    @JvmField val isUnix: Boolean = !isWindows
}
