/*
 * Finds the user's shell from COMSPEC on Windows or SHELL elsewhere, defaulting to cmd.exe or
 * /bin/sh, and wraps one command string in the arguments that shell needs to run it.
 */
package com.github.sollerex.cod3.util

import com.intellij.openapi.util.SystemInfo

object ShellUtils {

    fun detectShellExecutable(): String {
        val fromEnv = if (SystemInfo.isWindows) {
            System.getenv("COMSPEC")
        } else {
            System.getenv("SHELL")
        }.orEmpty().trim()

        // An unset or whitespace-only variable is blank here, so the platform default is used.
        if (fromEnv.isNotBlank()) {
            return fromEnv
        }

        return if (SystemInfo.isWindows) "cmd.exe" else "/bin/sh"
    }

    fun buildShellCommand(command: String): List<String> {
        val executable = detectShellExecutable()
        val lower = executable.lowercase()
        // Matching uses substrings of the lowercased path, so "C:\Windows\System32\CMD.EXE" takes
        // the cmd.exe branch.
        return when {
            lower.contains("cmd.exe") -> listOf(executable, "/c", command)
            lower.contains("powershell") || lower.contains("pwsh") -> {
                listOf(executable, "-NoProfile", "-NonInteractive", "-Command", command)
            }
            lower.contains("bash") || lower.contains("zsh") -> listOf(executable, "-lc", command)
            lower.contains("fish") -> listOf(executable, "-c", command)
            else -> {
                // Other shells, such as tcsh, are replaced by the platform default.
                if (SystemInfo.isWindows) {
                    listOf("cmd.exe", "/c", command)
                } else {
                    listOf("/bin/sh", "-lc", command)
                }
            }
        }
    }
}
