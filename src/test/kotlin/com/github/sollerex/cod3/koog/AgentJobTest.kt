package com.github.sollerex.cod3.koog

import com.github.sollerex.cod3.TestHost
import com.github.sollerex.cod3.onEdt
import com.github.sollerex.cod3.settings.PluginSettingsState
import com.github.sollerex.cod3.toolWindow.chat.model.ChatMessage
import com.github.sollerex.cod3.toolWindow.chat.model.ChatRole
import com.github.sollerex.cod3.toolWindow.chat.service.AgentChangeTracker
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.standin.StandInHost
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * Job 4: the agent loop of KoogAgentService against the LLM stand-in, which answers
 * "call <tool> {args}" with a tool event and answers the tool result by quoting it. Each test
 * starts runs the way the chat does (a change batch around the run, approvals through
 * resolvePendingTool), in a project that is a git repository of its own.
 */
class AgentJobTest {

    @Test
    fun `confirm mode reads freely, asks before an edit, records it for undo and redo, and reports a decline`() {
        val chatId = 4101
        val file = project.basePath!!.let { Path.of(it, "src/Answer.kt") }
        val original = Files.readString(file)

        // A read-only tool runs without asking and the model gets the file back.
        val read = agent(chatId, """call view_file {"path":"src/Answer.kt"}""", AgentExecutionMode.CONFIRM)
        assertTrue(read.reply().contains("GREETING = 1"), read.reply())
        assertFalse(read.statuses().contains("pending"), read.statuses().toString())

        // The edit waits for approval; the file is untouched until the user says yes.
        tracker.startBatch(chatId)
        val edit = agent(
            chatId,
            """call multi_edit_file {"path":"src/Answer.kt","edits":[{"search":"GREETING = 1","replace":"GREETING = 2"}]}""",
            AgentExecutionMode.CONFIRM,
            history = listOf(ChatMessage(ChatRole.USER, "look at Answer.kt"), ChatMessage(ChatRole.ASSISTANT, read.reply())),
        )
        val pending = edit.awaitPending("multi_edit_file")
        assertEquals(original, Files.readString(file))
        service.resolvePendingTool(pending.id, approved = true)
        assertTrue(edit.reply().contains("Updated src/Answer.kt"), edit.reply())
        tracker.completeBatch(chatId)
        val edited = Files.readString(file)
        assertEquals(original.replace("GREETING = 1", "GREETING = 2"), edited)
        assertEquals(listOf("pending", "running", "completed"), edit.statuses())

        // The change summary holds the edit; undo restores the file and redo puts the edit back.
        val stats = tracker.getStats(chatId)!!
        assertEquals(listOf(1, 1, 1), listOf(stats.files, stats.added, stats.removed))
        assertEquals(file.toString(), tracker.latestChanges(chatId).single().path)
        assertInstanceOf(AgentChangeTracker.UndoResult.Completed::class.java, onEdt { tracker.undoLast(chatId) })
        assertEquals(original, Files.readString(file))
        assertTrue(tracker.hasRedo(chatId))
        assertInstanceOf(AgentChangeTracker.UndoResult.Completed::class.java, onEdt { tracker.redoLast(chatId) })
        assertEquals(edited, Files.readString(file))

        // A declined tool does not run, and the model is told so in the next request.
        val declined = agent(chatId, """call write_file {"path":"notes.md","content":"draft"}""", AgentExecutionMode.CONFIRM)
        service.resolvePendingTool(declined.awaitPending("write_file").id, approved = false)
        assertTrue(declined.reply().contains("User declined to run write_file."), declined.reply())
        assertEquals(listOf("pending", "declined"), declined.statuses())
        assertFalse(Files.exists(root.resolve("notes.md")))
    }

    @Test
    fun `auto mode runs tools without asking, refuses a blocked command and fills the todo list`() {
        val chatId = 4102
        val settings = PluginSettingsState.getInstance()
        val blockedBefore = settings.blockedCommands
        settings.blockedCommands = "touch"
        try {
            val echo = agent(chatId, """call run_command {"command":"echo agent-says-hi"}""", AgentExecutionMode.AUTO)
            assertTrue(echo.reply().contains("agent-says-hi"), echo.reply())
            assertEquals("auto-approved", echo.statuses().first())
            assertEquals("completed", echo.statuses().last())
            assertTrue(echo.lastOutput().endsWith("[exit 0]"), echo.lastOutput())

            // A background job that keeps the output open doesn't hold the run until it ends.
            val started = System.currentTimeMillis()
            val background = agent(chatId, """call run_command {"command":"sleep 20 & echo server-up; sleep 1"}""", AgentExecutionMode.AUTO)
            assertTrue(background.reply().contains("server-up"), background.reply())
            assertTrue(System.currentTimeMillis() - started < 15_000)

            val blocked = agent(chatId, """call run_command {"command":"touch blocked.txt"}""", AgentExecutionMode.AUTO)
            assertEquals("failed", blocked.statuses().last())
            assertTrue(blocked.reply().contains("blocked by safety rules"), blocked.reply())
            assertFalse(Files.exists(root.resolve("blocked.txt")))
        } finally {
            settings.blockedCommands = blockedBefore
        }

        val todos = agent(
            chatId,
            """call todo_write {"todos":[{"id":"a","content":"Write the agent tests","status":"in_progress"},{"id":"b","content":"Run them","status":"pending"}]}""",
            AgentExecutionMode.AUTO,
        )
        assertTrue(todos.reply().contains("Progress: 0/2"), todos.reply())
        val tracked = TodoTrackingService.getInstance(project).getTodos(chatId.toString())
        assertEquals(
            listOf("Write the agent tests" to TodoTrackingService.TodoStatus.IN_PROGRESS, "Run them" to TodoTrackingService.TodoStatus.PENDING),
            tracked.map { it.content to it.status },
        )
        assertFalse(todos.statuses().contains("pending"), todos.statuses().toString())
    }

    @Test
    fun `a history of few but long messages over the context budget is compressed`() {
        val history = (1..12).map { ChatMessage(if (it % 2 == 1) ChatRole.USER else ChatRole.ASSISTANT, "word ".repeat(20_000)) }
        val compressed = runBlocking { HistoryCompressionService.getInstance(project).compressHistory(history) }
        assertEquals(PluginSettingsState.getInstance().historyKeepRecentMessages + 1, compressed.size)
    }

    @Test
    fun `plan mode refuses a write tool and tells the model why`() {
        val plan = agent(4103, """call write_file {"path":"plan.md","content":"x"}""", AgentExecutionMode.PLAN)
        assertTrue(plan.reply().contains("Plan Mode"), plan.reply())
        assertTrue(plan.statuses().isEmpty(), plan.statuses().toString())
        assertFalse(Files.exists(root.resolve("plan.md")))
    }

    @Test
    fun `repeating the same call trips the doom-loop guard`() {
        // The stand-in asks for one tool per user turn, so the three calls of one run are made
        // here the way the loop makes them.
        val chatId = 4104
        val events = CopyOnWriteArrayList<KoogStreamEvent>()
        val results = runBlocking {
            val tools = service.buildToolDefinitions(chatId, AgentExecutionMode.AUTO, null) { events += it }
            service.doomLoopDetector.reset()
            val args = ToolInvocationArgs(mapOf("path" to "src/Answer.kt"), null)
            (1..3).map { service.executeToolInstruction("view_file", args, { events += it }, tools, chatId, AgentExecutionMode.AUTO) }
        }
        assertTrue(results[1].contains("GREETING"), results[1])
        assertTrue(results[2].startsWith("ERROR: Tool 'view_file' was called 3 times"), results[2])
        assertTrue(events.any { it is KoogStreamEvent.ContentDelta && it.text.contains("Doom Loop Detected") })
    }

    @Test
    fun `the agent works in a git worktree when the run targets it`() {
        val worktree = GitWorktreeService.getInstance(project).createWorktree("agent-sandbox")
        assertNotNull(worktree, "git worktree add failed")
        val wt = worktree!!.path
        val readmeBefore = Files.readString(root.resolve("README.md"))

        val edit = agent(4105, """call edit_file {"path":"README.md","content":"sandbox edit\n"}""", AgentExecutionMode.AUTO, workspaceRoot = wt)
        assertEquals("completed", edit.statuses().last(), edit.reply())
        assertEquals("sandbox edit\n", Files.readString(wt.resolve("README.md")))
        assertEquals(readmeBefore, Files.readString(root.resolve("README.md")))

        val pwd = agent(4105, """call run_command {"command":"pwd"}""", AgentExecutionMode.AUTO, workspaceRoot = wt)
        assertEquals(wt.toRealPath().toString(), pwd.lastOutput().lines().first().trim())
        assertEquals("cod3-sandbox/agent-sandbox", git(wt, "rev-parse", "--abbrev-ref", "HEAD").trim())
    }

    @Test
    fun `a skill the agent invokes asks for approval in the same chat, and may edit when its tools allow it`() {
        val chatId = 4106
        val file = root.resolve("src/Greet.kt")
        Files.writeString(file, "fun greet() = \"hi\"\n")
        fun skill(name: String, header: String) = Files.createDirectories(root.resolve(".cod3/skills/$name"))
            .resolve("SKILL.md").let { Files.writeString(it, "---\nname: $name\ndescription: Fixes greetings\n$header---\nFix greetings.\n") }
        skill("greet-fix", "allowed-tools: Read Edit\n")
        skill("greet-notes", "")

        // Read and Edit allowed: the nested run edits after the user allows it in this chat.
        val edit = agent(
            chatId,
            """call invoke_skill {"name":"greet-fix","args":"call multi_edit_file {\"path\":\"src/Greet.kt\",\"edits\":[{\"search\":\"hi\",\"replace\":\"hello\"}]}"}""",
            AgentExecutionMode.CONFIRM,
        )
        service.resolvePendingTool(edit.awaitPending("invoke_skill").id, approved = true)
        service.resolvePendingTool(edit.awaitPending("multi_edit_file").id, approved = true)
        assertTrue(edit.reply().contains("Skill 'greet-fix' result"), edit.reply())
        assertEquals("fun greet() = \"hello\"\n", Files.readString(file))

        // A declined nested write ends the skill at once and leaves the project as it was.
        val started = System.currentTimeMillis()
        val write = agent(chatId, """call invoke_skill {"name":"greet-notes","args":"call write_file {\"path\":\"greet.md\",\"content\":\"x\"}"}""", AgentExecutionMode.CONFIRM)
        service.resolvePendingTool(write.awaitPending("invoke_skill").id, approved = true)
        service.resolvePendingTool(write.awaitPending("write_file").id, approved = false)
        assertTrue(write.reply().contains("User declined to run write_file."), write.reply())
        assertTrue(System.currentTimeMillis() - started < 30_000)
        assertFalse(Files.exists(root.resolve("greet.md")))
    }

    // ── Runs ─────────────────────────────────────────────────────────────

    private class AgentRun {
        val events = CopyOnWriteArrayList<KoogStreamEvent>()
        val end = CompletableFuture<KoogStreamEvent>()

        fun reply(): String = when (val last = end.get(60, TimeUnit.SECONDS)) {
            is KoogStreamEvent.Completed -> last.response
            is KoogStreamEvent.Error -> throw AssertionError("The run failed", last.throwable)
            else -> error("unexpected end $last")
        }

        fun updates(): List<KoogToolCallSnapshot> =
            events.filterIsInstance<KoogStreamEvent.ToolCallUpdate>().map { it.snapshot }

        /** Tool statuses in order, without the repeated "running" updates of streamed output. */
        fun statuses(): List<String> {
            reply()
            return updates().mapNotNull { it.status }.fold(listOf()) { acc, s -> if (acc.lastOrNull() == s) acc else acc + s }
        }

        fun lastOutput(): String {
            reply()
            return updates().last().output.joinToString("\n")
        }

        fun awaitPending(tool: String): KoogToolCallSnapshot {
            val deadline = System.currentTimeMillis() + 60_000
            while (System.currentTimeMillis() < deadline) {
                updates().firstOrNull { it.name == tool && it.status == "pending" }?.let { return it }
                if (end.isDone) reply()
                Thread.sleep(20)
            }
            throw AssertionError("No approval was asked for $tool")
        }
    }

    private fun agent(
        chatId: Int,
        message: String,
        mode: AgentExecutionMode,
        history: List<ChatMessage> = emptyList(),
        workspaceRoot: Path? = null,
    ): AgentRun {
        val run = AgentRun()
        service.run(chatId, message, history, mode, workspaceRootOverride = workspaceRoot) { event ->
            run.events += event
            if (event is KoogStreamEvent.Completed || event is KoogStreamEvent.Error) run.end.complete(event)
        }
        return run
    }

    private val project: Project get() = agentProject
    private val root: Path get() = Path.of(project.basePath!!)
    private val service: KoogAgentService get() = project.koogAgentService()
    private val tracker: AgentChangeTracker get() = project.service()

    companion object {
        /** A project of its own (a git repository with one commit), set up once for the class. */
        private val agentProject: Project by lazy {
            TestHost.project
            PluginSettingsState.getInstance().apply {
                openAIApiUrl = TestHost.llmBaseUrl
                openAIApiKey = "test-key"
                koogModelId = "stand-in-chat"
                minAgentIterationsBeforeComplete = 1
                KoogModelCatalog.refreshModelsNow(this, remapToggles = true)
            }
            val dir = Files.createDirectories(TestHost.home.resolve("agent-project"))
            Files.createDirectories(dir.resolve("src"))
            Files.writeString(dir.resolve("src/Answer.kt"), "const val GREETING = 1\n\nfun answer() = GREETING + 41\n")
            Files.writeString(dir.resolve("README.md"), "# Agent project\n")
            git(dir, "init", "-q", "-b", "main")
            git(dir, "add", "-A")
            git(dir, "-c", "user.name=Test", "-c", "user.email=test@example.com", "commit", "-q", "-m", "initial")
            StandInHost.openProject(dir)
        }

        private fun git(dir: Path, vararg args: String): String {
            val process = ProcessBuilder(listOf("git") + args).directory(dir.toFile()).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            check(process.waitFor() == 0) { "git ${args.joinToString(" ")} failed: $output" }
            return output
        }
    }
}
