/*
 * Runs AcpClientService against real agent processes. Each test stores an agent in
 * PluginSettingsState, drives the project service through loadSessionControls,
 * applySessionControlSelection, sendPrompt or authenticateAgent, and then checks the collected
 * AcpStreamEvent list or the control snapshot. The prompt and controls helpers turn the service's
 * callbacks into blocking results with time limits. The settings and the service's session are
 * shared across tests through TestHost.project, so stopAgents resets them after every test. The
 * first test needs the opencode command on PATH and TestHost's LLM server; the others run the
 * agent main class from this JVM's class path, directly or through an installed launcher.
 */
package com.github.sollerex.cod3.acp

import com.agentclientprotocol.model.PlanEntryStatus
import com.github.sollerex.cod3.TestHost
import com.github.sollerex.cod3.settings.PluginSettingsState
import com.github.sollerex.cod3.toolWindow.chat.model.AgentMode
import com.intellij.openapi.components.service
import com.intellij.util.execution.ParametersListUtil
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test

/**
 * Job 8: an external ACP agent added on the Agents page is prompted through AcpClientService. Uses the
 * real `opencode` from npm (skipped when it is not installed; .ci/run installs it), offline, with the
 * LLM stand-in as its only provider; plans, usage, file requests, modes and sign-in are shown with the ACP
 * agent stand-in (stubs/acp-agent), started from this JVM's class path.
 */
class AcpAgentJobTest {

    private val settings get() = PluginSettingsState.getInstance()
    /**
     * This is a getter rather than a stored value, so the lazy TestHost.project (and with it the
     * host) starts on first use inside a test, not when JUnit builds the test instance.
     */
    private val service get() = TestHost.project.service<AcpClientService>()

    /**
     * Checks each PATH entry in order, skipping blank ones, and returns the first executable named
     * opencode; an unset PATH yields an empty list and so null.
     */
    private fun opencodeOnPath(): Path? =
        System.getenv("PATH").orEmpty().split(java.io.File.pathSeparator).filter { it.isNotBlank() }
            .map { Path.of(it, "opencode") }.firstOrNull { Files.isExecutable(it) }

    @AfterEach
    fun stopAgents() {
        // The session is dropped before the agent list is cleared, so the next test's first call
        // starts a fresh agent process instead of reusing this one.
        service.invalidateSession()
        settings.acpAgents = mutableListOf()
        settings.syncLegacyAcpSettings()
        settings.preferredAgentMode = ""
    }

    /**
     * The command runs the java binary of the running JVM with the same class path, so the agent
     * main class built with the tests runs without any packaging. ParametersListUtil joins the
     * parts into the single command string an agent entry holds.
     */
    private val standInCommand = ParametersListUtil.join(
        listOf(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"), "standin.acp.StandInAcpAgentKt")
    )

    /** Adds an agent as the Agents page stores it (no id yet; the settings give it one) and returns its key. */
    private fun addAgent(name: String, command: String, env: String = ""): String {
        // This replaces the whole list, so only this agent exists. single() also fails the test if
        // the sync leaves anything other than exactly one entry.
        settings.acpAgents = mutableListOf(PluginSettingsState.AcpAgentConfig(name = name, command = command, env = env))
        settings.syncLegacyAcpSettings()
        return settings.acpAgents.single().id
    }

    /** The env lines of the entry: a config with the stand-in as provider `local`, and a home of its own. */
    private fun agentEnv(): String {
        // This is a fixed folder under TestHost.home, so repeated calls share it, and writeString
        // overwrites the config each time.
        val home = Files.createDirectories(TestHost.home.resolve("opencode-home"))
        val config = home.resolve("opencode.json")
        Files.writeString(
            config,
            """
            {
              "${'$'}schema": "https://opencode.ai/config.json",
              "provider": {
                "local": {
                  "npm": "@ai-sdk/openai-compatible",
                  "name": "Local stand-in",
                  "options": { "baseURL": "${TestHost.llmBaseUrl.removeSuffix("/")}", "apiKey": "test-key" },
                  "models": { "stand-in-chat": { "name": "Stand-in chat" }, "stand-in-coder": { "name": "Stand-in coder" } }
                }
              },
              "model": "local/stand-in-chat",
              "small_model": "local/stand-in-chat"
            }
            """.trimIndent()
        )
        // HOME and every XDG folder point inside that home, so the agent's config, data, cache and
        // state stay out of the user's own folders. The result is newline-separated KEY=VALUE
        // lines, the form addAgent passes as env.
        return listOf(
            "OPENCODE_CONFIG=$config",
            "HOME=$home",
            "XDG_CONFIG_HOME=$home/.config",
            "XDG_DATA_HOME=$home/.local/share",
            "XDG_CACHE_HOME=$home/.cache",
            "XDG_STATE_HOME=$home/.local/state",
        ).joinToString("\n")
    }

    private fun prompt(agentKey: String, text: String): List<AcpStreamEvent> {
        // Callbacks may arrive on other threads, so a copy-on-write list collects them safely
        // while the test thread waits.
        val events = CopyOnWriteArrayList<AcpStreamEvent>()
        // join waits for the whole prompt job. withTimeout cancels it and throws after 180 s, so a
        // hung agent fails the test instead of blocking the run.
        runBlocking { withTimeout(180_000) { service.sendPrompt(text, 3, agentKey, null) { events += it }.join() } }
        return events
    }

    /**
     * This adapts the service's (snapshot, error) callback to a future. A reported error fails the
     * future, so get rethrows it wrapped in ExecutionException; get also throws TimeoutException
     * after 180 s.
     */
    private fun controls(call: ((AcpSessionControlsSnapshot?, Throwable?) -> Unit) -> Unit): AcpSessionControlsSnapshot {
        val result = CompletableFuture<AcpSessionControlsSnapshot>()
        call { snapshot, error -> if (error != null) result.completeExceptionally(error) else result.complete(snapshot) }
        return result.get(180, TimeUnit.SECONDS)
    }

    private fun llmLog(): String = Files.readString(TestHost.home.resolve("llm-server.log"))

    @Test
    fun `opencode streams a reply, offers its model and mode, and takes a model change`() {
        // assumeTrue marks the test as skipped rather than failed when opencode is missing.
        assumeTrue(opencodeOnPath() != null, "opencode is not installed (npm install -g opencode-ai@1.19.5)")
        // Touching the lazy project starts the host before any settings or services are used.
        TestHost.project
        val key = addAgent("OpenCode", "opencode acp", agentEnv())
        assertTrue(key.isNotBlank())

        // The first load starts the agent and a session. The model comes back as a config option
        // with id "model", not as the separate model control.
        val loaded = controls { service.loadSessionControls(key, null, it) }
        val model = loaded.configOptions.single { it.id == "model" }
        assertEquals("local/stand-in-chat", model.currentValue)
        assertTrue(model.options.map { it.value }.containsAll(listOf("local/stand-in-chat", "local/stand-in-coder")), model.options.toString())
        val mode = loaded.configOptions.single { it.id == "mode" }
        // The mode's value is not fixed here; the check only requires that the current mode is one
        // of those offered.
        assertTrue(mode.currentValue in mode.options.map { it.value }, mode.toString())

        val events = prompt(key, "Hello there, please answer briefly")
        // This passes when there is no Error event, or when the first one carries no throwable.
        assertNull(events.filterIsInstance<AcpStreamEvent.Error>().firstOrNull()?.throwable, events.toString())
        val text = events.filterIsInstance<AcpStreamEvent.AgentContentText>()
        // More than one AgentContentText event shows the reply arrived in chunks rather than as
        // one message.
        assertTrue(text.size > 1, "the reply streams in pieces: $events")
        assertTrue(text.joinToString("") { it.text }.isNotBlank())
        // Completed must be the very last event, so nothing may arrive after the turn ends.
        assertEquals(AcpStreamEvent.Completed, events.last())
        assertTrue(llmLog().contains("chat model=stand-in-chat"))

        val changed = controls {
            // For this agent, the model is changed through the CONFIG_OPTION kind with the option
            // id "model".
            service.applySessionControlSelection(AcpSessionSelectControlKind.CONFIG_OPTION, "model", "local/stand-in-coder", key, null, it)
        }
        assertEquals("local/stand-in-coder", changed.configOptions.single { it.id == "model" }.currentValue)
        // The same session is reused, and its next turn goes to the chosen model.
        assertEquals(changed.configOptions, controls { service.loadSessionControls(key, null, it) }.configOptions)
        val after = prompt(key, "And once more, briefly")
        assertEquals(AcpStreamEvent.Completed, after.last(), after.toString())
        // The log is read again after the second turn, and its tail is printed on failure.
        assertTrue(llmLog().contains("chat model=stand-in-coder"), llmLog().takeLast(2000))
        assertNotNull(after.filterIsInstance<AcpStreamEvent.AgentContentText>().firstOrNull())
    }

    @Test
    fun `the agent's plan, tool calls, file requests and usage reach the chat, and a write needs permission`() {
        // The scripted agent reads the prompt line by line: think, plan, read and write lines
        // become tool calls and plan updates, and other lines are echoed as text.
        val key = addAgent("Stand-in", standInCommand)
        val dir = Path.of(TestHost.project.basePath!!)
        Files.createDirectories(dir.resolve("src"))
        Files.writeString(dir.resolve("src/a.txt"), "one\ntwo\nthree")
        // Under AGENT_AUTO the write request is granted, which is why out/b.txt exists afterwards.
        settings.preferredAgentMode = AgentMode.AGENT_AUTO.name
        // In Kotlin, "\\n" is a backslash followed by n inside the prompt, yet the file ends up
        // holding "first\nsecond" with a real line break, as checked below.
        val events = prompt(key, "think first\nplan read a; write b\nread src/a.txt\nwrite out/b.txt first\\nsecond\nAll done")

        val plans = events.filterIsInstance<AcpStreamEvent.PlanUpdate>()
        // The first plan update has the first entry running and the second pending. The last one
        // keeps orders 1 and 2 with their text and marks both completed.
        assertEquals(listOf(PlanEntryStatus.IN_PROGRESS, PlanEntryStatus.PENDING), plans.first().entries.map { it.status })
        assertEquals(listOf(1 to "read a", 2 to "write b"), plans.last().entries.map { it.order to it.content })
        assertTrue(plans.last().entries.all { it.status == PlanEntryStatus.COMPLETED })
        // Only final updates are kept, one per call, in the order the calls were made: thinking,
        // read, then edit.
        val cards = events.filterIsInstance<AcpStreamEvent.ToolCallUpdate>().filter { it.final }.map { it.toolCall }
        assertEquals(listOf("thinking", "read", "edit"), cards.map { it.name })
        assertEquals("first", cards[0].arguments["thought"])
        assertEquals(listOf("src/a.txt has 3 lines."), cards[1].output)
        assertEquals("completed", cards[2].status)
        assertEquals("first\nsecond", Files.readString(dir.resolve("out/b.txt")))
        val text = events.filterIsInstance<AcpStreamEvent.AgentContentText>().joinToString("") { it.text }
        assertEquals("[stand-in-small, code] src/a.txt has 3 lines.\nWrote out/b.txt.\nAll done", text)
        // The turn reports usage exactly once, and the service keeps that same snapshot as the
        // session's current usage.
        val usage = events.filterIsInstance<AcpStreamEvent.UsageUpdate>().single().usage
        assertEquals(8192L, usage.maxTokens)
        assertEquals(usage, service.currentSessionUsageSnapshot())

        // Chat mode only allows reads: the write is refused and nothing is written.
        settings.preferredAgentMode = AgentMode.CHAT.name
        // With CHAT set, the edit tool call ends as "failed" and no file is created.
        val refused = prompt(key, "write out/c.txt nope")
        assertEquals("failed", refused.filterIsInstance<AcpStreamEvent.ToolCallUpdate>().last().toolCall.status)
        assertTrue(Files.notExists(dir.resolve("out/c.txt")))
    }

    @Test
    fun `the agent's modes and models load into the controls and a change takes effect`() {
        val key = addAgent("Stand-in", standInCommand)
        val loaded = controls { service.loadSessionControls(key, null, it) }
        // This agent reports its modes and models as dedicated controls, unlike opencode's config
        // options.
        assertEquals(listOf("code", "ask"), loaded.mode!!.options.map { it.value })
        assertEquals("stand-in-small", loaded.model!!.currentValue)

        // Model and mode changes use their own kinds, MODEL and MODE, with the ids "model" and
        // "mode".
        val model = controls { service.applySessionControlSelection(AcpSessionSelectControlKind.MODEL, "model", "stand-in-large", key, null, it) }
        assertEquals("stand-in-large", model.model!!.currentValue)
        val mode = controls { service.applySessionControlSelection(AcpSessionSelectControlKind.MODE, "mode", "ask", key, null, it) }
        assertEquals("ask", mode.mode!!.currentValue)
        val events = prompt(key, "write x.txt y")
        val text = events.filterIsInstance<AcpStreamEvent.AgentContentText>().joinToString("") { it.text }
        // The reply shows both changes in its prefix, and in ask mode the write is reported as not
        // done rather than performed.
        assertEquals("[stand-in-large, ask] Ask mode: x.txt was not written.", text)
        // With the default model the limit was 8192, so a different maxTokens shows that usage
        // follows the chosen model.
        assertEquals(131072L, events.filterIsInstance<AcpStreamEvent.UsageUpdate>().single().usage.maxTokens)
    }

    @Test
    fun `an agent that demands sign-in reports it, and Authenticate lets the next prompt through`() {
        // The extra flag makes the agent refuse prompts until authenticate has been called.
        val key = addAgent("Stand-in", "$standInCommand --require-auth")
        // single() requires exactly one Error event, and the parser must find a sign-in message in
        // its throwable.
        val error = prompt(key, "hello").filterIsInstance<AcpStreamEvent.Error>().single().throwable
        assertNotNull(AcpAuthErrorParser.findAuthenticationRequiredMessage(error), error.toString())

        // authenticateAgent reports null on success and the failure otherwise; get waits at most
        // 60 s.
        val signedIn = CompletableFuture<Throwable?>()
        service.authenticateAgent(key, null) { signedIn.complete(it) }
        assertNull(signedIn.get(60, TimeUnit.SECONDS))
        assertEquals(AcpStreamEvent.Completed, prompt(key, "hello").last())
    }

    @Test
    fun `an agent of the registry is listed, installed from its archive and then runs`() {
        val work = Files.createDirectories(TestHost.home.resolve("registry"))
        // The launcher is a shell script that execs the agent command and forwards its own
        // arguments through "$@".
        val launcher = work.resolve("pkg/bin/agent")
        Files.createDirectories(launcher.parent)
        Files.writeString(launcher, "#!/bin/sh\nexec $standInCommand \"$@\"\n")
        val archive = work.resolve("agent.tar.gz")
        // -C pkg makes bin/agent the archive's top path, which matches the registry's cmd
        // ./bin/agent; exit code 0 confirms tar succeeded.
        assertEquals(0, ProcessBuilder("tar", "-czf", "$archive", "-C", "${work.resolve("pkg")}", "bin").start().waitFor())
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${server.address.port}"
        val registry = """{"version":"1.0.0","agents":[{"id":"stand-in","name":"Stand-in","version":"1.0",
            "distribution":{"binary":{"${AcpRegistrySupport.currentPlatformKey()}":{"archive":"$base/agent.tar.gz","cmd":"./bin/agent"}}}}]}"""
        // Any path ending in .tar.gz gets the archive, and every other path, including
        // registry.json, gets the registry JSON.
        server.createContext("/") { exchange ->
            val body = if (exchange.requestURI.path.endsWith(".tar.gz")) Files.readAllBytes(archive) else registry.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        val home = System.getProperty("user.home")
        // user.home and the registry URL are JVM-wide properties. The install lands under the
        // redirected home, as the command check below confirms, and both properties are restored
        // in finally.
        System.setProperty("user.home", work.toString())
        System.setProperty("cod3.acp.registry.url", "$base/registry.json")
        try {
            val registryService = service<AcpRegistryService>()
            val agent = registryService.fetchRegistry().single()
            val installed = registryService.installAgent(agent)
            assertTrue(installed.command.startsWith(work.toString()), installed.command)
            // The installed config is stored as the only agent, and its id is the key for the
            // prompt.
            settings.acpAgents = mutableListOf(installed)
            val text = prompt(installed.id, "hello").filterIsInstance<AcpStreamEvent.AgentContentText>()
            // The prefix shows the installed launcher started the same agent with its default
            // model and mode.
            assertEquals("[stand-in-small, code] hello", text.joinToString("") { it.text })
        } finally {
            System.setProperty("user.home", home)
            System.clearProperty("cod3.acp.registry.url")
            server.stop(0)
        }
    }
}
