package com.github.sollerex.cod3

import com.intellij.openapi.project.Project
import com.intellij.standin.StandInHost
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import javax.swing.SwingUtilities

/**
 * Starts the stand-in host once per test JVM, in a temporary config and system folder, the way the
 * launcher does, and the LLM provider stand-in on a free local port when a test needs it.
 */
object TestHost {
    val home: Path = Files.createTempDirectory("cod3-test")
    val configDir: Path = home.resolve("config")
    val systemDir: Path = home.resolve("system")
    /** Placed before the start, so the startup activity has something to remove. */
    val gradleMatrix: Path = configDir.resolve("options").resolve("GradleJvmSupportMatrix.xml")

    val project: Project by lazy {
        Files.createDirectories(gradleMatrix.parent)
        Files.writeString(gradleMatrix, "<matrix/>")
        System.setProperty("idea.config.path", configDir.toString())
        System.setProperty("idea.system.path", systemDir.toString())
        System.setProperty("gradle.compatibility.config.url", "http://127.0.0.1:1/matrix.json")
        StandInHost.startApplication()
        StandInHost.openProject(Files.createDirectories(home.resolve("project")))
    }

    /** Base URL (ending in /v1/) of stubs/llm-server, started on first use and stopped with the JVM. */
    val llmBaseUrl: String by lazy {
        val port = ServerSocket(0).use { it.localPort }
        val server = ProcessBuilder("python3", repoRoot().resolve("stubs/llm-server/server.py").toString(), "--port", "$port", "--delay-ms", "0")
            .redirectErrorStream(true)
            .redirectOutput(home.resolve("llm-server.log").toFile())
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
        val url = "http://127.0.0.1:$port/v1/"
        val client = HttpClient.newHttpClient()
        repeat(100) {
            val up = runCatching {
                client.send(HttpRequest.newBuilder(URI(url + "models")).build(), HttpResponse.BodyHandlers.ofString()).statusCode() == 200
            }.getOrDefault(false)
            if (up) return@lazy url
            Thread.sleep(100)
        }
        error("LLM stand-in did not start")
    }

    fun repoRoot(): Path = Paths.get("").toAbsolutePath()
}

/** Runs [block] on the event thread (at once when already there) and returns its result. */
internal fun <T> onEdt(block: () -> T): T {
    if (SwingUtilities.isEventDispatchThread()) return block()
    var result: Result<T>? = null
    SwingUtilities.invokeAndWait { result = runCatching(block) }
    return result!!.getOrThrow()
}

/** Polls [condition] on the event thread until it holds, for at most a minute. */
internal fun waitFor(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 60_000
    while (System.currentTimeMillis() < deadline) {
        if (onEdt(condition)) return
        Thread.sleep(100)
    }
    throw AssertionError("Timed out waiting for $what")
}
