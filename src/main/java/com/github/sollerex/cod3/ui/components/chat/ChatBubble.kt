package com.github.sollerex.cod3.ui.components.chat

import com.github.sollerex.cod3.markdown.MarkdownRenderer
import com.github.sollerex.cod3.markdown.MarkdownRenderingConfig
import com.github.sollerex.cod3.toolWindow.chat.util.maxBubbleWidth
import com.github.sollerex.cod3.util.ChatUiTextUtils
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.components.JBPanel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints

/**
 * One chat message: markdown or plain text, on a rounded background when one is given. The text
 * wraps at the chat's bubble width. updateText replaces the whole text, so a stream passes
 * everything received so far.
 */
class ChatBubble(
    text: String,
    markdown: Boolean = true,
    private val bubbleBackground: Color? = null,
) : JBPanel<ChatBubble>(BorderLayout()) {

    /**
     * One point smaller than the label font, never below 10, like the agent flow text.
     */
    private val messageFont = UIUtil.getLabelFont().deriveFont(
        (UIUtil.getLabelFont().size2D - 1f).coerceAtLeast(10f)
    )
    private val markdownRenderer = MarkdownRenderer()

    private val textPane = object : MarkdownHtmlPane() {
        // When the natural width is over the bubble width, the text is measured again wrapped at
        // that width and the old size is restored, so only the reported height changes.
        override fun getPreferredSize(): Dimension {
            val base = super.getPreferredSize()
            val bubbleInsets = this@ChatBubble.insets
            val maxWidth = maxBubbleWidth(this@ChatBubble) - bubbleInsets.left - bubbleInsets.right
            if (maxWidth <= 0 || base.width <= maxWidth) return base
            val wrapWidth = maxWidth.coerceAtLeast(JBUI.scale(80))
            val previousSize = size
            size = Dimension(wrapWidth, Int.MAX_VALUE shr 2)
            val wrapped = super.getPreferredSize()
            size = previousSize
            return Dimension(wrapWidth, wrapped.height)
        }
    }

    init {
        isOpaque = false
        border = if (bubbleBackground != null) JBUI.Borders.empty(6, 10) else JBUI.Borders.empty(2, 0)
        add(textPane, BorderLayout.CENTER)
        updateText(text, markdown)
    }

    /**
     * Plain text is escaped and keeps its line breaks; markdown goes through MarkdownRenderer, or
     * the legacy renderer when the new one is switched off.
     */
    fun updateText(text: String, markdown: Boolean) {
        textPane.setBody(toHtml(text, markdown), messageFont)
        revalidate()
        repaint()
    }

    private fun toHtml(text: String, markdown: Boolean): String {
        if (text.isBlank()) return ""
        return when {
            !markdown -> StringUtil.escapeXmlEntities(text.trim()).replace("\n", "<br>")
            MarkdownRenderingConfig.isNewRendererEnabled -> ChatUiTextUtils.toHtmlBlocks(markdownRenderer.render(text))
            else -> ChatUiTextUtils.renderLegacyMarkdownHtml(text)
        }
    }

    // The bubble is not opaque, so the rounded fill is painted here before the text.
    override fun paintComponent(g: Graphics) {
        val fill = bubbleBackground
        if (fill != null) {
            val g2 = g.create() as Graphics2D
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                g2.color = fill
                g2.fillRoundRect(0, 0, width, height, JBUI.scale(16), JBUI.scale(16))
            } finally {
                g2.dispose()
            }
        }
        super.paintComponent(g)
    }
}
