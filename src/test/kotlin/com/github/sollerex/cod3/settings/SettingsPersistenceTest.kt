/*
 * Checks that PluginSettingsState and MetricService round-trip through the host's store. Values
 * set on the live instances are written by StandInHost.saveAll and read back by StateStore.load
 * into newly constructed instances. The second test uses an unregistered PluginSettingsState to
 * pin down the id rules of upsertAcpAgent.
 */
package com.github.sollerex.cod3.settings

import com.github.sollerex.cod3.TestHost
import com.github.sollerex.cod3.services.metrics.Metric
import com.github.sollerex.cod3.services.metrics.MetricService
import com.intellij.standin.StandInHost
import com.intellij.standin.StateStore
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.time.Instant

/** Settings and metric events are stored by the host and come back in a fresh instance, as after a restart. */
class SettingsPersistenceTest {

    @Test
    fun `a changed setting and collected metrics survive a restart`() {
        TestHost.project
        val settings = PluginSettingsState.getInstance()
        settings.koogModelId = "stand-in-chat"
        settings.maxToolIterations = 42
        val stored = settings.upsertAcpAgent(PluginSettingsState.AcpAgentConfig(name = "Local agent", command = "agent --acp"))
        MetricService.getInstance().collect(Metric.MetricID.CHAT_MESSAGE_SENT, mapOf(Metric.MetricParams.MODEL.key to "stand-in-chat"))
        StandInHost.saveAll()

        val restored = PluginSettingsState().also { StateStore.load(it, null) }
        assertEquals("stand-in-chat", restored.koogModelId)
        assertEquals(42, restored.maxToolIterations)
        // Comparing the whole list includes the id upsertAcpAgent assigned, so that id must
        // survive the round trip.
        assertEquals(listOf(stored), restored.acpAgents)

        val metrics = MetricService().also { StateStore.load(it, null) }.getMetrics()
        // last picks the event collected above when the store also holds older events with the
        // same id.
        val sent = metrics.last { it.id == Metric.MetricID.CHAT_MESSAGE_SENT }
        assertEquals("stand-in-chat", sent.params[Metric.MetricParams.MODEL.key])
        // Parsing throws unless the stored timestamp is ISO-8601 instant text; that is the
        // assertion.
        Instant.parse(sent.timestamp)
    }

    @Test
    fun `upsert gives a new agent an id and replaces an agent with the same id`() {
        val settings = PluginSettingsState()
        val first = settings.upsertAcpAgent(PluginSettingsState.AcpAgentConfig(name = "A", command = "a"))
        assertNotEquals("", first.id)
        val second = settings.upsertAcpAgent(PluginSettingsState.AcpAgentConfig(name = "A", command = "a"))
        // The same name and command still get a new id, so upsert matches agents by id only.
        assertNotEquals(first.id, second.id)
        // Passing first back with a changed command replaces that entry, which leaves two agents.
        settings.upsertAcpAgent(first.copy(command = "a --changed"))
        assertEquals(2, settings.acpAgents.size)
        assertTrue(settings.acpAgents.any { it.id == first.id && it.command == "a --changed" })
    }
}
