/*
 * Drives each settings page through the calls the Settings dialog makes, all on the event thread
 * through onEdt: createComponent then reset, isModified, apply, reset again and
 * disposeUIResources. The edits map pairs a page id with a PageEdit. After Apply, the round 1
 * value is checked in the live state, and again in a new state loaded from StateStore after
 * StandInHost.saveAll. Round 2 must then be undone by Reset. keepSettings and restoreSettings copy
 * the whole state before and after each test, so the tests below may change the live settings.
 */
package com.github.sollerex.cod3.settings

import com.github.sollerex.cod3.MyBundle
import com.github.sollerex.cod3.TestHost
import com.github.sollerex.cod3.onEdt
import com.github.sollerex.cod3.waitFor
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.standin.StandInHost
import com.intellij.standin.StateStore
import com.intellij.ui.CollectionListModel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.net.ServerSocket
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JTextField

/**
 * Job 11: the pages Cod3RootConfigurable joins, driven as the Settings dialog drives them. An
 * opened page is not modified; an edit makes it modified; Apply stores the value, which a fresh
 * state (as after a restart) reads back; Reset puts the stored value back into the page.
 */
class SettingsPagesTest {

    /** How a page is edited ([round] 1 and 2 give different values) and where round 1 is stored. */
    private class PageEdit(
        val edit: (page: JComponent, round: Int) -> Unit,
        val stored: (PluginSettingsState) -> Any?,
        val expected: Any?,
    )

    /**
     * Keyed by SearchableConfigurable id. The casts to JComboBox<Int> and to the list models are
     * unchecked, because descendants filters only on the raw Swing class. Edits pick fields by
     * position (the first text field, or the second on Indexing), so a field added earlier on a
     * page would shift which one is edited. A page id with no entry is only checked for opening
     * unmodified.
     */
    @Suppress("UNCHECKED_CAST")
    private val edits = mapOf(
        "cod3.settings.general" to PageEdit(
            { page, round -> (page.descendants<JComboBox<*>>().first() as JComboBox<Int>).selectedItem = if (round == 1) 20 else 5 },
            { it.retryQuantity }, 20,
        ),
        "cod3.settings.chat" to PageEdit(
            { page, round -> page.descendants<JTextField>().first().text = "blocked-$round" },
            { it.blockedCommands }, "blocked-1",
        ),
        "cod3.settings.models" to PageEdit(
            { page, round -> page.descendants<JTextField>().first().text = "key-$round" },
            { it.openAIApiKey }, "key-1",
        ),
        "cod3.settings.completion" to PageEdit(
            { page, round -> page.descendants<JTextField>().first().text = "model-$round" },
            { it.codeCompletionModelId }, "model-1",
        ),
        "cod3.settings.indexing" to PageEdit(
            { page, round -> page.descendants<JTextField>()[1].text = "embed-$round" },
            { it.ragEmbedModel }, "embed-1",
        ),
        "cod3.settings.agents" to PageEdit(
            { page, round ->
                (page.descendants<JList<*>>().single().model as CollectionListModel<PluginSettingsState.AcpAgentConfig>)
                    .add(PluginSettingsState.AcpAgentConfig(name = "agent-$round", command = "agent --acp"))
            },
            // Apply gives the new agent an id, which the chat selects it by.
            { s -> s.acpAgents.any { it.name == "agent-1" && it.id.isNotBlank() } }, true,
        ),
        "cod3.settings.tools" to PageEdit(
            { page, round ->
                (page.descendants<JList<*>>().single().model as CollectionListModel<PluginSettingsState.McpServerConfig>)
                    .add(PluginSettingsState.McpServerConfig(name = "server-$round", command = "mcp-server"))
            },
            { s -> s.mcpServers.any { it.name == "server-1" } }, true,
        ),
    )

    /**
     * A separate instance, filled from the live state before each test and copied back into it
     * after.
     */
    private lateinit var saved: PluginSettingsState

    @BeforeEach
    fun keepSettings() {
        // Evaluated only for its side effect, so the host is up before
        // PluginSettingsState.getInstance is called.
        TestHost.project
        saved = PluginSettingsState().also { PluginSettingsState.getInstance().copyStateTo(it) }
    }

    @AfterEach
    fun restoreSettings() {
        // Runs even when an assertion fails, so one test's Apply or direct field changes do not
        // carry into the next test.
        saved.copyStateTo(PluginSettingsState.getInstance())
    }

    @Test
    fun `each page opens unmodified, applies an edit that survives a restart, and resets`() {
        val pages = Cod3RootConfigurable().getConfigurables()
        // Fixes both which pages the root joins and their order. The simplified onboarding test
        // shows the same call returning fewer pages.
        assertEquals(
            listOf("general", "account", "chat", "agents", "completion", "models", "indexing", "tools").map { "cod3.settings.$it" },
            pages.map { (it as SearchableConfigurable).getId() },
        )
        for (configurable in pages) {
            val id = (configurable as SearchableConfigurable).getId()
            // reset fills the new page from the stored state, so the first isModified check
            // compares the page with the very values it was loaded from.
            val page = onEdt { configurable.createComponent()!!.also { configurable.reset() } }
            try {
                assertFalse(onEdt { configurable.isModified() }, "$id is modified as soon as it opens")
                val edit = edits[id] ?: continue // the Account page has nothing to edit

                onEdt { edit.edit(page, 1) }
                assertTrue(onEdt { configurable.isModified() }, "$id: an edit is not seen")
                onEdt { configurable.apply() }
                assertEquals(edit.expected, edit.stored(PluginSettingsState.getInstance()), id)
                assertFalse(onEdt { configurable.isModified() }, "$id is still modified after Apply")
                // saveAll writes the state through the host, and StateStore.load into a new
                // PluginSettingsState reads it back as a restart would. A value kept only in
                // memory passes the check above but fails this one.
                StandInHost.saveAll()
                assertEquals(edit.expected, edit.stored(PluginSettingsState().also { StateStore.load(it, null) }), "$id after a restart")

                // Round 2 differs from round 1, so the page is modified again. Reset must then
                // clear isModified and leave the stored round 1 value in place, which shows that
                // Reset copies state into the page and not the other way round.
                onEdt { edit.edit(page, 2) }
                assertTrue(onEdt { configurable.isModified() }, id)
                onEdt { configurable.reset() }
                assertFalse(onEdt { configurable.isModified() }, "$id: Reset did not restore the stored value")
                assertEquals(edit.expected, edit.stored(PluginSettingsState.getInstance()), id)
            } finally {
                // Runs even when an assertion fails, so each page's UI resources are released
                // before the next page is built.
                onEdt { configurable.disposeUIResources() }
            }
        }
    }

    @Test
    fun `simplified onboarding keeps only General, Agents and Tools`() {
        // Set before getConfigurables is called, which then returns only three pages. It is
        // cleared in finally so that other tests see all eight.
        System.setProperty("cod3.chat.onboarding.simplified", "true")
        // A Cloud.ru provider that takes the connection and never answers: the page still opens
        // at once, since its model list loads off the event thread.
        val silent = ServerSocket(0)
        val settings = PluginSettingsState.getInstance()
        // Kept so they can be written back in finally, once the page has been checked.
        val (keyBefore, urlBefore) = settings.cloudRuApiKey to settings.cloudRuApiUrl
        settings.cloudRuApiKey = "test-key"
        settings.cloudRuApiUrl = "http://127.0.0.1:${silent.localPort}/v1"
        try {
            val pages: Array<Configurable> = Cod3RootConfigurable().getConfigurables()
            assertEquals(
                listOf("cod3.settings.general", "cod3.settings.agents", "cod3.settings.tools"),
                pages.map { (it as SearchableConfigurable).getId() },
            )
            val general = pages.first()
            val started = System.currentTimeMillis()
            onEdt { general.createComponent(); general.reset() }
            // This bound carries the check described in the comment above: a model list loaded on
            // the event thread would hold onEdt until the silent provider's request gave up.
            assertTrue(System.currentTimeMillis() - started < 10_000)
            assertFalse(onEdt { general.isModified() })
            onEdt { general.disposeUIResources() }
        } finally {
            System.clearProperty("cod3.chat.onboarding.simplified")
            settings.cloudRuApiKey = keyBefore
            settings.cloudRuApiUrl = urlBefore
            silent.close()
        }
    }

    /**
     * Restored by restoreSettings afterwards, like the other tests' changes to the live settings.
     */
    @Test
    fun `Refresh Models on the Models page lists the provider's models`() {
        val models = ModelsConfigurable()
        val page = onEdt { models.createComponent().also { models.reset() } }
        onEdt {
            // Fields are filled by position: the first is the API key (the same field the models
            // PageEdit uses) and the second is the base URL.
            val fields = page.descendants<JTextField>()
            fields[0].text = "test-key"
            fields[1].text = TestHost.llmBaseUrl
            page.descendants<javax.swing.AbstractButton>()
                .first { it.text == MyBundle.message("settings.models.button.refreshModels") }.doClick()
        }
        // The refresh finishes off the event thread, so the test polls for a checkbox named after
        // the model. Checking it, Apply and dispose then run together on the event thread.
        waitFor("the stand-in's models") { page.descendants<JCheckBox>().any { it.text.startsWith("stand-in-chat") } }
        onEdt {
            page.descendants<JCheckBox>().first { it.text.startsWith("stand-in-chat") }.doClick()
            models.apply()
            models.disposeUIResources()
        }
        val settings = PluginSettingsState.getInstance()
        // Apply stores both the URL typed into the page and the model whose checkbox was clicked.
        assertEquals(TestHost.llmBaseUrl, settings.openAIApiUrl)
        assertTrue("stand-in-chat" in settings.openAISelectedModels, settings.openAISelectedModels.toString())
    }
}
