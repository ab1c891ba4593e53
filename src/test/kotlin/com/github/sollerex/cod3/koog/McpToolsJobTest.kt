/*
 * Checks the MCP path end to end. The settings list three servers, KoogMcpService.listTools starts
 * them and returns only the working server's tools, and the agent service runs prompts that call
 * one of them. The model is the test LLM server at TestHost.llmBaseUrl, selected through
 * KoogModelCatalog once the settings point at it. Each prompt names the tool and its JSON
 * arguments, and the assertions expect a call of exactly that tool. Events are gathered from the
 * run callback and inspected after the run ends. dropServers empties the server list and calls
 * listTools again after each test.
 */
package com.github.sollerex.cod3.koog

import com.github.sollerex.cod3.TestHost
import com.github.sollerex.cod3.settings.PluginSettingsState
import com.intellij.openapi.components.service
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test

/**
 * Job 7: the MCP servers listed on the Tools/MCP page are started by KoogMcpService and their tools are
 * offered to and called by the agent. Uses the real `mcp-server-filesystem` from npm (skipped when it is
 * not installed) and the LLM stand-in as the model.
 */
class McpToolsJobTest {

    /**
     * A getter, so each access reads the current settings instance rather than one captured when
     * the class is built.
     */
    private val settings get() = PluginSettingsState.getInstance()

    /** The npm server's binary on the PATH (.ci/run installs it). */
    private fun serverBinary(): Path? =
        System.getenv("PATH").orEmpty().split(java.io.File.pathSeparator).filter { it.isNotBlank() }
            .map { Path.of(it, "mcp-server-filesystem") }.firstOrNull { Files.isExecutable(it) }

    @AfterEach
    fun dropServers() {
        settings.mcpServers = mutableListOf()
        // listTools follows the current setting, as the later empty result shows, so calling it
        // here applies the cleared list before the next test.
        runBlocking { TestHost.project.service<KoogMcpService>().listTools() }
    }

    private fun runAgent(message: String): List<KoogStreamEvent> {
        // The callback appends from the agent run while the list is read after join; a
        // copy-on-write list keeps those accesses consistent.
        val events = CopyOnWriteArrayList<KoogStreamEvent>()
        runBlocking {
            // join waits for the whole run, and withTimeout bounds it at 120 seconds.
            withTimeout(120_000) {
                TestHost.project.koogAgentService()
                    .run(7, message, emptyList(), AgentExecutionMode.AUTO) { events += it }
                    .join()
            }
        }
        return events
    }

    @Test
    fun `the agent calls a tool of the configured MCP server and gets its answer`() {
        val binary = serverBinary()
        // Skips rather than fails when no executable mcp-server-filesystem is found on the PATH.
        assumeTrue(binary != null, "mcp-server-filesystem is not installed (npm install -g @modelcontextprotocol/server-filesystem)")
        // Evaluated only for its side effect of readying the test host before settings change, as
        // the other tests do too.
        TestHost.project
        settings.apply {
            openAIApiUrl = TestHost.llmBaseUrl
            openAIApiKey = "test-key"
            koogModelId = "stand-in-chat"
        }
        // Refreshing after koogModelId is set lets the catalog resolve that id before the agent
        // runs.
        KoogModelCatalog.refreshModelsNow(settings, remapToggles = true)

        val root = Files.createDirectories(TestHost.home.resolve("mcp-files")).toRealPath()
        Files.writeString(root.resolve("notes.txt"), "first line from the MCP server\nsecond line\n")
        val outside = Files.writeString(root.resolveSibling("outside.txt"), "not shared")
        // Only the first entry can start: the second names a path that does not exist, and the
        // third exits at once with status 3. listTools must drop both without failing.
        settings.mcpServers = mutableListOf(
            PluginSettingsState.McpServerConfig(name = "Files", command = "\"$binary\" \"$root\""),
            PluginSettingsState.McpServerConfig(name = "Broken", command = "/nonexistent/mcp-server --stdio"),
            PluginSettingsState.McpServerConfig(name = "Exits", command = "sh -c 'exit 3'"),
        )

        val tools = runBlocking { withTimeout(60_000) { TestHost.project.service<KoogMcpService>().listTools() } }
        // single fails if read_text_file is offered zero times or more than once.
        val readTool = tools.single { it.descriptor.name == "read_text_file" }
        assertEquals("Files", readTool.serverDisplayName)
        // Qualified names begin with the lower-cased server name and the tool name. Only that
        // prefix is checked, so whatever follows the last underscore is left open.
        assertTrue(readTool.qualifiedName.startsWith("files_read_text_file_"), readTool.qualifiedName)
        assertEquals(listOf("path"), readTool.descriptor.requiredParameters.map { it.name })
        assertEquals(setOf("head", "tail"), readTool.descriptor.optionalParameters.map { it.name }.toSet())
        // Only the server that started offers tools; the one that can't start and the one that exits are left out.
        assertTrue(tools.all { it.serverDisplayName == "Files" })

        // Backslashes are doubled so a Windows path stays valid inside the JSON in the prompt. The
        // card's path argument is compared after undoing this.
        val path = root.resolve("notes.txt").toString().replace("\\", "\\\\")
        val events = runAgent("Please call ${readTool.qualifiedName} {\"path\": \"$path\", \"head\": 1}")

        // The last final ToolCallUpdate holds the finished tool card.
        val card = events.filterIsInstance<KoogStreamEvent.ToolCallUpdate>().last { it.final }.snapshot
        assertEquals(readTool.qualifiedName, card.name)
        assertEquals(path.replace("\\\\", "\\"), card.arguments["path"])
        assertTrue(card.output.joinToString("\n").contains("first line from the MCP server"), card.output.toString())
        // With head set to 1 the second line must be missing, which shows that optional arguments
        // reach the server.
        assertTrue(!card.output.joinToString("\n").contains("second line"), "head=1 reached the server: ${card.output}")
        val reply = events.filterIsInstance<KoogStreamEvent.Completed>().single().response
        assertTrue(reply.contains("first line from the MCP server"), reply)
        assertTrue(events.none { it is KoogStreamEvent.Error }, events.toString())

        // A tool error from the server (isError) fails the card with the server's text, and the run completes.
        val denied = runAgent("call ${readTool.qualifiedName} {\"path\": \"${outside.toString().replace("\\", "\\\\")}\"}")
        // outside.txt lies beside the shared root, so the server refuses it. The card fails, yet
        // the run still completes with the refusal in its reply.
        val failed = denied.filterIsInstance<KoogStreamEvent.ToolCallUpdate>().last { it.final }.snapshot
        assertEquals("failed", failed.status)
        assertTrue(failed.output.joinToString("\n").contains("Access denied"), failed.output.toString())
        assertTrue(denied.filterIsInstance<KoogStreamEvent.Completed>().single().response.contains("Access denied"))

        // With only the failing servers left, the chat goes on with the IDE tools.
        settings.mcpServers = settings.mcpServers.drop(1).toMutableList()
        // Dropping the working server leaves only the two that cannot run, so listTools returns an
        // empty list within 20 seconds.
        assertEquals(emptyList<McpToolInfo>(), runBlocking { withTimeout(20_000) { TestHost.project.service<KoogMcpService>().listTools() } })
        // list_directory is an IDE tool, so the agent keeps working with no MCP tools at all.
        val ideEvents = runAgent("call list_directory {\"directory\": \".\"}")
        assertTrue(ideEvents.filterIsInstance<KoogStreamEvent.ToolCallUpdate>().any { it.final && it.snapshot.name == "list_directory" }, ideEvents.toString())
        assertTrue(ideEvents.filterIsInstance<KoogStreamEvent.Completed>().isNotEmpty(), ideEvents.toString())
    }
}
