// Stand-in for the IntelliJ Platform (the host, which can't be had here): BrowserUtil with the members Cod3 calls —
// java.awt.Desktop when it can browse, else the system's opener (xdg-open / open / start).
package com.intellij.ide

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.SystemInfo
import java.awt.Desktop
import java.net.URI

object BrowserUtil {
    private val log = Logger.getInstance(BrowserUtil::class.java)

    @JvmStatic
    fun browse(url: String) {
        log.info("Opening in browser: $url")
        try {
            val uri = URI(url.trim())
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(uri)
                return
            }
            val command = when {
                SystemInfo.isWindows -> listOf("rundll32", "url.dll,FileProtocolHandler", uri.toString())
                SystemInfo.isMac -> listOf("open", uri.toString())
                else -> listOf("xdg-open", uri.toString())
            }
            ProcessBuilder(command).redirectErrorStream(true).start()
        } catch (e: Exception) {
            log.warn("Could not open $url in a browser", e)
        }
    }
}
