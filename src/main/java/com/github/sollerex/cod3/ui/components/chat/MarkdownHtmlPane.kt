package com.github.sollerex.cod3.ui.components.chat

import com.intellij.ide.BrowserUtil
import com.intellij.ui.JBColor
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.Color
import java.awt.Font
import javax.swing.JEditorPane
import javax.swing.event.HyperlinkEvent
import javax.swing.text.DefaultCaret
import javax.swing.text.html.HTMLDocument
import javax.swing.text.html.HTMLEditorKit

/**
 * Read-only HTML text for chat messages. setBody takes an HTML fragment, such as the blocks
 * MarkdownRenderer gives, and the font for the body text. A clicked link goes to onLinkSelected
 * first; when that returns false, http, https and mailto links open in the browser and other links
 * do nothing.
 */
open class MarkdownHtmlPane(
    private val onLinkSelected: (String) -> Boolean = { false },
) : JEditorPane() {

    init {
        editorKit = HTMLEditorKit()
        isEditable = false
        isOpaque = false
        border = JBUI.Borders.empty()
        foreground = UIUtil.getLabelForeground()
        // The body text takes the component's font and colour instead of the HTML defaults.
        putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true)
        // Replacing the text must not move the caret, or an enclosing scroll pane would jump to it.
        (caret as? DefaultCaret)?.updatePolicy = DefaultCaret.NEVER_UPDATE
        installStyleRules()
        addHyperlinkListener { event ->
            if (event.eventType == HyperlinkEvent.EventType.ACTIVATED) {
                // The raw href is used, because URL parsing fails for cod3:// links.
                val href = event.description ?: event.url?.toString() ?: return@addHyperlinkListener
                openLink(href)
            }
        }
    }

    /**
     * Replaces the whole text; an empty fragment leaves the pane empty.
     */
    fun setBody(html: String, font: Font) {
        this.font = font
        text = "<html><body>$html</body></html>"
    }

    private fun openLink(href: String) {
        if (onLinkSelected(href)) return
        val lower = href.lowercase()
        if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("mailto:")) {
            BrowserUtil.browse(href)
        }
    }

    /**
     * The rules go into this pane's own document, whose style sheet setText keeps, so other panes
     * and the shared HTMLEditorKit defaults are not touched.
     */
    private fun installStyleRules() {
        val styleSheet = (document as? HTMLDocument)?.styleSheet ?: return
        val codeBackground = hex(JBColor(0xF2F3F5, 0x2B2D30))
        val linkColor = hex(JBColor(0x2470B3, 0x589DF6))
        styleSheet.addRule("body { margin: 0; }")
        styleSheet.addRule("p { margin-top: 0; margin-bottom: 6px; }")
        styleSheet.addRule("ul, ol { margin-top: 0; margin-bottom: 6px; }")
        styleSheet.addRule("a { color: $linkColor; }")
        styleSheet.addRule("code { font-family: monospace; }")
        styleSheet.addRule("pre { font-family: monospace; background-color: $codeBackground; padding: 6px; margin-top: 4px; margin-bottom: 6px; }")
    }

    private fun hex(color: Color): String = String.format("#%06x", color.rgb and 0xFFFFFF)
}
