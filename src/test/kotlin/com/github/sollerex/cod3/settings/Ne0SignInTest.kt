package com.github.sollerex.cod3.settings

import com.github.sollerex.cod3.MyBundle
import com.github.sollerex.cod3.TestHost
import com.github.sollerex.cod3.onEdt
import com.github.sollerex.cod3.toolWindow.chat.service.Ne0DeviceAuthService
import com.github.sollerex.cod3.toolWindow.chat.ui.ChatNe0GatePanelFactory
import com.github.sollerex.cod3.waitFor
import com.intellij.openapi.components.service
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.swing.JLabel

/**
 * Job 16: with the device sign-in flag on, the chat shows the ne0 gate. A code not yet signed in
 * is refused and the gate says so; once the landing page approves it, Refresh Status stores the
 * token and opens the chat; the Account page shows the account's limits, and a stale token is
 * replaced once when the limits are fetched. Runs against stubs/ne0-server on a free port.
 */
class Ne0SignInTest {

    private val http = HttpClient.newHttpClient()

    @Test
    fun `refused code keeps the gate, approved code opens it, Account shows the limits`() {
        val project = TestHost.project
        val base = startNe0Server()
        val auth = project.service<Ne0DeviceAuthService>()
        val settings = PluginSettingsState.getInstance()
        val saved = PluginSettingsState().also { settings.copyStateTo(it) }
        auth.clearSession(settings)
        settings.ne0DeviceCode = ""
        settings.ne0ApiBase = base
        settings.ne0LandingBase = base
        System.setProperty("cod3.ne0.device.auth", "true")
        try {
            val opened = CompletableFuture<Unit>()
            val gate = onEdt { ChatNe0GatePanelFactory(auth).buildGatePanelIfNeeded(settings) { opened.complete(Unit) } }!!
            val status = onEdt { gate.descendants<JLabel>()[1] }
            val refresh = onEdt { gate.button(MyBundle.message("chat.ne0Gate.button.refreshStatus")) }

            onEdt { refresh.doClick() }
            waitFor("the refusal") { status.text == MyBundle.message("chat.ne0Gate.status.deviceNotLinked") }
            assertEquals("", settings.ne0DeviceToken)

            // What the user does on the landing page the Sign In button opens.
            val login = http.send(HttpRequest.newBuilder(URI(auth.buildLoginUrl(settings, settings.ne0DeviceCode))).build(), HttpResponse.BodyHandlers.ofString())
            assertEquals(200, login.statusCode())
            onEdt { refresh.doClick() }
            opened.get(20, TimeUnit.SECONDS)
            assertTrue(auth.hasValidToken(settings))

            val account = AccountConfigurable()
            val page = onEdt { account.createComponent() }
            val shown = onEdt { page.descendants<JLabel>().map { it.text } }
            assertTrue(MyBundle.message("settings.account.status.signedIn") in shown, shown.toString())
            assertTrue("free" in shown && "1000" in shown && settings.ne0AccountEmail in shown, shown.toString())

            // A token the server no longer knows is replaced by a new one, then the limits come.
            settings.ne0DeviceToken = "stale"
            onEdt { page.button(MyBundle.message("settings.account.button.refresh")).doClick() }
            waitFor("the limits") { MyBundle.message("settings.account.refresh.done") in page.descendants<JLabel>().map { it.text } }
            assertNotEquals("stale", settings.ne0DeviceToken)
            assertEquals(1000L, settings.ne0UsageMax)
        } finally {
            System.clearProperty("cod3.ne0.device.auth")
            saved.copyStateTo(settings)
        }
    }

    /** Starts the sign-in stand-in on one free port (API and landing page) and returns its base URL. */
    private fun startNe0Server(): String {
        val port = ServerSocket(0).use { it.localPort }
        val server = ProcessBuilder("python3", TestHost.repoRoot().resolve("stubs/ne0-server/server.py").toString(), "--port", "$port", "--landing-port", "0")
            .redirectErrorStream(true)
            .redirectOutput(TestHost.home.resolve("ne0-server.log").toFile())
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
        val base = "http://127.0.0.1:$port"
        repeat(100) {
            val up = runCatching {
                http.send(HttpRequest.newBuilder(URI("$base/account/limits")).build(), HttpResponse.BodyHandlers.discarding()).statusCode() == 401
            }.getOrDefault(false)
            if (up) return base
            Thread.sleep(100)
        }
        error("ne0 sign-in stand-in did not start")
    }
}
