package com.github.sollerex.cod3.toolWindow.chat.render

import com.github.sollerex.cod3.MyBundle
import com.github.sollerex.cod3.toolWindow.chat.model.ToolCallViewModel
import com.github.sollerex.cod3.toolWindow.chat.ui.AgentFlowPanel
import com.github.sollerex.cod3.toolWindow.chat.util.isScrollNearBottom
import com.github.sollerex.cod3.toolWindow.chat.util.refreshPanel
import com.github.sollerex.cod3.toolWindow.chat.util.scrollToBottom
import com.intellij.icons.AllIcons
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBPanel
import com.intellij.ui.components.JBTextField
import com.intellij.ui.components.panels.VerticalLayout
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.Font
import java.awt.MouseInfo
import java.awt.Point
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.io.File
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities

// Callback that does nothing and yields no value.
internal val noOpCallback: () -> Nothing? = { null }

/**
 * Shows agent tool calls as cards: a title row with the tool's status, and details (arguments and
 * output) that a click on the title row opens or closes. Each tool call id has one card per panel;
 * a later update of the same id changes that card in place.
 *
 * Cards go into the agent flow panel of the turn (the one passed in, else the current one from
 * [flowPanelProvider]); without a flow panel they are added to the message container as their own
 * bubble.
 */
class ToolRenderer(
    private val project: Project,
    private val container: JPanel,
    private val scroll: JScrollPane,
    private val flowPanelProvider: () -> AgentFlowPanel?,
) {
    /**
     * Keyed by tool call id. A card is reused only while it sits in the same panel, so a restored
     * workflow with a repeated id gets its own card.
     */
    private val cards = mutableMapOf<String, ToolCard>()

    /**
     * Safe from any thread: the card is built or updated on the Swing event thread. isInitial
     * means the call is already complete (a final update or a restored history), so its card
     * starts without the running spinner.
     */
    fun render(viewModel: ToolCallViewModel, isInitial: Boolean, targetPanel: AgentFlowPanel? = null) {
        if (SwingUtilities.isEventDispatchThread()) {
            renderNow(viewModel, isInitial, targetPanel)
        } else {
            SwingUtilities.invokeLater { renderNow(viewModel, isInitial, targetPanel) }
        }
    }

    private fun renderNow(viewModel: ToolCallViewModel, isInitial: Boolean, targetPanel: AgentFlowPanel?) {
        val flowPanel = targetPanel ?: flowPanelProvider()
        val existing = cards[viewModel.id]?.takeIf { it.flowPanel === flowPanel }
        if (existing != null) {
            existing.update(viewModel, isInitial)
            return
        }
        val card = ToolCard(viewModel, isInitial, flowPanel)
        cards[viewModel.id] = card
        if (flowPanel != null) {
            flowPanel.addEntry(card.component)
        } else {
            // The near-bottom check runs before the bubble grows the view.
            val stick = scroll.isScrollNearBottom()
            container.add(ToolBubblePanel(card.component))
            refreshPanel(container)
            if (stick) {
                scrollToBottom(scroll)
            }
        }
    }

    /**
     * Moving from the title row onto one of its children fires an exit on the row, so hover is
     * cleared only when the pointer has really left the row.
     */
    fun maybeClearHover(c: Component?, titleRow: JPanel, card: ToolCard) {
        SwingUtilities.invokeLater {
            if (isPointerInside(titleRow)) return@invokeLater
            card.setHoverActive(false)
        }
    }

    private fun isPointerInside(component: JComponent): Boolean =
        runCatching {
            val location = MouseInfo.getPointerInfo()?.location ?: return@runCatching false
            val point = Point(location)
            SwingUtilities.convertPointFromScreen(point, component)
            component.contains(point)
        }.getOrDefault(false)

    /**
     * One row of a list output. A row naming a file that exists (absolute, or relative to the
     * project, with an optional ":line" suffix) opens that file on click.
     */
    internal fun createListRow(item: String): JComponent {
        val label = JLabel(item).apply {
            font = detailFont
            foreground = UIUtil.getLabelForeground()
            border = JBUI.Borders.empty(1, 0)
        }
        val target = resolveListFile(item) ?: return label
        label.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        label.toolTipText = target.first.path
        label.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                openFile(target.first, target.second)
            }
        })
        return label
    }

    private fun resolveListFile(item: String): Pair<File, Int?>? {
        val match = Regex("^(.+?)(?::(\\d+))?(?::\\d+)?$").matchEntire(item.trim()) ?: return null
        val rawPath = match.groupValues[1].trim()
        if (rawPath.isEmpty() || rawPath.length > 1024) return null
        val line = match.groupValues[2].toIntOrNull()
        val direct = File(rawPath)
        val file = when {
            direct.isAbsolute -> direct
            else -> project.basePath?.let { File(it, rawPath) } ?: return null
        }
        return if (file.isFile) file to line else null
    }

    private fun openFile(file: File, line: Int?) {
        if (project.isDisposed) return
        val virtualFile = LocalFileSystem.getInstance().findFileByPath(file.path) ?: return
        val descriptor = if (line != null && line > 0) {
            OpenFileDescriptor(project, virtualFile, line - 1, 0)
        } else {
            OpenFileDescriptor(project, virtualFile)
        }
        FileEditorManager.getInstance(project).openTextEditor(descriptor, true)
    }

    /**
     * The card of one tool call. Its details are built on the first open and rebuilt on updates
     * while open.
     */
    inner class ToolCard internal constructor(
        private var viewModel: ToolCallViewModel,
        private var complete: Boolean,
        internal val flowPanel: AgentFlowPanel?,
    ) {
        private val statusIconLabel = JLabel()
        private val titleLabel = JLabel().apply {
            font = UIUtil.getLabelFont().deriveFont(Font.BOLD)
            foreground = UIUtil.getLabelForeground()
        }
        private val statusLabel = JLabel().apply {
            font = detailFont
            foreground = UIUtil.getLabelInfoForeground()
        }
        private val chevronLabel = JLabel(AllIcons.General.ChevronRight)
        private val titleRow: JPanel = object : JPanel(BorderLayout(JBUI.scale(6), 0)) {
            override fun paintComponent(g: java.awt.Graphics) {
                if (hoverActive) {
                    val g2 = g.create() as java.awt.Graphics2D
                    try {
                        g2.setRenderingHint(
                            java.awt.RenderingHints.KEY_ANTIALIASING,
                            java.awt.RenderingHints.VALUE_ANTIALIAS_ON,
                        )
                        g2.color = TITLE_HOVER_COLOR
                        g2.fillRoundRect(0, 0, width, height, JBUI.scale(8), JBUI.scale(8))
                    } finally {
                        g2.dispose()
                    }
                }
                super.paintComponent(g)
            }
        }.apply {
            isOpaque = false
            border = JBUI.Borders.empty(2, 4)
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            add(statusIconLabel, BorderLayout.WEST)
            add(JPanel(VerticalLayout(0)).apply {
                isOpaque = false
                add(titleLabel)
                add(statusLabel)
            }, BorderLayout.CENTER)
            add(chevronLabel, BorderLayout.EAST)
        }
        private val detailsPanel = JPanel(VerticalLayout(JBUI.scale(6))).apply {
            isOpaque = false
            border = JBUI.Borders.empty(4, 4, 2, 4)
            isVisible = false
        }
        private var hoverActive = false
        private var detailsBuilt = false

        val component: JPanel = JPanel(VerticalLayout(JBUI.scale(2))).apply {
            isOpaque = false
            add(titleRow)
            add(detailsPanel)
        }

        init {
            val listener = ToolCardHoverListener(this, this@ToolRenderer, titleRow)
            listOf(titleRow, statusIconLabel, titleLabel, statusLabel, chevronLabel).forEach {
                it.addMouseListener(listener)
            }
            applyHeader()
        }

        internal fun update(newViewModel: ToolCallViewModel, isComplete: Boolean) {
            viewModel = newViewModel
            // Once complete, a late non-final update does not bring the spinner back.
            complete = complete || isComplete
            applyHeader()
            if (detailsPanel.isVisible) {
                buildDetails()
            } else {
                detailsBuilt = false
            }
            refreshPanel(component)
        }

        fun toggleDetails() {
            val show = !detailsPanel.isVisible
            if (show && !detailsBuilt) {
                buildDetails()
            }
            detailsPanel.isVisible = show
            chevronLabel.icon = if (show) AllIcons.General.ChevronDown else AllIcons.General.ChevronRight
            refreshPanel(component)
            (component.parent as? JComponent)?.let { refreshPanel(it) }
        }

        fun setHoverActive(active: Boolean) {
            if (hoverActive == active) return
            hoverActive = active
            titleRow.repaint()
        }

        private fun applyHeader() {
            val name = viewModel.name?.takeIf { it.isNotBlank() }
            val title = viewModel.title?.takeIf { it.isNotBlank() && it != name }
            titleLabel.text = listOfNotNull(name, title).joinToString(" · ")
                .ifBlank { MyBundle.message("chat.tool.card.untitled") }
            val status = viewModel.statusText?.trim().orEmpty()
            statusLabel.text = status
            statusLabel.isVisible = status.isNotEmpty()
            statusIconLabel.icon = statusIcon(status)
            chevronLabel.isVisible = hasDetails()
        }

        private fun statusIcon(status: String): Icon? {
            val lower = status.lowercase()
            val finished = complete || FINISHED_STATUS_WORDS.any { lower.contains(it) }
            return when {
                lower.contains("fail") || lower.contains("error") || lower.contains("declin") -> AllIcons.General.Error
                !finished -> AnimatedIcon.Default()
                else -> null
            }
        }

        private fun hasDetails(): Boolean =
            viewModel.arguments.isNotEmpty() || viewModel.output.any { it.isNotBlank() }

        private fun buildDetails() {
            detailsPanel.removeAll()
            if (viewModel.arguments.isNotEmpty()) {
                val section = SectionPanel(MyBundle.message("chat.tool.section.arguments"))
                viewModel.arguments.forEach { (key, value) ->
                    section.addItem(detailText("$key: ${clip(value, ARGUMENT_CHAR_LIMIT)}"))
                }
                detailsPanel.add(section.component)
            }
            val output = viewModel.output.filter { it.isNotBlank() }
            if (output.isNotEmpty()) {
                val section = SectionPanel(MyBundle.message("chat.tool.section.output"))
                val parsed = ParsedList.parse(output)
                if (parsed != null) {
                    section.addItem(createListPanel(parsed))
                } else {
                    section.addItem(detailText(clip(output.joinToString("\n"), OUTPUT_CHAR_LIMIT)))
                }
                detailsPanel.add(section.component)
            }
            detailsBuilt = true
        }

        private fun createListPanel(parsed: ParsedList): JComponent {
            val content = JBPanel<JBPanel<*>>(VerticalLayout(0)).apply { isOpaque = false }
            buildListPanelRender(content, parsed, this@ToolRenderer, "")
            if (parsed.items.size < FILTER_MIN_ITEMS) return content
            val filterField = JBTextField().apply {
                emptyText.text = MyBundle.message("chat.tool.list.filter", parsed.items.size)
            }
            filterField.document.addDocumentListener(
                FilterDocumentListener(filterField, content, parsed, this@ToolRenderer)
            )
            return JPanel(VerticalLayout(JBUI.scale(4))).apply {
                isOpaque = false
                add(filterField)
                add(content)
            }
        }
    }

    /**
     * A titled block of the card's details. Items go into itemsPanel; SectionBodyPanel paints the
     * rounded body behind them in bodyBackground and bodyBorder.
     */
    class SectionPanel(title: String, compact: Boolean = false) {
        val itemsPanel: JComponent = JPanel(VerticalLayout(JBUI.scale(2))).apply {
            isOpaque = false
            border = JBUI.Borders.empty(6, 8)
        }
        val bodyBackground: Color = SECTION_BODY_BACKGROUND
        val bodyBorder: Color = SECTION_BODY_BORDER

        val component: JComponent = JPanel(VerticalLayout(JBUI.scale(2))).apply {
            isOpaque = false
            add(JLabel(title).apply {
                font = detailFont.deriveFont(Font.BOLD)
                foreground = UIUtil.getLabelInfoForeground()
            })
            add(SectionBodyPanel(this@SectionPanel, compact))
        }

        fun addItem(item: JComponent) {
            itemsPanel.add(item)
        }
    }

    /**
     * Tool output that reads as a list, one entry per line (bullets stripped), such as file
     * listings and search hits.
     */
    class ParsedList(val items: List<String>) {
        companion object {
            /**
             * Null when the output does not read as a list: fewer than LIST_MIN_ITEMS lines, or a
             * line longer than LIST_MAX_LINE, which marks prose or code.
             */
            fun parse(output: List<String>): ParsedList? {
                val lines = output.flatMap { it.lines() }
                    .map { it.trim().removePrefix("- ").removePrefix("* ").removePrefix("• ").trim() }
                    .filter { it.isNotEmpty() }
                if (lines.size < LIST_MIN_ITEMS) return null
                if (lines.any { it.length > LIST_MAX_LINE }) return null
                return ParsedList(lines)
            }
        }
    }

    companion object {
        val TOOL_BUBBLE_COLOR: Color = JBColor.namedColor("Cod3.Chat.Tool.Background", JBColor(0xEEF0F3, 0x2B2D30))
        private val TITLE_HOVER_COLOR: Color = JBColor.namedColor("Cod3.Chat.Tool.HoverBackground", JBColor(0xE1E4EA, 0x35383D))
        private val SECTION_BODY_BACKGROUND: Color = JBColor.namedColor("Cod3.Chat.Tool.SectionBackground", JBColor(0xF7F8FA, 0x1E1F22))
        private val SECTION_BODY_BORDER: Color = JBColor.namedColor("Cod3.Chat.Tool.SectionBorder", JBColor(0xD5D8DE, 0x43454A))
        private val FINISHED_STATUS_WORDS = listOf("complet", "done", "success", "finish")
        private const val ARGUMENT_CHAR_LIMIT = 2000
        private const val OUTPUT_CHAR_LIMIT = 8000
        private const val LIST_MIN_ITEMS = 6
        private const val LIST_MAX_LINE = 300
        private const val FILTER_MIN_ITEMS = 12
        internal const val MAX_LIST_ROWS = 200

        private val detailFont: Font
            get() = UIUtil.getLabelFont().let { it.deriveFont((it.size2D - 1f).coerceAtLeast(10f)) }

        /**
         * For example a 9000-character output with limit 8000 keeps 8000 characters and ends with
         * "… (1000 more characters)".
         */
        private fun clip(text: String, limit: Int): String =
            if (text.length <= limit) text
            else text.take(limit) + "\n" + MyBundle.message("chat.tool.clipped", text.length - limit)

        private fun detailText(text: String): JComponent =
            JTextArea(text).apply {
                isEditable = false
                isOpaque = false
                lineWrap = true
                wrapStyleWord = false
                font = Font(Font.MONOSPACED, Font.PLAIN, detailFont.size)
                foreground = UIUtil.getLabelForeground()
                border = JBUI.Borders.empty()
            }
    }
}

/**
 * Refills [content] with the rows of [parsed] that contain [filter] (ignoring case), at most
 * MAX_LIST_ROWS of them, followed by a line counting the rest.
 */
internal fun buildListPanelRender(content: JBPanel<*>, parsed: ToolRenderer.ParsedList, renderer: ToolRenderer, filter: String) {
    content.removeAll()
    val query = filter.trim()
    val matches = if (query.isEmpty()) parsed.items else parsed.items.filter { it.contains(query, ignoreCase = true) }
    matches.take(ToolRenderer.MAX_LIST_ROWS).forEach { content.add(renderer.createListRow(it)) }
    val infoText = when {
        matches.isEmpty() -> MyBundle.message("chat.tool.list.noMatches")
        matches.size > ToolRenderer.MAX_LIST_ROWS -> MyBundle.message("chat.tool.list.more", matches.size - ToolRenderer.MAX_LIST_ROWS)
        else -> null
    }
    infoText?.let {
        content.add(JLabel(it).apply { foreground = UIUtil.getLabelInfoForeground() })
    }
    refreshPanel(content)
    (content.parent as? JComponent)?.let { refreshPanel(it) }
}
