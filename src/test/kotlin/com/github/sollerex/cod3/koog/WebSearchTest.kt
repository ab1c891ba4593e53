/*
 * Starts a Python search server over a temporary folder of three documents, then calls
 * KoogIdeToolset.webSearch against it, first with the right API key and then with a wrong one. The
 * PER_CLASS lifecycle lets the server be a field built once and stopped in a non-static @AfterAll.
 * The server and the plugin settings must agree on the port and the key, so the settings are
 * written before webSearch is called.
 */
package com.github.sollerex.cod3.koog

import com.github.sollerex.cod3.TestHost
import com.github.sollerex.cod3.settings.PluginSettingsState
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files

/** The agent's web_search tool reaches the web search stand-in (stubs/web-search) set on Chat & Agents. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class WebSearchTest {

    /**
     * Three files on separate topics, so only one matches the query's words.
     */
    private val docs = Files.createTempDirectory(TestHost.home, "web-docs").also {
        Files.writeString(it.resolve("coroutines.md"), "# Kotlin coroutines guide\nUse launch and async to start coroutines.\n")
        Files.writeString(it.resolve("gradle.txt"), "Gradle build cache\nThe cache stores task outputs.\n")
        Files.writeString(it.resolve("bread.txt"), "Bread recipe: flour, water, salt.\n")
    }
    /**
     * Binding port 0 picks a free port, and closing the socket leaves that port for the server to
     * take.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val server = ProcessBuilder(
        "python3", TestHost.repoRoot().resolve("stubs/web-search/server.py").toString(),
        "--root", docs.toString(), "--port", "$port", "--api-key", "search-key"
    ).redirectErrorStream(true).redirectOutput(TestHost.home.resolve("web-search.log").toFile()).start().also {
        // Polls up to 100 times, 100 ms apart, and leaves the also block once the port accepts a
        // connection. After the last try the block just ends without an error.
        repeat(100) { _ -> if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return@also; Thread.sleep(100) }
    }

    @AfterAll
    fun stop() {
        // Runs once after all tests, which the PER_CLASS lifecycle allows on an instance method.
        server.destroy()
    }

    @Test
    fun `web_search returns the stand-in's results, best match first`() {
        TestHost.project
        PluginSettingsState.getInstance().apply {
            webSearchUrl = "http://127.0.0.1:$port/"
            webSearchApiKey = "search-key"
        }
        val toolset = KoogIdeToolset(TestHost.project)
        // Only coroutines.md shares words with the query, so it must come first with its title and
        // its /doc/ URL, and the other two files must be absent.
        val answer = toolset.webSearch("kotlin coroutines launch", 5)
        assertTrue(answer.startsWith("1. Kotlin coroutines guide\nhttp://127.0.0.1:$port/doc/coroutines.md\n"), answer)
        assertTrue("Gradle build cache" !in answer && "Bread" !in answer, answer)

        // A wrong key makes the server answer 401, which webSearch returns as text starting with
        // Web search failed rather than throwing.
        PluginSettingsState.getInstance().webSearchApiKey = "wrong"
        val refused = toolset.webSearch("gradle cache", 5)
        assertTrue(refused.startsWith("Web search failed: API error: 401"), refused)
    }
}
