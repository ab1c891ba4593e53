package com.github.sollerex.cod3.completions.codeCompletion

import com.github.sollerex.cod3.services.metrics.Metric
import com.github.sollerex.cod3.services.metrics.MetricService
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import java.util.concurrent.ConcurrentHashMap

/**
 * Tracks inserted inline completions to approximate acceptance when the
 * exact inserted text appears in the document.
 */
@Service(Service.Level.APP)
class CompletionAcceptanceTracker : DocumentListener {

    private data class Tracked(val offset: Int, val text: String, val modelId: String)

    // Map document -> pending inserted completion emitted by the provider
    private val tracked = ConcurrentHashMap<Document, Tracked>()

    /**
     * The multicaster reports changes from every document, and the application disposable keeps
     * this listener registered until shutdown.
     */
    init {
        val application = ApplicationManager.getApplication()
        EditorFactory.getInstance()
            .eventMulticaster
            .addDocumentListener(this, application)
    }

    /**
     * Mark that a completion was inserted into the document and should be
     * watched for acceptance. We always record when inserted; acceptance
     * is detected if the exact text appears at the recorded offset.
     */
    fun record(document: Document, offset: Int, text: String, modelId: String) {
        // Whitespace-only completions are never tracked, so they can never count as accepted.
        if (text.isBlank()) return

        // Only one pending completion is kept per document; a newer record replaces the older one.
        tracked[document] = Tracked(offset, text, modelId)
    }

    override fun documentChanged(event: DocumentEvent) {
        // Entries are removed only on a match, so an unaccepted completion stays until it is
        // replaced.
        val tracked = tracked[event.document] ?: return

        // Only treat as acceptance if this looks like an insertion (not a deletionish or replacement)
        if (event.newLength > 0 && event.oldLength == 0) {
            val inserted = event.newFragment.toString()
            // Accept if exact text inserted at exactly the recorded offset
            if (inserted == tracked.text && event.offset == tracked.offset) {
                MetricService.getInstance().collect(
                    Metric.MetricID.COMPLETION_ACCEPTED,
                    mapOf(
                        Metric.MetricParams.MODEL.key to tracked.modelId,
                        Metric.MetricParams.LENGTH.key to tracked.text.length.toString()
                    )
                )
                // Removing the entry after collecting ensures the same insertion is counted once.
                this.tracked.remove(event.document)
            }
        }
    }
}
