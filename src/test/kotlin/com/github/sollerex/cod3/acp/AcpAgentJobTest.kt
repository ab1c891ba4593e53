package com.github.sollerex.cod3.acp

import com.github.sollerex.cod3.TestHost
import com.github.sollerex.cod3.settings.PluginSettingsState
import com.intellij.openapi.components.service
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
 * LLM stand-in as its only provider.
 */
class AcpAgentJobTest {

    private val settings get() = PluginSettingsState.getInstance()
    private val service get() = TestHost.project.service<AcpClientService>()

    private fun opencodeOnPath(): Path? =
        System.getenv("PATH").orEmpty().split(java.io.File.pathSeparator).filter { it.isNotBlank() }
            .map { Path.of(it, "opencode") }.firstOrNull { Files.isExecutable(it) }

    @AfterEach
    fun stopAgents() {
        service.invalidateSession()
        settings.acpAgents = mutableListOf()
        settings.syncLegacyAcpSettings()
    }

    /** The env lines of the entry: a config with the stand-in as provider `local`, and a home of its own. */
    private fun agentEnv(): String {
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
        val events = CopyOnWriteArrayList<AcpStreamEvent>()
        runBlocking { withTimeout(180_000) { service.sendPrompt(text, 3, agentKey, null) { events += it }.join() } }
        return events
    }

    private fun controls(call: ((AcpSessionControlsSnapshot?, Throwable?) -> Unit) -> Unit): AcpSessionControlsSnapshot {
        val result = CompletableFuture<AcpSessionControlsSnapshot>()
        call { snapshot, error -> if (error != null) result.completeExceptionally(error) else result.complete(snapshot) }
        return result.get(180, TimeUnit.SECONDS)
    }

    private fun llmLog(): String = Files.readString(TestHost.home.resolve("llm-server.log"))

    @Test
    fun `opencode streams a reply, offers its model and mode, and takes a model change`() {
        assumeTrue(opencodeOnPath() != null, "opencode is not installed (npm install -g opencode-ai@1.19.5)")
        TestHost.project
        // As the Agents page stores a new entry: no id yet; the settings give it one.
        settings.acpAgents = mutableListOf(
            PluginSettingsState.AcpAgentConfig(name = "OpenCode", command = "opencode acp", env = agentEnv())
        )
        settings.syncLegacyAcpSettings()
        val key = settings.acpAgents.single().id
        assertTrue(key.isNotBlank())

        val loaded = controls { service.loadSessionControls(key, null, it) }
        val model = loaded.configOptions.single { it.id == "model" }
        assertEquals("local/stand-in-chat", model.currentValue)
        assertTrue(model.options.map { it.value }.containsAll(listOf("local/stand-in-chat", "local/stand-in-coder")), model.options.toString())
        val mode = loaded.configOptions.single { it.id == "mode" }
        assertTrue(mode.currentValue in mode.options.map { it.value }, mode.toString())

        val events = prompt(key, "Hello there, please answer briefly")
        assertNull(events.filterIsInstance<AcpStreamEvent.Error>().firstOrNull()?.throwable, events.toString())
        val text = events.filterIsInstance<AcpStreamEvent.AgentContentText>()
        assertTrue(text.size > 1, "the reply streams in pieces: $events")
        assertTrue(text.joinToString("") { it.text }.isNotBlank())
        assertEquals(AcpStreamEvent.Completed, events.last())
        assertTrue(llmLog().contains("chat model=stand-in-chat"))

        val changed = controls {
            service.applySessionControlSelection(AcpSessionSelectControlKind.CONFIG_OPTION, "model", "local/stand-in-coder", key, null, it)
        }
        assertEquals("local/stand-in-coder", changed.configOptions.single { it.id == "model" }.currentValue)
        // The same session is reused, and its next turn goes to the chosen model.
        assertEquals(changed.configOptions, controls { service.loadSessionControls(key, null, it) }.configOptions)
        val after = prompt(key, "And once more, briefly")
        assertEquals(AcpStreamEvent.Completed, after.last(), after.toString())
        assertTrue(llmLog().contains("chat model=stand-in-coder"), llmLog().takeLast(2000))
        assertNotNull(after.filterIsInstance<AcpStreamEvent.AgentContentText>().firstOrNull())
    }
}
