// Stand-in for the IntelliJ Platform (the host, which can't be had here): Logger with the members Cod3 calls.
// Lines "time [thread] LEVEL - #category - message" go to stderr and to <systemDir>/log/idea.log.
// DEBUG lines are written when -Didea.log.debug=true (or the category is listed in
// -Didea.log.debug.categories=a,b).
package com.intellij.openapi.diagnostic

import com.intellij.openapi.application.PathManager
import java.io.PrintWriter
import java.io.StringWriter
import java.io.Writer
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.StandardOpenOption
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Formats every call as one line of time, thread, level and category, then hands it to a shared
 * synchronized sink that prints to stderr and appends to idea.log; after one failed file write,
 * later lines reach stderr only.
 */
open class Logger protected constructor(private val category: String) {

    open val isDebugEnabled: Boolean
        get() = System.getProperty("idea.log.debug") == "true" ||
            System.getProperty("idea.log.debug.categories")?.split(',')?.any { it.isNotBlank() && category.startsWith(it.trim().removePrefix("#")) } == true

    /**
     * Always false in this stub, so trace() never writes; in the IntelliJ Platform, trace output
     * can be switched on per category.
     */
    open val isTraceEnabled: Boolean get() = false

    open fun debug(message: String?) = debug(message, null)
    open fun debug(message: String?, t: Throwable?) { if (isDebugEnabled) write("DEBUG", message, t) }
    open fun debug(t: Throwable?) = debug(t?.message, t)
    open fun trace(message: String?) { if (isTraceEnabled) write("TRACE", message, null) }
    open fun info(message: String?) = info(message, null)
    open fun info(message: String?, t: Throwable?) = write("INFO", message, t)
    open fun warn(message: String?) = warn(message, null)
    open fun warn(message: String?, t: Throwable?) = write("WARN", message, t)
    open fun warn(t: Throwable) = warn(t.message, t)
    open fun error(message: String?) = error(message, null)
    open fun error(message: String?, t: Throwable?) = write("ERROR", message, t)
    open fun error(t: Throwable) = error(t.message, t)

    private fun write(level: String, message: String?, t: Throwable?) {
        val line = buildString {
            append(LocalDateTime.now().format(TIME)).append(" [").append(Thread.currentThread().name).append("] ")
            append(level.padEnd(5)).append(" - #").append(category).append(" - ").append(message ?: "null")
            if (t != null) {
                append(System.lineSeparator())
                val sw = StringWriter()
                t.printStackTrace(PrintWriter(sw))
                append(sw.toString().trimEnd())
            }
        }
        Sink.write(line)
    }

    private object Sink {
        private var file: Writer? = null
        private var fileFailed = false

        @Synchronized
        fun write(line: String) {
            System.err.println(line)
            if (fileFailed) return
            try {
                val w = file ?: run {
                    val dir = PathManager.getLogDir()
                    Files.createDirectories(dir)
                    Files.newBufferedWriter(
                        dir.resolve("idea.log"), StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND,
                    ).also { file = it }
                }
                w.write(line)
                w.write(System.lineSeparator())
                w.flush()
            } catch (e: Exception) {
                fileFailed = true
                System.err.println("Stand-in logger: can't write idea.log: $e")
            }
        }
    }

    companion object {
        private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss,SSS")

        @JvmStatic
        fun getInstance(category: String): Logger = Logger(category)

        @JvmStatic
        fun getInstance(cls: Class<*>): Logger = Logger(cls.name)
    }
}
