/*
 * Opens temporary projects through StandInHost and drives RagIndexService, with embeddings from
 * the test LLM server. That server's request log shows how many embedding calls each sync made.
 * keepSettings copies the global settings before each test, and close restores them and closes any
 * opened project, so settings changed in one test do not reach the next. A sync's end is known
 * only from the status it writes: awaitAfter polls until the status is newer than the action and
 * no longer INDEXING. Further tests cover gitignore rules in IgnoreMatcher, an unreachable
 * provider, and the Indexing page, whose Swing tree is searched through tree and all.
 */
package com.github.sollerex.cod3.rag

import com.github.sollerex.cod3.TestHost
import com.github.sollerex.cod3.koog.KoogIdeToolset
import com.github.sollerex.cod3.onEdt
import com.github.sollerex.cod3.settings.PluginSettingsState
import com.github.sollerex.cod3.util.IgnoreMatcher
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.standin.StandInHost
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import com.github.sollerex.cod3.settings.IndexingConfigurable
import com.github.sollerex.cod3.waitFor
import java.awt.Component
import java.awt.Container
import java.net.ServerSocket
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JProgressBar
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import java.time.Instant

/**
 * The RAG index as the agent's codebase_search reaches it: files embedded through the LLM stand-in's
 * /v1/embeddings, searched, re-synced incrementally and deleted.
 */
class RagIndexTest {

    /**
     * Set by openProject so close can shut the project even when an assertion fails. It stays null
     * in tests that open none.
     */
    private var project: Project? = null
    private lateinit var saved: PluginSettingsState

    @BeforeEach
    fun keepSettings() {
        TestHost.project
        // A new PluginSettingsState receives a copy of the live state, which close copies back
        // afterwards.
        saved = PluginSettingsState().also { PluginSettingsState.getInstance().copyStateTo(it) }
    }

    @AfterEach
    fun close() {
        // Closes only a project that openProject opened, never the shared TestHost project.
        project?.let { StandInHost.closeProject(it) }
        saved.copyStateTo(PluginSettingsState.getInstance())
    }

    private fun openProject(): Pair<Project, Path> {
        TestHost.project
        // Three files on distinct topics, so each search query below should rank exactly one of
        // them first.
        val dir = Files.createTempDirectory(TestHost.home, "rag-project")
        Files.writeString(dir.resolve("Invoice.kt"), "fun invoiceTotal(lines: List<Line>) = lines.sumOf { it.price * it.quantity }\n")
        Files.writeString(dir.resolve("notes.md"), "Gradle build cache notes: the cache keeps task outputs between builds.\n")
        Files.writeString(dir.resolve("weather.txt"), "Rain tomorrow, sunny on the weekend, wind from the north.\n")
        return StandInHost.openProject(dir).also { project = it } to dir
    }

    /** Runs [action] and waits until the status is written after it and no longer says INDEXING. */
    private fun RagIndexService.awaitAfter(action: RagIndexService.() -> Unit): RagIndexService.IndexStatus {
        // The start time is taken before the action, so a status left by an earlier sync is not
        // taken for this one's result.
        val start = Instant.now()
        action()
        // Polls up to 300 times, 100 ms apart, about 30 seconds, then fails with the last status.
        repeat(300) {
            val status = status()
            if (status.updatedAt.isAfter(start) && status.state != RagIndexService.State.INDEXING) return status
            Thread.sleep(100)
        }
        error("sync did not finish: ${status()}")
    }

    /**
     * Tests compare the number of matching log lines before and after a sync, so only the lines
     * added by that sync count.
     */
    private fun embeddingRequests(): List<String> =
        Files.readAllLines(TestHost.home.resolve("llm-server.log")).filter { "embeddings" in it && it.contains("POST") }

    @Test
    fun `sync embeds the project, codebase_search finds the file first, incremental sync and delete`() {
        // ragBaseUrl and ragApiKey are empty, and the requests checked below reach /v1/embeddings,
        // derived from openAIApiUrl.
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

        // A full first sync must end IDLE, with all three files indexed and progress at 100.
        val first = rag.awaitAfter { syncIndex() }
        assertEquals(RagIndexService.State.IDLE, first.state, first.toString())
        assertEquals(3, first.indexedFiles, first.toString())
        assertEquals(100, first.progress)
        val requests = embeddingRequests().drop(before)
        // Every new request must go to /v1/embeddings, so the chat/completions part of the URL was
        // replaced, not kept as a prefix.
        assertTrue(requests.isNotEmpty() && requests.all { "POST /v1/embeddings " in it }, requests.toString())

        val toolset = KoogIdeToolset(project)
        val found = toolset.codebaseSearch("gradle build cache", 3)
        assertTrue(found.startsWith("notes.md"), found)

        val changed = dir.resolve("weather.txt")
        Files.writeString(changed, "Rain tomorrow and a storm warning for the harbour.\n")
        // Moves the file's modification time five seconds ahead so it is clearly later than the
        // first sync.
        Files.setLastModifiedTime(changed, FileTime.from(Instant.now().plusSeconds(5)))
        val beforeIncremental = embeddingRequests().size
        // Only the changed file may be embedded again; the status message names the incremental
        // path.
        val second = rag.awaitAfter { syncIndex() }
        assertEquals("Index up to date (incremental)", second.message, second.toString())
        val incremental = embeddingRequests().drop(beforeIncremental)
        // One embedding for the changed file only.
        assertEquals(1, incremental.size, incremental.toString())
        assertTrue("POST /v1/embeddings " in incremental.single(), incremental.toString())
        // The rewritten file now ranks first for words that appear only in its new text.
        assertTrue(toolset.codebaseSearch("storm warning harbour", 3).startsWith("weather.txt"))
        // Each project file once: the copy of the old version left the index.
        assertEquals(listOf("Invoice.kt", "notes.md", "weather.txt"), toolset.searchDocuments("rain", 10).lines().sorted())

        // deleteIndex must remove the .cod3/index folder under the project and report that in the
        // status message.
        rag.deleteIndex()
        assertEquals("Index deleted", rag.status().message)
        assertFalse(Files.exists(dir.resolve(".cod3/index")))

        // The default URL form (a base ending in /v1/) reaches the same endpoint in a full rebuild.
        settings.openAIApiUrl = TestHost.llmBaseUrl
        // After deletion the next sync rebuilds all three files, with the URL now in its plain
        // base form.
        val beforeRebuild = embeddingRequests().size
        assertEquals(3, rag.awaitAfter { syncIndex() }.indexedFiles)
        assertTrue(embeddingRequests().drop(beforeRebuild).all { "POST /v1/embeddings " in it })
        assertTrue(toolset.codebaseSearch("invoice total price", 3).startsWith("Invoice.kt"))
        rag.deleteIndex()
    }

    @Test
    fun `gitignore patterns apply at any depth, and a leading slash ties them to the root`() {
        val dir = Files.createTempDirectory(TestHost.home, "ignore")
        Files.writeString(dir.resolve(".gitignore"), "*.bak\n/local.txt\n")
        // IgnoreMatcher reads .gitignore from the given root.
        val matcher = IgnoreMatcher(dir)
        val ignored = listOf("old.bak", "src/deep/old.bak", "local.txt", "src/local.txt").map { matcher.isIgnored(dir.resolve(it)) }
        // *.bak matches at every depth, while /local.txt matches only at the root, so
        // src/local.txt is kept.
        assertEquals(listOf(true, true, true, false), ignored)
    }

    @Test
    fun `sync with the embedding provider unreachable reports the error`() {
        // Binding port 0 and closing the socket yields a port nothing listens on, so connections
        // to it are refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        PluginSettingsState.getInstance().apply {
            ragProvider = "OPENAI"
            ragEmbedModel = "stand-in-embed"
            ragApiKey = "test-key"
            ragBaseUrl = "http://127.0.0.1:$closedPort/v1/"
        }
        val (project, _) = openProject()
        val rag = project.service<RagIndexService>()
        val status = rag.awaitAfter { syncIndex() }
        assertEquals(RagIndexService.State.ERROR, status.state, status.toString())
        // lastError may be null, so orEmpty turns null into an empty string and the check fails
        // with the status shown.
        assertTrue("Connection refused" in status.lastError.orEmpty(), status.toString())
    }

    @Test
    fun `the Indexing page's Sync shows progress and counts, Delete clears, an unreachable provider shows its error`() {
        // ragIndexRoot puts the index in its own temporary folder. The file is written into the
        // shared TestHost project, and the finally block removes it.
        val settings = PluginSettingsState.getInstance().apply {
            ragProvider = "OPENAI"
            ragBaseUrl = ""
            ragEmbedModel = "stand-in-embed"
            ragIndexRoot = Files.createTempDirectory(TestHost.home, "page-index").toString()
            openAIApiKey = "test-key"
            openAIApiUrl = TestHost.llmBaseUrl
        }
        Files.writeString(TestHost.project.basePath!!.let { Path.of(it) }.resolve("indexed-by-page.txt"), "text for the index\n")
        val page = IndexingConfigurable()
        // The component is built and reset on the event thread. reset fills the form from the
        // stored settings before any button is clicked.
        val component = onEdt { page.createComponent()!!.also { page.reset() } }
        try {
            val shown = TestHost.project.service<RagIndexService>().status().message
            // Looks up the status label by its current text once, then keeps the same object so
            // later checks see its text change.
            val label = component.all<JLabel>().first { it.text.startsWith(shown) }
            val progress = component.all<JProgressBar>().single()
            // The buttons are clicked on the event thread, as Swing needs.
            onEdt { component.all<JButton>().first { it.text == "Sync Index" }.doClick() }
            // The page follows the background sync on its own, without another click.
            waitFor("the index to be up to date") { label.text.matches(Regex("Index up to date \\(\\d+ files? indexed\\)")) && progress.value == 100 }
            onEdt { component.all<JButton>().first { it.text == "Delete Index" }.doClick() }
            assertEquals("Index deleted", onEdt { label.text })

            // A port just freed has no listener, so the next sync must fail and the label must
            // show the refused connection.
            settings.ragBaseUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/v1/"
            onEdt { component.all<JButton>().first { it.text == "Sync Index" }.doClick() }
            waitFor("the sync to fail") { label.text.startsWith("Indexing failed \u2014 error: ") && "Connection refused" in label.text }
        } finally {
            // Runs in finally so the page's resources are released even when an assertion fails.
            onEdt { page.disposeUIResources() }
            Files.deleteIfExists(Path.of(TestHost.project.basePath!!).resolve("indexed-by-page.txt"))
        }
    }

    /**
     * Walks the component tree depth first, the component itself before its children.
     */
    private fun Component.tree(): List<Component> =
        listOf(this) + ((this as? Container)?.components.orEmpty().flatMap { it.tree() })

    /**
     * reified lets filterIsInstance keep only components of the requested Swing type.
     */
    private inline fun <reified T> Component.all(): List<T> = tree().filterIsInstance<T>()
}
