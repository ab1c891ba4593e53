package com.github.sollerex.cod3.settings

import com.github.sollerex.cod3.MyBundle
import com.github.sollerex.cod3.TestHost
import com.github.sollerex.cod3.onEdt
import com.github.sollerex.cod3.services.metrics.Metric.MetricID
import com.github.sollerex.cod3.services.metrics.Metric.MetricParams
import com.github.sollerex.cod3.services.metrics.MetricService
import com.intellij.ui.dsl.builder.panel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.Component
import javax.swing.JLabel
import javax.swing.JTable

/** Job 12: the Metrics section counts the collected events in its cards and table; Clear empties both. */
class MetricsSectionTest {

    private val cards = listOf("messages", "acpPrompts", "acpToolCalls", "acpSessions", "errors")

    @Test
    fun `cards and table count the events, and Clear empties them`() {
        TestHost.project
        val metrics = MetricService.getInstance()
        metrics.clearData()
        metrics.collect(MetricID.CHAT_MESSAGE_SENT, mapOf(MetricParams.MODEL.key to "stand-in-chat"))
        listOf(
            MetricID.CHAT_MESSAGE_SENT, MetricID.ACP_PROMPT_SENT,
            MetricID.ACP_TOOL_CALL, MetricID.ACP_TOOL_CALL, MetricID.ACP_TOOL_CALL,
            MetricID.ACP_SESSION_CREATED, MetricID.ACP_SESSION_REUSED,
            MetricID.ERROR, MetricID.ACP_AUTH_FAILED,
        ).forEach { metrics.collect(it) }

        val section = MetricsSettingsSection("test")
        val page = onEdt { panel { section.build(this) } }

        // Sessions count created + reused; errors count ERROR and the failed ACP events.
        assertEquals(listOf("2", "1", "3", "2", "2"), onEdt { cardValues(page) })
        // Most frequent first, then by name; the sample parameters are those of the first event.
        // Opening the section is itself counted (SETTINGS_METRICS_VIEWED).
        assertEquals(
            listOf(
                "ACP_TOOL_CALL 3 -", "CHAT_MESSAGE_SENT 2 model=stand-in-chat", "ACP_AUTH_FAILED 1 -",
                "ACP_PROMPT_SENT 1 -", "ACP_SESSION_CREATED 1 -", "ACP_SESSION_REUSED 1 -", "ERROR 1 -",
                "SETTINGS_METRICS_VIEWED 1 section=test",
            ),
            onEdt { tableRows(page) },
        )

        onEdt { page.button(MyBundle.message("settings.metrics.button.clearMetrics")).doClick() }
        assertEquals(listOf("0", "0", "0", "0", "0"), onEdt { cardValues(page) })
        assertEquals(emptyList<String>(), onEdt { tableRows(page) })
    }

    /** The value shown in each card: the other label next to the card's title. */
    private fun cardValues(page: Component): List<String> = cards.map { card ->
        val title = page.descendants<JLabel>().first { it.text == MyBundle.message("settings.metrics.card.$card") }
        title.parent.descendants<JLabel>().first { it !== title }.text
    }

    private fun tableRows(page: Component): List<String> {
        val table = page.descendants<JTable>().single()
        return (0 until table.rowCount).map { row -> (0 until 3).joinToString(" ") { table.getValueAt(row, it).toString() } }
    }
}
