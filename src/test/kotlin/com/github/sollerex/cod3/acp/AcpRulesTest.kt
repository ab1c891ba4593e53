/*
 * Checks three areas. AcpAuthErrorParser is run on plain strings, stderr line lists and exception
 * chains. AcpRegistryService fetches a registry from a local HttpServer, picks install plans and
 * installs agents. AcpClientService turns a scripted Python agent's session/new answer into an
 * AcpSessionControlsSnapshot. The registry test changes the JVM-wide user.home and
 * cod3.acp.registry.url properties and restores them in finally. The controls test adds an agent
 * and clears the agent list and session afterwards.
 */
package com.github.sollerex.cod3.acp

import com.agentclientprotocol.protocol.JsonRpcException
import com.github.sollerex.cod3.TestHost
import com.github.sollerex.cod3.settings.PluginSettingsState
import com.google.gson.Gson
import com.intellij.openapi.components.service
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Rules of the ACP area: auth errors found in agent output, install plans from the registry, and how
 * an agent's modes, models and config options become the chat's session controls.
 */
class AcpRulesTest {

    @Test
    fun `auth failures are recognised in agent stderr and throwables, other errors are not`() {
        // The message is taken from a stderr line, with the label, quotes and trailing comma
        // removed: `  message: "Authentication required",` becomes Authentication required.
        assertEquals(
            "Authentication required",
            AcpAuthErrorParser.findAuthenticationRequiredMessage(listOf("starting", "  message: \"Authentication required\",")),
        )
        // For a single string that matches, the whole string comes back unchanged.
        assertEquals(
            "Error: 401 Unauthorized: invalid access token",
            AcpAuthErrorParser.findAuthenticationRequiredMessage("Error: 401 Unauthorized: invalid access token"),
        )
        // A phrase split across two stderr lines is still found.
        assertTrue(AcpAuthErrorParser.findAuthenticationRequiredMessage(listOf("Authentication", "required: run login")) != null)
        // A provider error about a token count is no sign-in failure.
        assertNull(AcpAuthErrorParser.findAuthenticationRequiredMessage(listOf("400 Bad Request: invalid 'max_tokens' value", "tokens used: 12")))

        // The cause chain loops (cyclic → cause → cyclic), so the parser has to stop at causes it
        // has already seen; it still finds "Token has expired" on the inner exception.
        val cyclic = IllegalStateException("session failed")
        val cause = RuntimeException("Token has expired", cyclic)
        cyclic.initCause(cause)
        assertEquals("Token has expired", AcpAuthErrorParser.findAuthenticationRequiredMessage(cyclic))
        // A chain whose messages contain no sign-in wording yields null.
        assertNull(AcpAuthErrorParser.findAuthenticationRequiredMessage(IllegalStateException("boom", IllegalStateException("boom"))))
    }

    @Test
    fun `the login url comes from the text first, then from the JSON-RPC error data`() {
        // The address is cut out of the surrounding sentence, query string included.
        assertEquals(
            "https://auth.example.test/device?code=AB-12",
            AcpAuthErrorParser.findAuthenticationRedirectUrl("Open https://auth.example.test/device?code=AB-12 to sign in"),
        )
        // Sentence punctuation after the address is not part of it.
        assertEquals(
            "https://auth.example.test/login",
            AcpAuthErrorParser.findAuthenticationRedirectUrl(listOf("Please sign in at https://auth.example.test/login.")),
        )
        // The data object holds two addresses. The "docs" entry comes first, yet it must lose to
        // the known key verificationUriComplete.
        val data = Json.parseToJsonElement(
            """{"docs": "https://docs.example.test/faq", "verificationUriComplete": "https://auth.example.test/verify?u=1"}"""
        )
        // A known key wins over other strings; the wrapped exception is searched too.
        val wrapped = IllegalStateException("prompt failed", JsonRpcException(-32000, "Authentication required", data))
        // The JsonRpcException is only the cause here, so the search walks the cause chain to
        // reach its data.
        assertEquals("https://auth.example.test/verify?u=1", AcpAuthErrorParser.findAuthenticationRedirectUrl(wrapped))
        val withUrlInMessage = JsonRpcException(-32000, "Sign in at https://auth.example.test/m first", data)
        // A URL in the exception's message wins over the same data, since the text is searched
        // first.
        assertEquals("https://auth.example.test/m", AcpAuthErrorParser.findAuthenticationRedirectUrl(withUrlInMessage))
        // The loginUrl sits inside an object inside an array, so nested values of the data are
        // searched too.
        val nested = Json.parseToJsonElement("""{"code": 401, "details": [{"loginUrl": "https://auth.example.test/n"}]}""")
        assertEquals("https://auth.example.test/n", AcpAuthErrorParser.findAuthenticationRedirectUrl(JsonRpcException(-32000, "denied", nested)))
        // Data holding no strings at all gives null.
        assertNull(AcpAuthErrorParser.findAuthenticationRedirectUrl(JsonRpcException(-32000, "nope", Json.parseToJsonElement("[1, true, null]"))))
    }

    @Test
    fun `install plans follow the registry - platform binary, then npx, then uvx, with adapter packages`() {
        TestHost.project
        // The test assumes the running platform has a registry key; !! fails it otherwise.
        val platform = AcpRegistrySupport.currentPlatformKey()!!
        // The zip holds one executable script at dist/bin/agent, the path the zeta entry's cmd
        // points to.
        val archive = zipOf("dist/bin/agent" to "#!/bin/sh\necho agent\n")
        val registry = """
            {"version": "1", "agents": [
              {"id": "zeta", "name": "Zeta", "version": "2.0.0", "icon": "https://x.test/zeta.svg", "distribution": {
                "binary": {"$platform": {"archive": "ARCHIVE_URL", "cmd": "./dist/bin/agent", "args": ["--acp"]}},
                "npx": {"package": "zeta-agent@2.0.0"}}},
              {"id": "alpha", "name": "alpha", "version": "1.0.0", "distribution": {
                "binary": {"$platform": {"archive": "", "cmd": "agent"}},
                "uvx": {"package": "alpha-acp", "args": ["serve"], "env": {"ALPHA_MODE": "acp"}}}},
              {"id": "codex-acp", "name": "Codex", "version": "0.4.0", "distribution": {"npx": {"package": "@other/codex-acp@0.3.0"}}},
              {"id": "claude-acp", "name": "Claude", "version": "0.9.1", "distribution": {"npx": {"package": "@zed-industries/claude-agent-acp"}}},
              {"id": "claude-agent-acp", "name": "Claude Agent", "version": "", "distribution": {}},
              {"id": "escape", "name": "Escape", "version": "1", "distribution": {
                "binary": {"$platform": {"archive": "ARCHIVE_URL", "cmd": "../../../outside"}}}},
              {"id": "nothing", "name": "Nothing", "distribution": {"npx": {"package": " "}}}
            ]}
        """.trimIndent()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${server.address.port}"
        // The archive URL contains the server's port, which is only known after create, so
        // ARCHIVE_URL is replaced when the registry is served.
        server.createContext("/registry.json") { ex ->
            val body = registry.replace("ARCHIVE_URL", "$base/agent.zip").toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        server.createContext("/agent.zip") { ex -> ex.sendResponseHeaders(200, archive.size.toLong()); ex.responseBody.use { it.write(archive) } }
        server.start()
        val home = System.getProperty("user.home")
        val fakeHome = Files.createDirectories(TestHost.home.resolve("install-home"))
        System.setProperty("cod3.acp.registry.url", "$base/registry.json")
        System.setProperty("user.home", fakeHome.toString())
        try {
            val registryService = service<AcpRegistryService>()
            val fetched = registryService.fetchRegistry()
            // The names are sorted without regard to case: "alpha" comes before "Claude", while a
            // case-sensitive sort would put it after "Zeta".
            assertEquals(listOf("alpha", "Claude", "Claude Agent", "Codex", "Escape", "Nothing", "Zeta"), fetched.map { it.name })
            val agents = fetched.associateBy { it.id }

            // The platform's binary wins; without a platform key the package runner is used.
            assertTrue(agents.getValue("zeta").resolveInstallPlan(platform) is AcpInstallPlan.Binary)
            // The npx plan keeps the registry's package string as given, with no arguments and no
            // environment.
            assertEquals(AcpInstallPlan.Npx("zeta-agent@2.0.0", emptyList(), emptyMap()), agents.getValue("zeta").resolveInstallPlan(null))
            // A binary entry without an archive does not count.
            assertEquals(AcpInstallPlan.Uvx("alpha-acp", listOf("serve"), mapOf("ALPHA_MODE" to "acp")), agents.getValue("alpha").resolveInstallPlan(platform))
            // A package that is only whitespace gives no plan at all.
            assertNull(agents.getValue("nothing").resolveInstallPlan(platform))

            val zeta = registryService.installAgent(agents.getValue("zeta"))
            // Binaries are installed under user.home/.cod3/acp/agents/<id>/<version>/<platform>.
            val installed = fakeHome.resolve(".cod3/acp/agents/zeta/2.0.0/$platform")
            // Installed agents get the id "registry:" plus the registry id, and they keep the
            // registry id separately.
            assertEquals("registry:zeta", zeta.id)
            assertEquals("zeta", zeta.registryId)
            assertEquals(installed.toString(), zeta.workingDirectory)
            // The command is the absolute path of cmd inside the install folder, followed by the
            // entry's args.
            assertEquals("${installed.resolve("dist/bin/agent")} --acp", zeta.command)
            assertTrue(Files.isExecutable(installed.resolve("dist/bin/agent")))

            val alpha = registryService.installAgent(agents.getValue("alpha"))
            // The uvx command is built from the package and its args, and the env map becomes
            // KEY=VALUE lines.
            assertEquals("uvx alpha-acp serve", alpha.command)
            assertEquals("ALPHA_MODE=acp", alpha.env)
            // Adapter agents run from their npm package; another package's version is dropped,
            // the same package without a version is pinned to the registry's version.
            assertEquals("npx -y @zed-industries/codex-acp", registryService.installAgent(agents.getValue("codex-acp")).command)
            assertEquals("npx -y @zed-industries/claude-agent-acp@0.9.1", registryService.installAgent(agents.getValue("claude-acp")).command)
            assertEquals("npx -y @zed-industries/claude-agent-acp", registryService.installAgent(agents.getValue("claude-agent-acp")).command)

            // The cmd "../../../outside" resolves to a path outside the install folder, so the
            // install is refused before anything runs.
            val escape = assertThrows(IllegalStateException::class.java) { registryService.installAgent(agents.getValue("escape")) }
            assertTrue(escape.message!!.contains("outside its install directory"), escape.message)
            // An agent with no install plan cannot be installed and throws IllegalStateException
            // as well.
            assertThrows(IllegalStateException::class.java) { registryService.installAgent(agents.getValue("nothing")) }
        } finally {
            System.setProperty("user.home", home)
            System.clearProperty("cod3.acp.registry.url")
            server.stop(0)
        }

        // The bundled registry (the offline fallback) installs OpenCode with the version CI installs.
        val bundled = javaClass.getResource("/icons/acp/registry/registry.json")!!.readText()
        // The bundled resource is parsed directly with Gson into the same manifest type, without a
        // server.
        val openCode = Gson().fromJson(bundled, AcpRegistryManifest::class.java).agents.single { it.id == "opencode" }
        assertEquals(AcpInstallPlan.Npx("opencode-ai@1.19.5", listOf("acp"), emptyMap()), openCode.resolveInstallPlan(platform))
    }

    @Test
    fun `modes, models and select config options become the session controls, and changes show in them`() {
        TestHost.project
        // The script runs under python3 from TestHost's temp folder, and the agent command points
        // at it.
        val script = Files.writeString(TestHost.home.resolve("controls-agent.py"), CONTROLS_AGENT)
        val settings = PluginSettingsState.getInstance()
        // upsertAcpAgent returns the stored config, whose id is the key for every service call
        // below.
        val key = settings.upsertAcpAgent(PluginSettingsState.AcpAgentConfig(name = "Controls", command = "python3 $script")).id
        val service = TestHost.project.service<AcpClientService>()
        // This local copy of the callback-to-future adapter waits 60 s, since the scripted agent
        // answers at once.
        fun controls(call: ((AcpSessionControlsSnapshot?, Throwable?) -> Unit) -> Unit): AcpSessionControlsSnapshot {
            val result = CompletableFuture<AcpSessionControlsSnapshot>()
            call { snapshot, error -> if (error != null) result.completeExceptionally(error) else result.complete(snapshot) }
            return result.get(60, TimeUnit.SECONDS)
        }
        try {
            val loaded = controls { service.loadSessionControls(key, null, it) }
            // The mode control comes from modes: "ask" is current, the description "Read only" is
            // kept, and Code has none.
            assertEquals(
                AcpSessionSelectControl(
                    AcpSessionSelectControlKind.MODE, "mode", "Mode", null, "ask",
                    listOf(AcpSessionSelectOption("ask", "Ask", "Read only"), AcpSessionSelectOption("code", "Code")),
                ),
                loaded.mode,
            )
            assertEquals("m1", loaded.model?.currentValue)
            assertEquals(listOf("m1", "m2"), loaded.model?.options?.map { it.value })
            // Only select options count; grouped choices keep their group's name.
            assertEquals(listOf("effort", "style"), loaded.configOptions.map { it.id })
            val effort = loaded.configOptions.first()
            assertEquals(AcpSessionSelectControlKind.CONFIG_OPTION, effort.kind)
            assertEquals("low", effort.currentValue)
            // Grouped choices are flattened, and each one carries its group's name ("Fast",
            // "Deep") rather than the group id.
            assertEquals(
                listOf(AcpSessionSelectOption("low", "Low", null, "Fast"), AcpSessionSelectOption("high", "High", "Slow but careful", "Deep")),
                effort.options,
            )
            // Options listed without groups get a null group.
            assertEquals(listOf(null, null), loaded.configOptions[1].options.map { it.group })

            // The agent answers set_mode and set_model without reporting back: the chosen values show.
            assertEquals("code", controls { service.applySessionControlSelection(AcpSessionSelectControlKind.MODE, "mode", "code", key, null, it) }.mode?.currentValue)
            // The script answers set_mode and set_model with an empty result, so the service shows
            // the value it asked for.
            assertEquals("m2", controls { service.applySessionControlSelection(AcpSessionSelectControlKind.MODEL, "model", "m2", key, null, it) }.model?.currentValue)
            // A config option change shows as the agent reports it.
            val changed = controls { service.applySessionControlSelection(AcpSessionSelectControlKind.CONFIG_OPTION, "effort", "high", key, null, it) }
            assertEquals("high", changed.configOptions.single { it.id == "effort" }.currentValue)
            // The mode chosen earlier survives the config change, so the snapshot merges the
            // stored selections.
            assertEquals("code", changed.mode?.currentValue)
        } finally {
            // The session is dropped and the agent list cleared even when an assertion fails, so
            // later tests start clean.
            service.invalidateSession()
            settings.acpAgents = mutableListOf()
            settings.syncLegacyAcpSettings()
        }
    }

    /**
     * CONTROLS_AGENT reads one JSON-RPC message per stdin line, skips notifications (no id), and
     * answers every other request; any method it does not know, such as session/set_mode, gets an
     * empty result object.
     */
    private companion object {
        /**
         * Builds an in-memory zip with one entry per (path, text) pair. Closing the stream in use
         * finishes the archive before the bytes are read.
         */
        fun zipOf(vararg entries: Pair<String, String>): ByteArray {
            val out = java.io.ByteArrayOutputStream()
            ZipOutputStream(out).use { zip ->
                entries.forEach { (name, text) -> zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()); zip.closeEntry() }
            }
            return out.toByteArray()
        }

        /** A scripted ACP agent on stdio: the session offers modes, models and config options. */
        val CONTROLS_AGENT = """
            import json, sys
            def options(effort):
                return [
                    {"id": "effort", "name": "Effort", "type": "select", "currentValue": effort, "options": [
                        {"group": "fast", "name": "Fast", "options": [{"value": "low", "name": "Low"}]},
                        {"group": "deep", "name": "Deep", "options": [{"value": "high", "name": "High", "description": "Slow but careful"}]}]},
                    {"id": "style", "name": "Style", "type": "select", "currentValue": "terse", "options": [
                        {"value": "terse", "name": "Terse"}, {"value": "chatty", "name": "Chatty"}]},
                    {"id": "web", "name": "Web access", "type": "boolean", "currentValue": True}]
            for line in sys.stdin:
                m = json.loads(line)
                method, result = m.get("method"), {}
                if "id" not in m or method is None:
                    continue
                if method == "initialize":
                    result = {"protocolVersion": 1, "agentCapabilities": {}, "authMethods": []}
                elif method == "session/new":
                    result = {"sessionId": "s1", "configOptions": options("low"),
                              "modes": {"currentModeId": "ask", "availableModes": [
                                  {"id": "ask", "name": "Ask", "description": "Read only"}, {"id": "code", "name": "Code"}]},
                              "models": {"currentModelId": "m1", "availableModels": [
                                  {"modelId": "m1", "name": "Model 1"}, {"modelId": "m2", "name": "Model 2"}]}}
                elif method == "session/set_config_option":
                    result = {"configOptions": options(m["params"]["value"])}
                print(json.dumps({"jsonrpc": "2.0", "id": m["id"], "result": result}), flush=True)
        """.trimIndent()
    }
}
