package com.github.sollerex.cod3.toolWindow.chat.render

import com.github.sollerex.cod3.MyBundle
import com.github.sollerex.cod3.koog.TodoTrackingService.TodoItem
import com.github.sollerex.cod3.koog.TodoTrackingService.TodoStatus
import com.github.sollerex.cod3.toolWindow.chat.util.addChatBubble
import com.github.sollerex.cod3.toolWindow.chat.util.refreshPanel
import com.github.sollerex.cod3.toolWindow.chat.util.scrollToBottom
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBPanel
import com.intellij.ui.components.panels.VerticalLayout
import com.intellij.util.ui.JBUI
import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.font.TextAttribute
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.JScrollPane
import javax.swing.SwingConstants

/**
 * Lightweight renderer for the Todo progress card.
 * Updates the card in place instead of recreating it.
 */
class TodoProgressRenderer(
    private val messageContainer: JPanel,
    private val scroll: JScrollPane
) {

    /**
     * Null until the first non-empty render, and again after clear; render uses it to decide
     * between reusing and creating the card.
     */
    private var progressCard: TodoCard? = null

    fun render(todos: List<TodoItem>) {
        // The card is hidden rather than removed, so a later non-empty list shows the same card at
        // its existing position.
        if (todos.isEmpty()) {
            progressCard?.let {
                it.panel.isVisible = false
                refreshPanel(messageContainer)
            }
            return
        }

        // The card is created and added to the container only once per cached instance.
        val card = progressCard ?: createTodoCard().also {
            messageContainer.addChatBubble(it.panel, CARD_BG_COLOR)
            progressCard = it
        }

        updateCard(card, todos)
        // Needed because an earlier empty render may have hidden the card.
        card.panel.isVisible = true
        refreshPanel(messageContainer)
        scrollToBottom(scroll)
    }

    fun clear() {
        progressCard?.panel?.let {
            // The panel is removed from whatever parent it has; after this the next render appends
            // a new card at the end of the container.
            it.parent?.remove(it)
        }
        progressCard = null
    }

    private fun createTodoCard(): TodoCard {
        val header = JLabel(MyBundle.message("chat.todo.header")).apply {
            font = font.deriveFont(Font.BOLD, font.size2D + 1f)
            foreground = JBColor(0xE0E0E0, 0xE0E0E0)
        }

        val progressBar = javax.swing.JProgressBar(0, 100).apply {
            isStringPainted = true
            preferredSize = java.awt.Dimension(200, JBUI.scale(18))
            background = JBColor(0x3A3D46, 0x3A3D46)
            foreground = JBColor(0x4CAF50, 0x66BB6A)
        }

        val statsLabel = JLabel().apply {
            foreground = JBColor(0xB0B6C4, 0xB0B6C4)
            font = font.deriveFont(font.size2D - 1f)
        }

        val headerPanel = JPanel(BorderLayout(JBUI.scale(12), 0)).apply {
            isOpaque = false
            add(header, BorderLayout.WEST)
            add(progressBar, BorderLayout.CENTER)
            add(statsLabel, BorderLayout.EAST)
        }

        val itemsPanel = JBPanel<JBPanel<*>>(VerticalLayout(JBUI.scale(4))).apply {
            isOpaque = false
        }

        // The panel is non-opaque and paints its own rounded background and border, so Swing does
        // not fill a square rectangle behind the corners.
        val panel = object : JBPanel<JBPanel<*>>(VerticalLayout(JBUI.scale(8))) {
            override fun paintComponent(g: Graphics) {
                // Rendering hints and stroke are set on a copy, which is disposed in finally, so
                // the shared Graphics state is not changed.
                val g2 = g.create() as Graphics2D
                try {
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                    val arc = JBUI.scale(10)
                    g2.color = CARD_BG_COLOR
                    g2.fillRoundRect(0, 0, width, height, arc, arc)
                    g2.color = JBColor(0x4A4E55, 0x4A4E55)
                    g2.stroke = BasicStroke(1f)
                    // Width and height are reduced by one so the one-pixel outline stays inside
                    // the component bounds.
                    g2.drawRoundRect(0, 0, width - 1, height - 1, arc, arc)
                } finally {
                    g2.dispose()
                }
            }
        }.apply {
            isOpaque = false
            border = JBUI.Borders.empty(12)
            add(headerPanel)
            add(itemsPanel)
        }

        return TodoCard(panel, progressBar, statsLabel, itemsPanel, mutableListOf())
    }

    private fun updateCard(card: TodoCard, todos: List<TodoItem>) {
        val iconColor = JBColor(0xC5C7CC, 0xBFC5CF)
        val inProgressColor = JBColor(0xFFFFFF, 0xFFFFFF)

        val completed = todos.count { it.status == TodoStatus.COMPLETED }
        val total = todos.size
        // Integer division truncates, so 2 of 3 completed gives 66, not 67.
        val percent = if (total > 0) (completed * 100) / total else 0

        card.progressBar.value = percent
        card.progressBar.string = "$percent%"
        card.statsLabel.text = MyBundle.message("chat.todo.stats", completed, total)

        // Extra rows are removed from the end, so the remaining rows are reused rather than
        // rebuilt.
        while (card.itemRows.size > todos.size) {
            val row = card.itemRows.removeAt(card.itemRows.size - 1)
            card.itemsPanel.remove(row)
        }

        while (card.itemRows.size < todos.size) {
            val row = createItemRow()
            card.itemRows.add(row)
            card.itemsPanel.add(row)
        }

        todos.forEachIndexed { index, todo ->
            val row = card.itemRows[index]
            // This cast relies on createItemRow adding the icon label first and the text label
            // second.
            val icon = row.getComponent(0) as JLabel
            val text = row.getComponent(1) as JLabel

            when (todo.status) {
                TodoStatus.IN_PROGRESS -> {
                    icon.text = ""
                    // A new spinner is assigned only when the row does not already show one, so a
                    // row that stays in progress keeps the same icon instance.
                    if (icon.icon !is AnimatedIcon) {
                        icon.icon = AnimatedIcon.Default()
                    }
                }
                else -> {
                    // The icon is cleared so only the status glyph text is shown.
                    icon.icon = null
                    icon.text = when (todo.status) {
                        TodoStatus.PENDING -> "☐"
                        TodoStatus.COMPLETED -> "☑"
                        TodoStatus.CANCELLED -> "☒"
                        else -> ""
                    }
                }
            }
            icon.foreground = iconColor
            text.text = todo.content
            text.foreground = if (todo.status == TodoStatus.IN_PROGRESS) inProgressColor else iconColor
            // Strikethrough is first reset because rows are reused, so a row that was completed
            // would otherwise keep the line.
            val baseFont = text.font.deriveFont(mapOf(TextAttribute.STRIKETHROUGH to false))
            text.font = if (todo.status == TodoStatus.COMPLETED) {
                baseFont.deriveFont(mapOf(TextAttribute.STRIKETHROUGH to TextAttribute.STRIKETHROUGH_ON))
            } else {
                baseFont
            }
        }

        // A revalidate is needed because rows may have been added or removed.
        card.panel.revalidate()
        card.panel.repaint()
    }

    private fun createItemRow(): JPanel {
        val icon = JLabel().apply {
            // A fixed square slot makes glyph text and the spinner take the same width, so item
            // texts line up.
            preferredSize = java.awt.Dimension(JBUI.scale(24), JBUI.scale(24))
            minimumSize = preferredSize
            maximumSize = preferredSize
            horizontalAlignment = SwingConstants.CENTER
            font = font.deriveFont(font.size2D + 2f)
        }
        val text = JLabel().apply {
            font = font.deriveFont(font.size2D - 0.5f)
        }
        return JPanel(BorderLayout(JBUI.scale(6), 0)).apply {
            isOpaque = false
            add(icon, BorderLayout.WEST)
            add(text, BorderLayout.CENTER)
        }
    }

    /**
     * Holds the components updateCard must reach; itemRows mirrors itemsPanel's children in order.
     */
    private data class TodoCard(
        val panel: JPanel,
        val progressBar: javax.swing.JProgressBar,
        val statsLabel: JLabel,
        val itemsPanel: JPanel,
        val itemRows: MutableList<JPanel>
    )

    companion object {
        /**
         * The same color is used for both themes, and it is shared by the bubble and the card's
         * painted background.
         */
        private val CARD_BG_COLOR = JBColor(Color(0x2C2F36), Color(0x2C2F36))
    }
}
