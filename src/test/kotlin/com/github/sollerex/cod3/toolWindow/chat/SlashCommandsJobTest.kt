/*
 * Drives a real chat panel the way a user would. Chat builds a panel with ChatController, puts
 * text into its editor field and fires the send button's mouse listeners. It then polls the
 * rendered message texts until the expected line shows up. The companion writes a separate project
 * folder holding two source files, a project skill and two subagent files. init points the plugin
 * settings at Relay, a local HTTP server that forwards each request to TestHost.llmBaseUrl and
 * keeps every POST body. Assertions about prompts and tools find a recorded request by a line from
 * its system prompt.
 */
package com.github.sollerex.cod3.toolWindow.chat

import com.github.sollerex.cod3.TestHost
import com.github.sollerex.cod3.koog.KoogModelCatalog
import com.github.sollerex.cod3.onEdt
import com.github.sollerex.cod3.settings.PluginSettingsState
import com.github.sollerex.cod3.toolWindow.chat.session.ChatController
import com.github.sollerex.cod3.toolWindow.chat.ui.ChatMessageContainer
import com.github.sollerex.cod3.ui.Icons
import com.github.sollerex.cod3.ui.components.tokens.RoundedTokenLabel
import com.github.sollerex.cod3.waitFor
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.standin.StandInHost
import com.intellij.ui.EditorTextField
import com.intellij.ui.components.IconLabelButton
import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Component
import java.awt.Container
import java.awt.event.MouseEvent
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.text.JTextComponent

/**
 * Jobs 5 and 6: slash commands, skills and subagents typed into a chat panel (the ChatController
 * the tool window's factory builds) and sent with its send button, so they go through
 * ChatMessageDispatcher as the chat joins it. Requests to the LLM stand-in pass a recording relay,
 * so the tests can read the system prompt and tools each run was given.
 */
class SlashCommandsJobTest {

    @Test
    fun `slash commands list, attach, drop, export, diff, undo, run and clear`() {
        // Each Chat takes the next id from nextChatId, so the tests in this class never share a
        // chat.
        val chat = Chat()

        chat.type("/help")
        // The returned string is the last message that contains "Subagents", which is the whole
        // /help reply checked below.
        val help = chat.waitForText("Subagents")
        listOf("/add", "/drop", "/undo", "/run", "/clear", "/diff", "/export", "/model", "/review", "/release-notes", "/subagent auditor", "/subagent helper")
            .forEach { assertTrue(help.contains(it), "$it missing from /help") }
        // type() has already waited for the reply, so the editor is read only after the command
        // has been handled.
        assertEquals("", chat.inputText(), "the input is cleared after a command")

        chat.type("/add src/app/Main.kt")
        chat.waitForText("Added to the context: src/app/Main.kt")
        // The glob is resolved in the project folder, and only src/app/Util.kt matches there. The
        // chips then list both paths in the order they were added.
        chat.type("/add src/**/Util.kt")
        chat.waitForText("Added to the context: src/app/Util.kt")
        assertEquals(listOf("src/app/Main.kt", "src/app/Util.kt"), chat.chips())
        // A bare file name is enough to drop the chip for src/app/Util.kt.
        chat.type("/drop Util.kt")
        chat.waitForText("Removed from the context: src/app/Util.kt")
        assertEquals(listOf("src/app/Main.kt"), chat.chips())
        // With no argument, every chip is removed.
        chat.type("/drop")
        chat.waitForText("Removed all files from the context.")
        assertEquals(emptyList<String>(), chat.chips())

        // Errors and notes about commands are shown as chat messages and are not sent to the
        // model.
        chat.type("/add nothing-here.kt")
        chat.waitForText("No files found matching: nothing-here.kt")
        chat.type("/frobnicate now")
        chat.waitForText("Unknown command: /frobnicate")
        chat.type("/model")
        chat.waitForText("Use the model dropdown in the UI to switch models.")

        // /run hands the command to the agent, which is then part of the chat that is exported.
        chat.type("/run echo hi")
        // The command text is wrapped in an instruction that becomes the user message. waitIdle
        // then lets the agent's turn finish before the relay's recorded bodies are searched for
        // that wording.
        chat.waitForText("Execute this shell command and show the output")
        chat.waitIdle()
        assertTrue(Relay.requests().any { it.contains("Execute this shell command and show the output: `echo hi`") })

        // Each format is paired with the file extension it writes, so "text" is expected to give a
        // .txt file.
        for ((format, ext) in listOf("md" to "md", "json" to "json", "text" to "txt")) {
            chat.type("/export $format")
            val line = chat.waitForText("Exported the chat to ")
            // The regex captures a path ending in the extension and followed by a space. last()
            // takes the final match if the line holds more than one.
            val file = Path.of(Regex("Exported the chat to (\\S+\\.$ext) ").findAll(line).last().groupValues[1])
            assertTrue(file.startsWith(root.resolve(".cod3-exports")), file.toString())
            // The /run exchange comes before every export, so "echo hi" has to be in each of the
            // three files.
            assertTrue(Files.readString(file).contains("echo hi"), "$format export holds the chat")
        }

        // Inside the raw string, \n stays a JSON escape, so the file that is written ends with a
        // newline.
        chat.type("""call write_file {"path":"made-by-agent.txt","content":"agent line\n"}""")
        chat.waitForText("Created made-by-agent.txt")
        chat.waitIdle()
        chat.type("/diff")
        // The trailing newline means the name must be followed by another line. The earlier
        // "Created made-by-agent.txt" message is trimmed and ends with the name, so it cannot
        // satisfy this wait.
        chat.waitForText("made-by-agent.txt\n")
        chat.type("/undo")
        chat.waitForText("Undid the last agent change: 1 file")
        // Undo takes the agent's change back on disk, so the created file is gone.
        assertFalse(Files.exists(root.resolve("made-by-agent.txt")))

        chat.type("/clear")
        // After /clear the message list is empty, which type() also accepts as a reply.
        waitFor("an empty chat") { chat.texts().isEmpty() }
    }

    @Test
    fun `a built-in skill, a project skill and invoke_skill run with their own prompt and mode`() {
        val chat = Chat()
        chat.type("/review the parser")
        chat.waitForText("Skill: Code Review")
        chat.waitIdle()
        // The user's own line stays in the chat next to the skill's header.
        assertTrue("/review the parser" in chat.texts(), chat.texts().toString())
        val review = Relay.systemPromptOf("You are a senior code reviewer.")
        // The review prompt carries an "# Active Skill" section and the PLAN MODE text.
        assertTrue(review.contains("# Active Skill") && review.contains("PLAN MODE"), review.take(400))
        // Only the review skill's tools are offered (read tools plus git and diff_preview).
        assertFalse(Relay.toolsOf("You are a senior code reviewer.").contains("write_file"))

        // This is the project skill written by the companion under .cod3/skills.
        chat.type("/release-notes for 1.2")
        chat.waitForText("Skill: Release-notes")
        chat.waitIdle()
        val notes = Relay.systemPromptOf("Write release notes from the git log.")
        // Only this SKILL.md package's prompt is checked for "Skill directory: ".
        assertTrue(notes.contains("Skill directory: ") && notes.contains("PLAN MODE"), notes.take(400))

        // invoke_skill is asked for as a tool call with a name and args. The explain skill's run
        // is recognized by its own system prompt line.
        chat.type("""call invoke_skill {"name":"explain","args":"how Main.kt starts"}""")
        chat.waitForText("Skill 'explain' result:")
        assertTrue(Relay.systemPromptOf("You are a code explainer.").contains("PLAN MODE"))
    }

    @Test
    fun `subagents from cod3 and cursor folders and invoke_subagent run with their own prompt and mode`() {
        val chat = Chat()
        // The auditor file lists two tools. Its run is expected to offer exactly those and to be
        // in PLAN MODE.
        chat.type("/subagent auditor check the entry point")
        chat.waitForText("check the entry point")
        chat.waitIdle()
        val auditor = Relay.systemPromptOf("You audit code carefully.")
        assertTrue(auditor.contains("PLAN MODE"), auditor.take(400))
        assertEquals(setOf("view_file", "grep_search"), Relay.toolsOf("You audit code carefully."))

        // The helper comes from the .cursor folder and has neither a name nor a tools list. Its
        // run is outside PLAN MODE and is not offered invoke_subagent.
        chat.type("/subagent helper tidy the notes")
        chat.waitForText("tidy the notes")
        chat.waitIdle()
        val helper = Relay.systemPromptOf("You help with chores.")
        assertFalse(helper.contains("PLAN MODE"), helper.take(400))
        assertFalse(Relay.toolsOf("You help with chores.").contains("invoke_subagent"))

        chat.type("/subagent nobody do it")
        // For an unknown name, the reply lists the two subagents that were loaded.
        chat.waitForText("Unknown subagent nobody. Available: auditor, helper")

        chat.type("""call invoke_subagent {"name":"auditor","task":"look at Util.kt"}""")
        chat.waitForText("Subagent 'auditor' result:")
    }

    /** A chat panel as the tool window makes it, in agent mode with full access. */
    private inner class Chat {
        /**
         * The panel is built on the EDT. Its model id matches the koogModelId set in init, and the
         * three callbacks do nothing, so nothing outside the panel reacts to the chat.
         */
        private val panel: JComponent = onEdt {
            val id = nextChatId++
            ChatController(
                project, id, mutableMapOf(), mutableMapOf(), Logger.getInstance(SlashCommandsJobTest::class.java),
                "AGENT_AUTO", "LOCAL", null, "stand-in-chat", { _, _, _, _ -> }, {}, {},
            ).createPanel()
        }

        fun type(text: String) {
            // The message count is taken before sending. A later count above it means the command
            // got an answer.
            val before = texts().size
            onEdt {
                components(panel).filterIsInstance<EditorTextField>().first().text = text
                // The send button is found by identity with Icons.send. waitIdle uses the same
                // check.
                val send = components(panel).filterIsInstance<IconLabelButton>().first { it.icon === Icons.send }
                // With a 24 by 24 size, the release point (5, 5) falls inside the button. The
                // listeners are then called directly, with no event queue in between.
                send.setSize(24, 24)
                send.mouseListeners.forEach { it.mouseReleased(MouseEvent(send, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1)) }
            }
            waitFor("a reply to $text") { texts().size > before || texts().isEmpty() }
        }

        fun inputText(): String = onEdt { components(panel).filterIsInstance<EditorTextField>().first().text }

        /**
         * Only text components inside ChatMessageContainer are read. Each is trimmed and blank
         * ones are dropped, so the count covers visible message text only.
         */
        fun texts(): List<String> = onEdt {
            components(panel).filterIsInstance<ChatMessageContainer>().flatMap { components(it) }
                .filterIsInstance<JTextComponent>().map { it.document.getText(0, it.document.length).trim() }
                .filter { it.isNotEmpty() }
        }

        fun chips(): List<String> = onEdt {
            // Each chip must hold exactly one non-blank JLabel, or single() throws.
            components(panel).filterIsInstance<RoundedTokenLabel>().map { chip ->
                components(chip).filterIsInstance<JLabel>().mapNotNull { it.text?.takeIf(String::isNotBlank) }.single()
            }
        }

        fun waitForText(part: String): String {
            var found = ""
            // found is filled inside the predicate, so it holds the last matching message from the
            // poll that succeeded.
            waitFor("'$part' in the chat") { texts().lastOrNull { it.contains(part) }?.also { found = it } != null }
            return found
        }

        /** The send button comes back when the agent's turn is over. */
        fun waitIdle() = waitFor("the agent to finish") {
            components(panel).filterIsInstance<IconLabelButton>().first { it.icon === Icons.send }.isVisible
        }
    }

    /** Passes requests on to the LLM stand-in and keeps each request body. */
    private object Relay {
        /**
         * The server's handler threads append to this list while the test thread reads it, which
         * calls for a concurrent list.
         */
        private val bodies = CopyOnWriteArrayList<String>()
        private val client = HttpClient.newHttpClient()

        /**
         * The relay starts on first use and then serves every test in this JVM.
         */
        val baseUrl: String by lazy {
            val target = TestHost.llmBaseUrl.removeSuffix("/v1/")
            // Port 0 lets the system pick a free port, which is read back into the returned URL.
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            server.createContext("/") { exchange ->
                val body = exchange.requestBody.readAllBytes()
                // Only POST bodies are kept. Other methods are still forwarded.
                if (exchange.requestMethod == "POST") bodies += String(body)
                val publisher = if (body.isEmpty()) HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofByteArray(body)
                val request = HttpRequest.newBuilder(URI(target + exchange.requestURI))
                    .method(exchange.requestMethod, publisher).header("Content-Type", "application/json").build()
                val response = client.send(request, HttpResponse.BodyHandlers.ofByteArray())
                response.headers().firstValue("content-type").ifPresent { exchange.responseHeaders.add("Content-Type", it) }
                // With HttpServer, a length of -1 means no response body. An empty answer
                // therefore gets -1 rather than 0, which would start a chunked body.
                exchange.sendResponseHeaders(response.statusCode(), response.body().size.toLong().takeIf { it > 0 } ?: -1)
                exchange.responseBody.use { it.write(response.body()) }
            }
            // Daemon threads keep the relay from holding the JVM open after the tests end.
            server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            server.start()
            "http://127.0.0.1:${server.address.port}/v1/"
        }

        /**
         * A snapshot is returned so callers never see later additions.
         */
        fun requests(): List<String> = bodies.toList()

        /**
         * All system-role messages are joined with newlines. Each content is read as a plain
         * string.
         */
        private fun systemOf(request: com.google.gson.JsonObject): String = request.getAsJsonArray("messages")
            .map { it.asJsonObject }.filter { it.get("role").asString == "system" }
            .joinToString("\n") { it.get("content").asString }

        /**
         * Every recorded body is parsed again on each call. Only chat requests, meaning those with
         * "messages", are kept, and last() throws if none has the marker.
         */
        private fun chatRequest(marker: String): com.google.gson.JsonObject =
            bodies.map { com.google.gson.JsonParser.parseString(it).asJsonObject }
                .last { it.has("messages") && systemOf(it).contains(marker) }

        /** The system prompt of the last chat request whose system prompt holds [marker]. */
        fun systemPromptOf(marker: String): String = systemOf(chatRequest(marker))

        /** The tools offered natively or listed under "# Available Tools" in that request. */
        fun toolsOf(marker: String): Set<String> {
            val request = chatRequest(marker)
            // A non-empty native tools array wins. Names come from each entry's function.name.
            request.getAsJsonArray("tools")?.takeIf { it.size() > 0 }?.let { tools ->
                return tools.map { it.asJsonObject.getAsJsonObject("function").get("name").asString }.toSet()
            }
            // Otherwise the section after "# Available Tools" is read up to the first blank line.
            // If the heading is missing, the text is empty and the result is an empty set.
            val listed = systemPromptOf(marker).substringAfter("# Available Tools\n", "").substringBefore("\n\n")
            // Each line shaped like "- view_file(…" gives one tool name, here view_file.
            return Regex("(?m)^\\s*-\\s*([a-z_]+)\\(").findAll(listed).map { it.groupValues[1] }.toSet()
        }
    }

    /**
     * Depth first, with the component itself ahead of its children.
     */
    private fun components(c: Component): List<Component> =
        listOf(c) + ((c as? Container)?.components?.flatMap { components(it) } ?: emptyList())

    companion object {
        // Ids are handed out inside onEdt, one for each Chat.
        private var nextChatId = 5101

        // Export paths and the undo check are resolved against this folder.
        private val root: Path by lazy { Path.of(project.basePath!!) }

        /** A project of its own with two source files, a project skill and two subagents. */
        private val project: Project by lazy {
            // This line is read only for its side effect, before TestHost.home and StandInHost are
            // used.
            TestHost.project
            // createDirectories accepts an existing folder, and the writes below replace earlier
            // files.
            val dir = Files.createDirectories(TestHost.home.resolve("slash-project"))
            fun write(path: String, text: String) = Files.createDirectories(dir.resolve(path).parent).let { Files.writeString(dir.resolve(path), text) }
            write("src/app/Main.kt", "fun main() = println(Util.NAME)\n")
            write("src/app/Util.kt", "object Util { const val NAME = \"app\" }\n")
            write(".cod3/skills/release-notes/SKILL.md", "---\nname: release-notes\ndescription: Drafts release notes\nallowed-tools: Read, Grep\n---\nWrite release notes from the git log.\n")
            // A tools list in the front matter should restrict the auditor and put it in plan
            // mode.
            write(".cod3/agents/auditor.md", "---\nname: auditor\ndescription: Audits code\ntools: [view_file, grep_search]\n---\nYou audit code carefully.\n")
            // This file has no name, so the subagent is known by its file name, helper.
            write(".cursor/agents/helper.md", "---\ndescription: Helps with chores\n---\nYou help with chores.\n")
            StandInHost.openProject(dir)
        }
    }

    init {
        // Forces the project to be set up before the settings change.
        project
        PluginSettingsState.getInstance().apply {
            // Reading baseUrl starts the relay, so every request goes through it.
            openAIApiUrl = Relay.baseUrl
            openAIApiKey = "test-key"
            koogModelId = "stand-in-chat"
            minAgentIterationsBeforeComplete = 1
            // Runs after the URL and key are set, since the refresh is given this same settings
            // object.
            KoogModelCatalog.refreshModelsNow(this, remapToggles = true)
        }
    }
}
