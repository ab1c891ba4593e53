package com.github.sollerex.cod3.completions.codeCompletion

import com.github.sollerex.cod3.TestHost
import com.github.sollerex.cod3.onEdt
import com.github.sollerex.cod3.services.metrics.Metric
import com.github.sollerex.cod3.services.metrics.MetricService
import com.github.sollerex.cod3.settings.PluginSettingsState
import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionProvider
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.standin.StandInHost
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.CsvSource
import java.net.ServerSocket

/**
 * Job 10: the inline completion provider of plugin.xml asks the LLM stand-in (each FIM token format
 * and the chat form) for the code at the caret; inserting the suggestion there counts as accepted
 * once, and a request that can't reach the provider counts as failed and suggests nothing.
 */
class InlineCompletionTest {

    private val prefix = "fun greet(name: String) = \"Hi \$name\"\n\nfun main() {\n    gre"
    private val suffix = "\n}\n"

    @ParameterizedTest
    @CsvSource("openai, true", "deepseek, true", "codestral, true", "openai, false")
    fun `the stand-in's completion is suggested at the caret and counted once when inserted`(provider: String, fim: Boolean) {
        configure(provider, fim, TestHost.llmBaseUrl)
        withEditor { editor ->
            val suggestion = suggest(editor)
            assertEquals("et()", suggestion)

            val before = count(Metric.MetricID.COMPLETION_ACCEPTED)
            write(editor) { insertString(prefix.length, "g") }
            write(editor) { deleteString(prefix.length, prefix.length + 1) }
            assertEquals(before, count(Metric.MetricID.COMPLETION_ACCEPTED), "other text is no acceptance")
            write(editor) { insertString(prefix.length, suggestion) }
            assertEquals(before + 1, count(Metric.MetricID.COMPLETION_ACCEPTED))
            write(editor) { insertString(prefix.length, suggestion) }
            assertEquals(before + 1, count(Metric.MetricID.COMPLETION_ACCEPTED), "counted once")
        }
    }

    @Test
    fun `a request the provider can't answer is counted as failed and suggests nothing`() {
        val closedPort = ServerSocket(0).use { it.localPort }
        configure("openai", true, "http://127.0.0.1:$closedPort/v1/")
        withEditor { editor ->
            val before = count(Metric.MetricID.COMPLETION_FAILED)
            assertEquals("", suggest(editor))
            assertEquals(before + 1, count(Metric.MetricID.COMPLETION_FAILED))
        }
    }

    private fun configure(provider: String, fim: Boolean, url: String) {
        TestHost.project
        PluginSettingsState.getInstance().apply {
            codeCompletionEnabled = true
            codeCompletionProvider = provider
            codeCompletionUseFim = fim
            codeCompletionApiUrl = url
            codeCompletionApiKey = "test-key"
            codeCompletionModelId = "stand-in-coder"
        }
    }

    /** The text the plugin.xml provider suggests at the end of [prefix], as the editor collects it. */
    private fun suggest(editor: Editor): String {
        val implementation = StandInHost.plugin.extensions("inline.completion.provider").single()["implementation"]!!
        val provider = StandInHost.instantiate<InlineCompletionProvider>(implementation)
        val event = InlineCompletionEvent.DocumentChange(editor)
        assertTrue(provider.isEnabled(event))
        val request = InlineCompletionRequest(event, editor, editor.document, prefix.length, prefix.length)
        return runBlocking { provider.getSuggestion(request).suggestionFlow.toList().joinToString("") { it.text } }
    }

    private fun write(editor: Editor, change: Document.() -> Unit) = onEdt {
        WriteCommandAction.runWriteCommandAction(TestHost.project) { editor.document.change() }
    }

    private fun count(id: Metric.MetricID) = MetricService.getInstance().getMetrics().count { it.id == id }

    private fun withEditor(body: (Editor) -> Unit) {
        val factory = EditorFactory.getInstance()
        val editor = onEdt { factory.createEditor(factory.createDocument(prefix + suffix), TestHost.project) }
        try {
            body(editor)
        } finally {
            onEdt { factory.releaseEditor(editor) }
        }
    }
}
