package com.github.sollerex.cod3.rag

import com.github.sollerex.cod3.TestHost
import com.github.sollerex.cod3.koog.KoogIdeToolset
import com.github.sollerex.cod3.settings.PluginSettingsState
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.standin.StandInHost
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import java.time.Instant

/**
 * The RAG index as the agent's codebase_search reaches it: files embedded through the LLM stand-in's
 * /v1/embeddings, searched, re-synced incrementally and deleted.
 */
class RagIndexTest {

    private var project: Project? = null

    @AfterEach
    fun close() {
        project?.let { StandInHost.closeProject(it) }
    }

    private fun openProject(): Pair<Project, Path> {
        TestHost.project
        val dir = Files.createTempDirectory(TestHost.home, "rag-project")
        Files.writeString(dir.resolve("Invoice.kt"), "fun invoiceTotal(lines: List<Line>) = lines.sumOf { it.price * it.quantity }\n")
        Files.writeString(dir.resolve("notes.md"), "Gradle build cache notes: the cache keeps task outputs between builds.\n")
        Files.writeString(dir.resolve("weather.txt"), "Rain tomorrow, sunny on the weekend, wind from the north.\n")
        return StandInHost.openProject(dir).also { project = it } to dir
    }

    /** Runs [action] and waits until the status is written after it and no longer says INDEXING. */
    private fun RagIndexService.awaitAfter(action: RagIndexService.() -> Unit): RagIndexService.IndexStatus {
        val start = Instant.now()
        action()
        repeat(300) {
            val status = status()
            if (status.updatedAt.isAfter(start) && status.state != RagIndexService.State.INDEXING) return status
            Thread.sleep(100)
        }
        error("sync did not finish: ${status()}")
    }

    private fun embeddingRequests(): List<String> =
        Files.readAllLines(TestHost.home.resolve("llm-server.log")).filter { "embeddings" in it && it.contains("POST") }

    @Test
    fun `sync embeds the project, codebase_search finds the file first, incremental sync and delete`() {
        val settings = PluginSettingsState.getInstance().apply {
            ragProvider = "OPENAI"
            ragBaseUrl = ""
            ragApiKey = ""
            ragIndexRoot = ""
            ragIgnoreGlobs = ""
            ragEmbedModel = "stand-in-embed"
            ragIncrementalIndex = true
            openAIApiKey = "test-key"
            // The form Settings → Models stores: the chat completions URL.
            openAIApiUrl = TestHost.llmBaseUrl + "chat/completions"
        }
        val (project, dir) = openProject()
        val rag = project.service<RagIndexService>()
        val before = embeddingRequests().size

        val first = rag.awaitAfter { syncIndex() }
        assertEquals(RagIndexService.State.IDLE, first.state, first.toString())
        assertEquals(3, first.indexedFiles, first.toString())
        assertEquals(100, first.progress)
        val requests = embeddingRequests().drop(before)
        assertTrue(requests.isNotEmpty() && requests.all { "POST /v1/embeddings " in it }, requests.toString())

        val toolset = KoogIdeToolset(project)
        val found = toolset.codebaseSearch("gradle build cache", 3)
        assertTrue(found.startsWith("notes.md"), found)

        // The default URL form (base ending in /v1/) reaches the same endpoint.
        settings.openAIApiUrl = TestHost.llmBaseUrl
        val changed = dir.resolve("weather.txt")
        Files.writeString(changed, "Rain tomorrow and a storm warning for the harbour.\n")
        Files.setLastModifiedTime(changed, FileTime.from(Instant.now().plusSeconds(5)))
        val beforeIncremental = embeddingRequests().size
        val second = rag.awaitAfter { syncIndex() }
        assertEquals("Index up to date (incremental)", second.message, second.toString())
        val incremental = embeddingRequests().drop(beforeIncremental)
        // One embedding for the changed file only.
        assertEquals(1, incremental.size, incremental.toString())
        assertTrue("POST /v1/embeddings " in incremental.single(), incremental.toString())
        assertTrue(toolset.codebaseSearch("storm warning harbour", 3).startsWith("weather.txt"))

        rag.deleteIndex()
        assertEquals("Index deleted", rag.status().message)
        assertFalse(Files.exists(dir.resolve(".cod3/index")))
    }

    @Test
    fun `sync with the embedding provider unreachable reports the error`() {
        val closedPort = ServerSocket(0).use { it.localPort }
        PluginSettingsState.getInstance().apply {
            ragProvider = "OPENAI"
            ragEmbedModel = "stand-in-embed"
            ragApiKey = "test-key"
            ragBaseUrl = "http://127.0.0.1:$closedPort/v1/"
        }
        try {
            val (project, _) = openProject()
            val rag = project.service<RagIndexService>()
            val status = rag.awaitAfter { syncIndex() }
            assertEquals(RagIndexService.State.ERROR, status.state, status.toString())
            assertTrue(!status.lastError.isNullOrBlank(), status.toString())
        } finally {
            PluginSettingsState.getInstance().apply { ragBaseUrl = ""; ragApiKey = "" }
        }
    }
}
