package com.github.sollerex.cod3.toolWindow.chat.util

import com.github.sollerex.cod3.toolWindow.chat.model.ChatAttachment
import com.github.sollerex.cod3.ui.components.chat.ChatBubble
import com.github.sollerex.cod3.ui.components.tokens.RoundedTokenLabel
import com.intellij.icons.AllIcons
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.ui.JBColor
import com.intellij.ui.components.panels.VerticalLayout
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Color
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JViewport
import javax.swing.SwingUtilities

private val USER_BUBBLE_COLOR = JBColor(0xEBEEF3, 0x2F3238)

/**
 * Scaled pixels of the viewport width that bubbles leave free: the message container's border and
 * a margin that keeps user and assistant bubbles apart.
 */
private const val BUBBLE_SIDE_MARGIN = 48

/**
 * The widest a bubble's text may be laid out: the width of the chat viewport that holds the
 * component, less a margin, never under 80 scaled pixels. Returns 0 while the component is not in
 * a viewport or the viewport has no size yet, and callers then keep their natural width.
 */
fun maxBubbleWidth(component: JComponent): Int {
    val viewport = SwingUtilities.getAncestorOfClass(JViewport::class.java, component) as? JViewport ?: return 0
    val width = viewport.width
    if (width <= 0) return 0
    return (width - JBUI.scale(BUBBLE_SIDE_MARGIN)).coerceAtLeast(JBUI.scale(80))
}

@JvmName("maxBubbleWidthOf")
fun JComponent.maxBubbleWidth(): Int = maxBubbleWidth(this)

/**
 * Adds an assistant reply as markdown on the left, without a background. The bubble sits in a row
 * panel that is the container's direct child, and is returned so a stream can keep updating it.
 */
fun appendAssistantBubble(container: JPanel, text: String): ChatBubble {
    val bubble = ChatBubble(text, markdown = true)
    container.add(bubbleRow(bubble, BorderLayout.WEST))
    refreshPanel(container)
    return bubble
}

@JvmName("appendAssistantBubbleTo")
fun JPanel.appendAssistantBubble(text: String): ChatBubble = appendAssistantBubble(this, text)

/**
 * Adds the user's message as plain text on a rounded background at the right, with its
 * attachments as chips underneath. Clicking a chip with a path opens that file, selecting the
 * attached range when it has one.
 */
fun appendUserBubble(
    container: JPanel,
    text: String,
    attachments: List<ChatAttachment>,
    project: Project
): ChatBubble {
    val bubble = ChatBubble(text, markdown = false, bubbleBackground = USER_BUBBLE_COLOR)
    val column = JPanel(VerticalLayout(JBUI.scale(4))).apply {
        isOpaque = false
        // A message of attachments only shows no empty bubble above its chips.
        if (text.isNotBlank()) {
            add(bubble)
        }
        if (attachments.isNotEmpty()) {
            add(attachmentChips(attachments, project))
        }
    }
    container.add(bubbleRow(column, BorderLayout.EAST))
    refreshPanel(container)
    return bubble
}

/**
 * Adds any content on a rounded background of the given colour across the container's width. The
 * returned panel is the container's direct child, so removing it removes the whole bubble.
 */
fun addChatBubble(container: JPanel, content: JComponent, background: Color): JPanel {
    val bubble = object : JPanel(BorderLayout()) {
        init {
            isOpaque = false
            border = JBUI.Borders.empty(8, 10)
            add(content, BorderLayout.CENTER)
        }

        // The panel is not opaque, so the rounded fill is painted here before the children.
        override fun paintComponent(g: Graphics) {
            val g2 = g.create() as Graphics2D
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                g2.color = background
                g2.fillRoundRect(0, 0, width, height, JBUI.scale(16), JBUI.scale(16))
            } finally {
                g2.dispose()
            }
            super.paintComponent(g)
        }
    }
    container.add(bubble)
    refreshPanel(container)
    return bubble
}

@JvmName("addChatBubbleTo")
fun JPanel.addChatBubble(content: JComponent, background: Color): JPanel = addChatBubble(this, content, background)

/**
 * A full-width row holding the bubble at one side; the bubble keeps its preferred width.
 */
private fun bubbleRow(bubble: JComponent, side: String): JPanel =
    JPanel(BorderLayout()).apply {
        isOpaque = false
        add(bubble, side)
    }

private fun attachmentChips(attachments: List<ChatAttachment>, project: Project): JPanel =
    JPanel(FlowLayout(FlowLayout.RIGHT, JBUI.scale(4), 0)).apply {
        isOpaque = false
        attachments.forEach { attachment ->
            // Only attachments with a path can be opened, so only their chips navigate.
            val navigate = attachment.navigationPath?.let { { openAttachment(project, attachment) } }
            add(
                RoundedTokenLabel(
                    text = attachment.title,
                    icon = attachment.icon ?: AllIcons.FileTypes.Any_type,
                    onNavigate = navigate
                )
            )
        }
    }

private fun openAttachment(project: Project, attachment: ChatAttachment) {
    if (project.isDisposed) return
    val path = attachment.navigationPath ?: return
    val file = LocalFileSystem.getInstance().findFileByPath(path) ?: return
    val start = attachment.startOffset
    val end = attachment.endOffset
    val editor = FileEditorManager.getInstance(project)
        .openTextEditor(OpenFileDescriptor(project, file, start ?: 0), true)
    if (editor != null && start != null && end != null) {
        editor.selectionModel.setSelection(start, end)
    }
}
