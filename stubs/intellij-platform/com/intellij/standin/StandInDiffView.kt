// Stand-in for the IntelliJ Platform (the host, which can't be had here): the diff window and panel behind DiffManager.
package com.intellij.standin

import com.intellij.diff.DiffRequestPanel
import com.intellij.diff.requests.DiffRequest
import com.intellij.diff.requests.SimpleDiffRequest
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Graphics
import java.awt.GridLayout
import java.awt.KeyboardFocusManager
import java.awt.Rectangle
import java.awt.event.KeyEvent
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.KeyStroke
import javax.swing.ScrollPaneConstants
import javax.swing.SwingUtilities
import javax.swing.WindowConstants

/**
 * Side-by-side diff: the two texts in two read-only panes that scroll together, lined up row by row
 * (blank filler rows stand opposite lines the other side lacks). Removed lines are marked red on the
 * left, added lines green on the right, changed lines blue on both; Previous/Next jump between changes.
 */
object StandInDiffView {

    private val removedColor = Color(220, 60, 60, 70)
    private val addedColor = Color(50, 170, 60, 70)
    private val changedColor = Color(60, 120, 220, 60)
    private val fillerColor = Color(128, 128, 128, 40)

    /** Opens [request] in a dialog of its own: modal over a modal dialog, else modeless. */
    fun showWindow(request: DiffRequest) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater { showWindow(request) }
            return
        }
        val owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
        val isModal = (owner as? Dialog)?.isModal == true
        val dialog = JDialog(owner, request.title ?: "Diff", if (isModal) Dialog.ModalityType.DOCUMENT_MODAL else Dialog.ModalityType.MODELESS)
        dialog.defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
        dialog.contentPane = DiffPanel(request)
        dialog.rootPane.registerKeyboardAction({ dialog.dispose() }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW)
        dialog.size = Dimension(1000, 650)
        dialog.setLocationRelativeTo(owner)
        dialog.isVisible = true
    }

    /** The embeddable form (DiffManager.createRequestPanel). */
    class RequestPanel : DiffRequestPanel {
        override val component: JComponent = JPanel(BorderLayout())

        override fun setRequest(request: DiffRequest?, identity: Any?) {
            // The identity argument is ignored, so every call builds a fresh DiffPanel, and its
            // scroll position and Previous/Next position start over. The platform's request panel
            // uses a matching identity to keep the viewer's state.
            component.removeAll()
            if (request != null) component.add(DiffPanel(request), BorderLayout.CENTER)
            component.revalidate()
            component.repaint()
        }
    }

    enum class Kind { EQUAL, REMOVED, ADDED, CHANGED }

    /** One row of the side-by-side view; a null line number is a filler row on that side. */
    data class Row(val kind: Kind, val leftLine: Int?, val leftText: String, val rightLine: Int?, val rightText: String)

    /** The panel: a heading with the change count and navigation, then the two panes. */
    class DiffPanel(request: DiffRequest) : JPanel(BorderLayout()) {
        init {
            val simple = request as? SimpleDiffRequest
            // A side whose content is not a StandInDiffContent is shown as empty text. The
            // platform's viewer would show the text of a document or file content.
            val leftContent = simple?.contents?.getOrNull(0) as? StandInDiffContent
            val rightContent = simple?.contents?.getOrNull(1) as? StandInDiffContent
            val rows = alignedRows(splitLines(leftContent?.text() ?: ""), splitLines(rightContent?.text() ?: ""))
            val changeStarts = rows.indices.filter { i -> rows[i].kind != Kind.EQUAL && (i == 0 || rows[i - 1].kind == Kind.EQUAL) }

            val left = Side(rows, true)
            val right = Side(rows, false)
            right.scroll.verticalScrollBar.model = left.scroll.verticalScrollBar.model

            val panes = JPanel(GridLayout(1, 2, 4, 0))
            panes.add(left.panel(simple?.contentTitles?.getOrNull(0) ?: leftContent?.fileName))
            panes.add(right.panel(simple?.contentTitles?.getOrNull(1) ?: rightContent?.fileName))

            val added = rows.count { it.kind == Kind.ADDED || (it.kind == Kind.CHANGED && it.rightLine != null) }
            val removed = rows.count { it.kind == Kind.REMOVED || (it.kind == Kind.CHANGED && it.leftLine != null) }
            val summary = JLabel(
                if (changeStarts.isEmpty()) "Contents are identical"
                else "${changeStarts.size} difference${if (changeStarts.size == 1) "" else "s"}: +$added −$removed lines"
            )
            var current = -1
            fun jump(step: Int) {
                if (changeStarts.isEmpty()) return
                current = ((current + step) % changeStarts.size + changeStarts.size) % changeStarts.size
                left.showRow(changeStarts[current])
            }
            val previous = JButton("↑ Previous").apply { addActionListener { jump(-1) }; isEnabled = changeStarts.isNotEmpty() }
            val next = JButton("↓ Next").apply { addActionListener { jump(1) }; isEnabled = changeStarts.isNotEmpty() }

            val heading = JPanel(BorderLayout())
            heading.border = BorderFactory.createEmptyBorder(4, 6, 4, 6)
            val title = JLabel(request.title ?: "")
            title.font = title.font.deriveFont(Font.BOLD)
            heading.add(title, BorderLayout.WEST)
            heading.add(JPanel(FlowLayout(FlowLayout.RIGHT, 6, 0)).apply { add(summary); add(previous); add(next) }, BorderLayout.EAST)
            if (simple == null) summary.text = "This request has no two sides to compare"

            add(heading, BorderLayout.NORTH)
            add(panes, BorderLayout.CENTER)
            getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0), "nextDiff")
            getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F7, KeyEvent.SHIFT_DOWN_MASK), "previousDiff")
            actionMap.put("nextDiff", object : AbstractAction() { override fun actionPerformed(e: java.awt.event.ActionEvent?) = jump(1) })
            actionMap.put("previousDiff", object : AbstractAction() { override fun actionPerformed(e: java.awt.event.ActionEvent?) = jump(-1) })
            if (changeStarts.isNotEmpty()) SwingUtilities.invokeLater { jump(1) }
        }
    }

    private class Side(rows: List<Row>, isLeft: Boolean) {
        private val marks: List<Color?> = rows.map { row ->
            val line = if (isLeft) row.leftLine else row.rightLine
            when {
                row.kind == Kind.EQUAL -> null
                line == null -> fillerColor
                // A changed row is marked as a whole line. The platform's viewer also highlights
                // the changed words or characters inside such lines.
                row.kind == Kind.CHANGED -> changedColor
                isLeft -> removedColor
                else -> addedColor
            }
        }
        private val text = MarkedTextArea(rows.joinToString("\n") { if (isLeft) it.leftText else it.rightText }, marks)
        private val gutter = MarkedTextArea(rows.let { r ->
            val numbers = r.map { (if (isLeft) it.leftLine else it.rightLine)?.toString() ?: "" }
            val width = numbers.maxOfOrNull { it.length } ?: 1
            numbers.joinToString("\n") { it.padStart(width) + " " }
        }, marks)
        val scroll = JScrollPane(text).apply {
            setRowHeaderView(gutter)
            horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS
            verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS
        }

        init {
            gutter.foreground = Color.GRAY
        }

        fun panel(title: String?): JComponent = JPanel(BorderLayout()).apply {
            add(JLabel(title ?: "").apply { border = BorderFactory.createEmptyBorder(2, 4, 2, 4) }, BorderLayout.NORTH)
            add(scroll, BorderLayout.CENTER)
        }

        fun showRow(row: Int) {
            val y = text.insets.top + row * text.lineHeight()
            val visible = text.visibleRect
            text.scrollRectToVisible(Rectangle(0, maxOf(0, y - visible.height / 3), 1, visible.height))
        }
    }

    /** A read-only monospaced text area that paints a background colour behind each marked row. */
    private class MarkedTextArea(text: String, private val marks: List<Color?>) : JTextArea(text) {
        init {
            // Both panes are always read-only in this stub. The platform's diff viewer lets a side
            // backed by a writable document be edited in place.
            isEditable = false
            lineWrap = false
            isOpaque = false
            font = Font(Font.MONOSPACED, Font.PLAIN, 13)
            caretPosition = 0
        }

        fun lineHeight(): Int = rowHeight

        override fun paintComponent(g: Graphics) {
            g.color = background
            g.fillRect(0, 0, width, height)
            val h = rowHeight
            val top = insets.top
            val clip = g.clipBounds ?: Rectangle(0, 0, width, height)
            val first = maxOf(0, (clip.y - top) / h)
            val last = minOf(marks.size - 1, (clip.y + clip.height - top) / h)
            for (i in first..last) {
                val color = marks[i] ?: continue
                g.color = color
                g.fillRect(0, top + i * h, width, h)
            }
            super.paintComponent(g)
        }
    }

    fun splitLines(text: String): List<String> {
        if (text.isEmpty()) return emptyList()
        val lines = text.split('\n').map { it.removeSuffix("\r") }
        return if (lines.size > 1 && lines.last().isEmpty()) lines.dropLast(1) else lines
    }

    /** Lines up [a] and [b] into rows: equal lines side by side, each change block padded with filler rows. */
    fun alignedRows(a: List<String>, b: List<String>): List<Row> {
        val rows = ArrayList<Row>()
        var i = 0
        var j = 0
        fun flush(aEnd: Int, bEnd: Int) {
            val removedCount = aEnd - i
            val addedCount = bEnd - j
            val kind = when {
                removedCount > 0 && addedCount > 0 -> Kind.CHANGED
                removedCount > 0 -> Kind.REMOVED
                else -> Kind.ADDED
            }
            for (r in 0 until maxOf(removedCount, addedCount)) {
                val hasLeft = r < removedCount
                val hasRight = r < addedCount
                rows += Row(
                    kind,
                    if (hasLeft) i + r + 1 else null, if (hasLeft) a[i + r] else "",
                    if (hasRight) j + r + 1 else null, if (hasRight) b[j + r] else "",
                )
            }
            i = aEnd
            j = bEnd
        }
        for ((ai, bj) in matchingLines(a, b)) {
            if (ai > i || bj > j) flush(ai, bj)
            rows += Row(Kind.EQUAL, i + 1, a[i], j + 1, b[j])
            i++
            j++
        }
        if (i < a.size || j < b.size) flush(a.size, b.size)
        return rows
    }

    /**
     * The pairs (index in a, index in b) of a longest common subsequence of lines: common head and
     * tail first, then Myers' O(ND) search on the middle. A middle that differs in more than
     * [MAX_EDITS] lines is taken as one changed block.
     */
    fun matchingLines(a: List<String>, b: List<String>): List<Pair<Int, Int>> {
        var head = 0
        while (head < a.size && head < b.size && a[head] == b[head]) head++
        var tail = 0
        while (tail < a.size - head && tail < b.size - head && a[a.size - 1 - tail] == b[b.size - 1 - tail]) tail++
        val result = ArrayList<Pair<Int, Int>>()
        for (k in 0 until head) result += k to k
        result += myers(a.subList(head, a.size - tail), b.subList(head, b.size - tail)).map { (x, y) -> (x + head) to (y + head) }
        for (k in tail downTo 1) result += (a.size - k) to (b.size - k)
        return result
    }

    private const val MAX_EDITS = 4000

    private fun myers(a: List<String>, b: List<String>): List<Pair<Int, Int>> {
        val n = a.size
        val m = b.size
        if (n == 0 || m == 0) return emptyList()
        val max = minOf(n + m, MAX_EDITS)
        val offset = max + 1
        val v = IntArray(2 * max + 3)
        val trace = ArrayList<IntArray>()
        var found = false
        var d = 0
        while (d <= max && !found) {
            // The values of step d-1, for the diagonals step d (and backtracking) reads.
            trace += v.copyOfRange(offset - d - 1, offset + d + 2)
            var k = -d
            while (k <= d) {
                var x = if (k == -d || (k != d && v[offset + k - 1] < v[offset + k + 1])) v[offset + k + 1] else v[offset + k - 1] + 1
                var y = x - k
                while (x < n && y < m && a[x] == b[y]) {
                    x++
                    y++
                }
                v[offset + k] = x
                if (x >= n && y >= m) {
                    found = true
                    break
                }
                k += 2
            }
            d++
        }
        if (!found) return emptyList()
        val pairs = ArrayList<Pair<Int, Int>>()
        var x = n
        var y = m
        for (step in trace.indices.reversed()) {
            val saved = trace[step]
            fun at(k: Int) = saved[k + step + 1]
            val k = x - y
            val prevK = if (k == -step || (k != step && at(k - 1) < at(k + 1))) k + 1 else k - 1
            val prevX = at(prevK)
            val prevY = prevX - prevK
            while (x > prevX && y > prevY) {
                x--
                y--
                pairs += x to y
            }
            if (step > 0) {
                x = prevX
                y = prevY
            }
        }
        return pairs.reversed()
    }
}
