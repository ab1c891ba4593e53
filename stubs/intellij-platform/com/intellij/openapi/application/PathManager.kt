// Stand-in for the IntelliJ Platform (the host, which can't be had here): PathManager with the members Cod3 calls.
// Config: -Didea.config.path or ~/.cod3-standin/config; system: -Didea.system.path or ~/.cod3-standin/system.
package com.intellij.openapi.application

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Blank idea.* properties count as unset, and every getter except the options ones creates its
 * folder, silently ignoring failure; the platform's PathManager defaults to IDE-specific locations
 * instead.
 */
object PathManager {
    private fun home(): Path = Paths.get(System.getProperty("user.home"), ".cod3-standin")

    private fun dir(property: String, fallback: () -> Path): Path {
        val path = System.getProperty(property)?.takeIf { it.isNotBlank() }?.let { Paths.get(it) } ?: fallback()
        val absolute = path.toAbsolutePath().normalize()
        runCatching { Files.createDirectories(absolute) }
        return absolute
    }

    @JvmStatic fun getConfigDir(): Path = dir("idea.config.path") { home().resolve("config") }
    @JvmStatic fun getSystemDir(): Path = dir("idea.system.path") { home().resolve("system") }
    @JvmStatic fun getOptionsDir(): Path = getConfigDir().resolve("options")
    @JvmStatic fun getLogDir(): Path = dir("idea.log.path") { getSystemDir().resolve("log") }
    @JvmStatic fun getPluginsDir(): Path = dir("idea.plugins.path") { getConfigDir().resolve("plugins") }
    @JvmStatic fun getConfigPath(): String = getConfigDir().toString()
    @JvmStatic fun getSystemPath(): String = getSystemDir().toString()
    @JvmStatic fun getOptionsPath(): String = getOptionsDir().toString()
    @JvmStatic fun getLogPath(): String = getLogDir().toString()
}
