/*
 * Points the plugin settings at the test LLM server and checks two paths to it.
 * KoogModelCatalog.refreshModelsNow must list the server's models, and ChatTitleService must get
 * its title from the configured model. settingsForStandIn runs first in each test so that requests
 * go to TestHost.llmBaseUrl with a key set.
 */
package com.github.sollerex.cod3.koog

import com.github.sollerex.cod3.TestHost
import com.github.sollerex.cod3.settings.PluginSettingsState
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** The model catalog and the executors reach the configured OpenAI-compatible provider (the LLM stand-in). */
class ModelCatalogTest {

    private fun settingsForStandIn(): PluginSettingsState {
        // Evaluated only for its side effect of readying the test host before the settings
        // instance is fetched.
        TestHost.project
        return PluginSettingsState.getInstance().apply {
            openAIApiUrl = TestHost.llmBaseUrl
            openAIApiKey = "test-key"
        }
    }

    @Test
    fun `refresh lists the provider's models`() {
        val settings = settingsForStandIn()
        val ids = KoogModelCatalog.refreshModelsNow(settings, remapToggles = true).map { it.id }
        assertTrue("stand-in-chat" in ids, ids.toString())
    }

    @Test
    fun `chat title comes from the streamed reply of the configured model`() {
        val settings = settingsForStandIn()
        settings.koogModelId = "stand-in-chat"
        // The refresh follows the model id change so the catalog knows that id before the title
        // request.
        KoogModelCatalog.refreshModelsNow(settings, remapToggles = true)
        // generateTitle answers through a callback, so a future turns the answer into a value the
        // test can wait on for up to 30 seconds.
        val title = CompletableFuture<String?>()
        ChatTitleService.getInstance(TestHost.project)
            .generateTitle("Explain how the Gradle build cache works here please") { title.complete(it) }
        // The stand-in answers with the first five words; the local fallback would keep six.
        assertEquals("Explain how the Gradle build", title.get(30, TimeUnit.SECONDS))
    }
}
