// Stand-in for the IntelliJ Platform (the host, which can't be had here): inline completion in a file editor. When typing
// pauses, the plugin.xml inline.completion.provider extensions are asked for a suggestion at the
// caret; it is shown as grey text there (first line inside the line, the rest as a band below it).
// Tab inserts it, Esc, typing or moving the caret drops it.
package com.intellij.openapi.editor.impl

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionProvider
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.standin.StandInHost
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.awt.Color
import java.awt.Graphics
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.event.CaretListener

internal class EditorInlineCompletion(private val editor: EditorImpl) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var job: Job? = null
    private val timer = Timer(DELAY_MS) { request() }.apply { isRepeats = false }

    /** The suggestion on screen: its text, the offset it goes in at and the inlays showing it. */
    private class Shown(val text: String, val offset: Int, val inlays: List<Inlay<*>>)

    private var shown: Shown? = null
    private var inserting = false

    private val documentListener = object : DocumentListener {
        override fun documentChanged(event: DocumentEvent) {
            if (inserting) return
            cancel()
            // Typing (text added while the editor has the focus) asks again once it pauses.
            if (event.newLength > 0 && editor.textPane.isFocusOwner) timer.restart()
        }
    }

    private val caretListener = CaretListener { e ->
        val current = shown ?: return@CaretListener
        if (e.dot != current.offset || e.mark != e.dot) drop()
    }

    private val keyListener = object : KeyAdapter() {
        override fun keyPressed(e: KeyEvent) {
            acceptedJustNow = false
            if (shown == null || e.modifiersEx != 0) return
            when (e.keyCode) {
                KeyEvent.VK_TAB -> {
                    accept()
                    e.consume()
                }
                KeyEvent.VK_ESCAPE -> {
                    cancel()
                    e.consume()
                }
            }
        }

        // The Tab character of the key that accepted must not follow the inserted text.
        override fun keyTyped(e: KeyEvent) {
            if (e.keyChar == '\t' && acceptedJustNow) {
                acceptedJustNow = false
                e.consume()
            }
        }
    }

    /** Set by a Tab that inserted a suggestion, until the next key. */
    private var acceptedJustNow = false

    init {
        editor.document.addDocumentListener(documentListener)
        editor.textPane.addCaretListener(caretListener)
        editor.textPane.addKeyListener(keyListener)
    }

    /** Drops the suggestion and stops a request under way. */
    fun cancel() {
        timer.stop()
        job?.cancel()
        job = null
        drop()
    }

    fun dispose() {
        cancel()
        scope.cancel()
        editor.document.removeDocumentListener(documentListener)
        editor.textPane.removeCaretListener(caretListener)
        editor.textPane.removeKeyListener(keyListener)
    }

    /** Asks the providers (in turn, off the EDT) for a suggestion at the caret; the first with text is shown. */
    private fun request() {
        if (editor.isDisposed || editor.selectionModel.hasSelection() || providers.isEmpty()) return
        val document = editor.document
        val offset = editor.caretModel.offset
        val stamp = document.modificationStamp
        val event = InlineCompletionEvent.DocumentChange(editor)
        val enabled = providers.filter { provider ->
            runCatching { provider.isEnabled(event) }
                .onFailure { LOG.warn("Inline completion provider ${provider.javaClass.name} failed in isEnabled", it) }
                .getOrDefault(false)
        }
        if (enabled.isEmpty()) return
        val request = InlineCompletionRequest(event, editor, document, offset, offset)
        job?.cancel()
        job = scope.launch {
            for (provider in enabled) {
                val text = try {
                    val builder = StringBuilder()
                    provider.getSuggestion(request).suggestionFlow.collect { builder.append(it.text) }
                    builder.toString()
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    LOG.warn("Inline completion provider ${provider.javaClass.name} failed", t)
                    ""
                }
                if (text.isEmpty()) continue
                SwingUtilities.invokeLater {
                    // Shown only if nothing changed while the provider worked.
                    if (!editor.isDisposed && document.modificationStamp == stamp &&
                        editor.caretModel.offset == offset && !editor.selectionModel.hasSelection()
                    ) {
                        show(text, offset)
                    }
                }
                return@launch
            }
        }
    }

    private fun show(text: String, offset: Int) {
        drop()
        val lines = text.split('\n')
        val inlays = ArrayList<Inlay<*>>()
        if (lines.first().isNotEmpty()) {
            editor.inlayModel.addInlineElement(offset, true, GrayTextRenderer(editor, listOf(lines.first())))?.let { inlays += it }
        }
        if (lines.size > 1) {
            editor.inlayModel.addBlockElement(offset, true, false, Int.MAX_VALUE, GrayTextRenderer(editor, lines.drop(1)))
                ?.let { inlays += it }
        }
        if (inlays.isNotEmpty()) shown = Shown(text, offset, inlays)
    }

    private fun drop() {
        val current = shown ?: return
        shown = null
        current.inlays.forEach { it.dispose() }
    }

    /** Tab: the suggestion goes into the document at its offset (as the provider was told), and the caret after it. */
    private fun accept() {
        val current = shown ?: return
        drop()
        inserting = true
        try {
            WriteCommandAction.runWriteCommandAction(editor.project) {
                editor.document.insertString(current.offset, current.text)
            }
            editor.caretModel.moveToOffset(current.offset + current.text.length)
        } finally {
            inserting = false
        }
        acceptedJustNow = true
    }

    companion object {
        private val LOG = Logger.getInstance(EditorInlineCompletion::class.java)

        /** How long typing must pause before the providers are asked. */
        private const val DELAY_MS = 400

        /** The plugin.xml inline.completion.provider extensions, made once. */
        private val providers: List<InlineCompletionProvider> by lazy {
            try {
                StandInHost.plugin.extensions("inline.completion.provider").mapNotNull { ext ->
                    val className = ext["implementation"] ?: return@mapNotNull null
                    try {
                        StandInHost.instantiate<InlineCompletionProvider>(className)
                    } catch (t: Throwable) {
                        LOG.warn("Can't create inline completion provider $className", t)
                        null
                    }
                }
            } catch (t: Throwable) {
                LOG.warn("Can't read the inline completion providers", t)
                emptyList()
            }
        }
    }
}

/** Paints [lines] of a suggestion in grey in the editor font, one editor line each. */
private class GrayTextRenderer(private val editor: EditorImpl, private val lines: List<String>) : EditorCustomElementRenderer {
    private fun shown(line: String) = line.replace("\t", "    ")

    override fun calcWidthInPixels(inlay: Inlay<*>): Int {
        val metrics = editor.textPane.getFontMetrics(editor.colorsScheme.getFont(EditorFontType.PLAIN))
        return lines.maxOf { metrics.stringWidth(shown(it)) }.coerceAtLeast(1)
    }

    override fun calcHeightInPixels(inlay: Inlay<*>): Int = editor.lineHeight * lines.size

    override fun paint(inlay: Inlay<*>, g: Graphics, targetRegion: Rectangle, textAttributes: TextAttributes) {
        val font = editor.colorsScheme.getFont(EditorFontType.PLAIN)
        g.font = font
        (g as? java.awt.Graphics2D)?.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        val fg = editor.colorsScheme.defaultForeground
        val bg = editor.backgroundColor
        g.color = Color((fg.red + bg.red) / 2, (fg.green + bg.green) / 2, (fg.blue + bg.blue) / 2)
        val metrics = g.fontMetrics
        val x = targetRegion.x
        var y = targetRegion.y + metrics.ascent
        for (line in lines) {
            g.drawString(shown(line), x, y)
            y += editor.lineHeight
        }
    }
}
