// Stand-in for the IntelliJ Platform (the host, which can't be had here): the UI DSL's layout, a GridBag of rows with a label column.
package com.intellij.ui.dsl.builder.impl

import com.intellij.icons.AllIcons
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.awt.Cursor
import java.awt.Font
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.ActionEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSeparator

/** Records rows and groups while the DSL block runs; [layoutInto] then builds the Swing tree. */
internal class PanelImpl : Panel {
    private val entries = mutableListOf<Entry>()

    override fun row(label: String?, init: Row.() -> Unit): Row {
        val row = RowImpl(label)
        entries += row
        row.init()
        return row
    }

    override fun group(title: String?, indent: Boolean, init: Panel.() -> Unit): Row = addGroup(title, indent, false, init)

    override fun collapsibleGroup(title: String, indent: Boolean, init: Panel.() -> Unit): Row = addGroup(title, indent, true, init)

    private fun addGroup(title: String?, indent: Boolean, collapsible: Boolean, init: Panel.() -> Unit): Row {
        val content = PanelImpl()
        val group = GroupImpl(title, indent, collapsible, content)
        entries += group
        content.init()
        return group
    }

    /** Lays the entries out in [target] (see [LinesLayout]). */
    fun layoutInto(target: JPanel) {
        val layout = LinesLayout()
        target.layout = layout
        fun line(label: JComponent?, content: JComponent, inContentColumn: Boolean = false, indent: Int = 0, topGap: Int) {
            layout.addLine(LinesLayout.Line(label, content, inContentColumn, indent, topGap))
            label?.let { target.add(it) }
            target.add(content)
        }
        entries.forEach { entry ->
            when (entry) {
                is RowImpl -> {
                    // The gaps here are fixed pixel counts: 6 above a row, 2 above its comment and
                    // 14 above a group. The platform's UI DSL takes row and group gaps from its
                    // spacing configuration instead.
                    line(entry.label?.let { JLabel(it) }, entry.buildContent(), topGap = 6)
                    entry.comment?.let { line(null, commentLabel(it), inContentColumn = entry.label != null, topGap = 2) }
                }
                is GroupImpl -> {
                    val body = JPanel()
                    body.isOpaque = false
                    entry.content.layoutInto(body)
                    val title = entry.title
                    // The indent is a fixed 20 pixels. In the platform's UI DSL, the indent width
                    // comes from its spacing configuration.
                    val indent = if (entry.indent && title != null) 20 else 0
                    if (title != null) line(null, groupTitle(title, entry.collapsible, body), topGap = 14)
                    line(null, body, indent = indent, topGap = if (title != null) 6 else 14)
                    entry.comment?.let { line(null, commentLabel(it), indent = indent, topGap = 4) }
                }
            }
        }
    }

    private fun groupTitle(title: String, collapsible: Boolean, body: JComponent): JComponent {
        val label = JLabel(title)
        label.font = label.font.deriveFont(Font.BOLD)
        val bar = JPanel(GridBagLayout())
        bar.isOpaque = false
        bar.add(label, GridBagConstraints().apply { gridx = 0; insets = Insets(0, 0, 0, 8) })
        bar.add(JSeparator(), GridBagConstraints().apply {
            gridx = 1
            weightx = 1.0
            fill = GridBagConstraints.HORIZONTAL
        })
        if (collapsible) {
            fun sync() {
                label.icon = if (body.isVisible) AllIcons.General.ChevronDown else AllIcons.General.ChevronRight
            }
            body.isVisible = false
            sync()
            label.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            label.addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    body.isVisible = !body.isVisible
                    sync()
                    body.parent?.revalidate()
                    body.parent?.repaint()
                }
            })
        }
        return bar
    }

    private sealed interface Entry

    private class RowImpl(val label: String?) : Entry, Row {
        val cells = mutableListOf<CellImpl<*>>()
        var comment: String? = null

        override fun <T : JComponent> cell(component: T): Cell<T> = CellImpl(component).also { cells += it }

        override fun label(text: String): Cell<JLabel> = cell(JLabel(text))

        override fun button(text: String, actionListener: (event: ActionEvent) -> Unit): Cell<JButton> {
            val button = JButton(text)
            button.addActionListener { actionListener(it) }
            return cell(button)
        }

        override fun comment(comment: String): Row = apply { this.comment = comment }

        /** The row's cells side by side (see [CellsLayout]). */
        fun buildContent(): JComponent {
            val layout = CellsLayout()
            val panel = JPanel(layout)
            panel.isOpaque = false
            cells.forEach { cell ->
                val slot = cell.slot()
                layout.addSlot(CellsLayout.Slot(slot, cell.alignX == AlignX.FILL, cell.alignX == AlignX.RIGHT, cell.resizable))
                panel.add(slot)
            }
            return panel
        }
    }

    private class GroupImpl(
        val title: String?,
        val indent: Boolean,
        val collapsible: Boolean,
        val content: PanelImpl,
    ) : Entry, Row {
        var comment: String? = null

        private fun trailingRow(): RowImpl = content.entries.lastOrNull() as? RowImpl ?: RowImpl(null).also { content.entries += it }

        override fun <T : JComponent> cell(component: T): Cell<T> = trailingRow().cell(component)

        override fun label(text: String): Cell<JLabel> = trailingRow().label(text)

        override fun button(text: String, actionListener: (event: ActionEvent) -> Unit): Cell<JButton> =
            trailingRow().button(text, actionListener)

        override fun comment(comment: String): Row = apply { this.comment = comment }
    }

    private class CellImpl<T : JComponent>(override val component: T) : Cell<T> {
        var alignX: AlignX = AlignX.LEFT
        var resizable = false
        private var comment: String? = null

        override fun align(align: AlignX): Cell<T> = apply { alignX = align }

        override fun resizableColumn(): Cell<T> = apply { resizable = true }

        override fun comment(comment: String?): Cell<T> = apply { this.comment = comment }

        override fun applyToComponent(task: T.() -> Unit): Cell<T> = apply { component.task() }

        /** The component, with its comment under it when there is one. */
        fun slot(): JComponent {
            val text = comment ?: return component
            val box = JPanel(BorderLayout(0, 2))
            box.isOpaque = false
            box.add(component, BorderLayout.CENTER)
            box.add(commentLabel(text), BorderLayout.SOUTH)
            return box
        }
    }

    companion object {
        private val HTML_TAG = Regex("<(br|b|i|a|code|p|ul|li|em|strong)\\b|</", RegexOption.IGNORE_CASE)

        /**
         * A grey, slightly smaller label. The text may carry simple HTML (<b>, <br>, links); any
         * other angle brackets are shown as typed. Long comments wrap at about 460 pixels (380 CSS pixels).
         */
        fun commentLabel(text: String): JLabel {
            val body = if (text.startsWith("<html>", ignoreCase = true)) {
                text.removePrefix("<html>").removeSuffix("</html>")
            } else if (HTML_TAG.containsMatchIn(text)) {
                text.replace("\n", "<br>")
            } else {
                text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>")
            }
            val plainLength = body.replace(Regex("<[^>]*>"), "").length
            val html = if (plainLength > 80) "<html><body style='width: 380px'>$body</body></html>" else "<html>$body</html>"
            return JLabel(html).apply {
                foreground = UIUtil.getLabelInfoForeground()
                font = font.deriveFont(font.size2D - 1f)
            }
        }
    }
}
