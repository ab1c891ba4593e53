package com.github.sollerex.cod3.completions.codeCompletion

import com.github.sollerex.cod3.services.metrics.Metric
import com.github.sollerex.cod3.services.metrics.MetricService
import com.github.sollerex.cod3.settings.PluginSettingsState
import com.github.sollerex.cod3.util.Branding
import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionProvider
import com.intellij.codeInsight.inline.completion.InlineCompletionProviderID
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.InlineCompletionSuggestion
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionGrayTextElement
import com.intellij.openapi.components.service
import java.util.concurrent.atomic.AtomicReference

/**
 * The IDE's inline completion extension. When typing pauses, the text before and after the caret
 * goes to CodeCompletionService, and the completion it returns is shown as grey text at the caret.
 * Each shown completion is recorded with CompletionAcceptanceTracker, so inserting it (Tab) at that
 * offset counts as accepted.
 */
class Cod3InlineCompletionProvider : InlineCompletionProvider {
    override val id: InlineCompletionProviderID = InlineCompletionProviderID(Branding.inlineCompletionProviderId)

    // Only typing asks for a completion, and only while completion is switched on in settings.
    override fun isEnabled(event: InlineCompletionEvent): Boolean =
        event is InlineCompletionEvent.DocumentChange && PluginSettingsState.getInstance().codeCompletionEnabled

    override suspend fun getSuggestion(request: InlineCompletionRequest): InlineCompletionSuggestion {
        val project = request.editor.project ?: return InlineCompletionSuggestion.empty()
        val config = CompletionProviderConfig.fromSettings()
        // Without a key the service refuses the request, so none is made.
        if (config.apiKey.isEmpty()) return InlineCompletionSuggestion.empty()

        val document = request.document
        val text = document.text
        val offset = request.endOffset.coerceIn(0, text.length)
        val prefix = text.substring(0, offset)
        val suffix = text.substring(offset)

        return InlineCompletionSuggestion.withFlow {
            MetricService.getInstance().collect(
                Metric.MetricID.COMPLETION_REQUESTED,
                mapOf(Metric.MetricParams.MODEL.key to config.model)
            )
            // The service hands over the whole completion at most once, then its job ends.
            val completion = AtomicReference("")
            val job = project.service<CodeCompletionService>().streamCompletion(prefix, suffix) { completion.set(it) }
            // If the editor stops collecting (the user typed on), the request is cancelled too.
            try {
                job.join()
            } finally {
                job.cancel()
            }
            val suggestion = completion.get()
            if (suggestion.isNotEmpty()) {
                service<CompletionAcceptanceTracker>().record(document, offset, suggestion, config.model)
                emit(InlineCompletionGrayTextElement(suggestion))
            }
        }
    }
}
