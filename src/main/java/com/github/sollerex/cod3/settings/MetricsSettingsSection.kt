/*
 * Builds a settings group that shows the metrics held by MetricService as five count cards, a
 * daily line chart, a table grouped by metric id, and buttons to clear, export and list errors.
 * Call build first. It records a view metric, creates the card labels and the table, calls
 * refresh, and then lays out the rows. After that, refresh re-reads the metrics on each call,
 * rewrites the card labels, swaps in a new table model and repaints the chart. Before build,
 * refresh leaves the labels alone and skips the null table and chart. The chart does not use data
 * pushed from refresh; it fetches the metrics again each time it paints.
 */
package com.github.sollerex.cod3.settings

import com.github.sollerex.cod3.MyBundle
import com.github.sollerex.cod3.services.metrics.Metric
import com.github.sollerex.cod3.services.metrics.MetricService
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.fileChooser.FileChooserFactory
import com.intellij.openapi.fileChooser.FileSaverDescriptor
import com.intellij.openapi.ui.Messages
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.table.JBTable
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.SwingConstants
import javax.swing.table.AbstractTableModel
import javax.swing.table.TableModel

/**
 * viewSection is sent only as the SECTION parameter of the viewed metric, so each place that shows
 * this section can be told apart.
 */
class MetricsSettingsSection(private val viewSection: String) {

    /**
     * metricsTable and chartPanel are nullable and the labels are lateinit, so refresh can run
     * before build without touching widgets that do not exist yet.
     */
    private var metricsTable: JBTable? = null
    private lateinit var messagesLabel: JBLabel
    private lateinit var acpPromptsLabel: JBLabel
    private lateinit var acpToolCallsLabel: JBLabel
    private lateinit var acpSessionsLabel: JBLabel
    private lateinit var errorsLabel: JBLabel
    private var chartPanel: JComponent? = null

    fun build(panel: Panel) {
        // Each call to build records one view, tagged with viewSection. When no service is
        // available, nothing is recorded.
        metricService()?.collect(Metric.MetricID.SETTINGS_METRICS_VIEWED, mapOf(Metric.MetricParams.SECTION.key to viewSection))

        // statCard returns the card panel to place in the layout and the value label that refresh
        // writes into. Only the label is kept as a field; the panel is used once, below.
        val messagesCard = statCard(MyBundle.message("settings.metrics.card.messages"))
        messagesLabel = messagesCard.second
        val acpPromptsCard = statCard(MyBundle.message("settings.metrics.card.acpPrompts"))
        acpPromptsLabel = acpPromptsCard.second
        val acpToolCallsCard = statCard(MyBundle.message("settings.metrics.card.acpToolCalls"))
        acpToolCallsLabel = acpToolCallsCard.second
        val acpSessionsCard = statCard(MyBundle.message("settings.metrics.card.acpSessions"))
        acpSessionsLabel = acpSessionsCard.second
        val errorsCard = statCard(MyBundle.message("settings.metrics.card.errors"))
        errorsLabel = errorsCard.second

        // The table starts with a model read now. Later refreshes replace the whole model rather
        // than editing this one.
        metricsTable = JBTable(createTableModel()).apply {
            tableHeader.font = tableHeader.font.deriveFont(Font.BOLD)
            emptyText.text = MyBundle.message("settings.metrics.table.empty")
            autoResizeMode = JTable.AUTO_RESIZE_ALL_COLUMNS
            preferredScrollableViewportSize = Dimension(720, 220)
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    if (e.clickCount == 2) {
                        // rowAtPoint gives -1 for a click below the last row, so such
                        // double-clicks open no dialog.
                        val row = rowAtPoint(e.point)
                        if (row >= 0) {
                            val metricId = getValueAt(row, 0)?.toString().orEmpty()
                            val count = getValueAt(row, 1)?.toString().orEmpty()
                            Messages.showInfoMessage(
                                MyBundle.message("settings.metrics.dialog.metricDetails.body", metricId, count),
                                MyBundle.message("settings.metrics.dialog.metricDetails.title"),
                            )
                        }
                    }
                }
            })
        }
        // Runs before the rows are laid out, so the cards and table show real values on first
        // display instead of the initial "0".
        refresh()

        panel.group(MyBundle.message("settings.metrics.displayName")) {
            row {
                cell(
                    JPanel(FlowLayout(FlowLayout.LEFT, JBUI.scale(10), 0)).apply {
                        add(messagesCard.first)
                        add(acpPromptsCard.first)
                        add(acpToolCallsCard.first)
                        add(acpSessionsCard.first)
                        add(errorsCard.first)
                    },
                )
            }
            row {
                cell(buildChartPanel())
                    .align(AlignX.FILL)
            }
            row {
                cell(
                    JBScrollPane(metricsTable).apply {
                        border = JBUI.Borders.empty(8)
                        preferredSize = Dimension(760, 240)
                    },
                )
                    .resizableColumn()
                    .comment(MyBundle.message("settings.metrics.comment.doubleClick"))
            }
            row {
                button(MyBundle.message("settings.metrics.button.clearMetrics")) {
                    // Refreshing right after clearing updates the cards, the table and the chart
                    // together. With no service, clearing does nothing and the refresh reads an
                    // empty list.
                    metricService()?.clearData()
                    refresh()
                }.applyToComponent {
                    icon = AllIcons.Actions.GC
                }

                button(MyBundle.message("settings.metrics.button.exportMetrics")) {
                    exportMetrics()
                }

                button(MyBundle.message("settings.metrics.button.viewErrors")) {
                    // Uses the same isErrorMetric check as the errors card, so the dialog lists
                    // exactly the entries that card counts.
                    val errors = metricService()?.getMetrics().orEmpty().filter { isErrorMetric(it.id) }
                    val text = errors.joinToString("\n") { "${it.timestamp} – ${it.params}" }
                        .ifBlank { MyBundle.message("settings.metrics.errors.none") }
                    Messages.showInfoMessage(
                        text,
                        MyBundle.message("settings.metrics.dialog.errorMetrics.title"),
                    )
                }.applyToComponent {
                    icon = AllIcons.General.Error
                }
            }
        }
    }

    /**
     * Reads one snapshot of the metrics and derives every card from it, so the cards agree with
     * one another.
     */
    fun refresh() {
        val metrics = metricService()?.getMetrics().orEmpty()
        if (::messagesLabel.isInitialized) {
            messagesLabel.text = metrics.count { it.id == Metric.MetricID.CHAT_MESSAGE_SENT }.toString()
            acpPromptsLabel.text = metrics.count { it.id == Metric.MetricID.ACP_PROMPT_SENT }.toString()
            acpToolCallsLabel.text = metrics.count { it.id == Metric.MetricID.ACP_TOOL_CALL }.toString()
            // The sessions card adds three ids together; for example, 2 created, 1 reused and 0
            // invalidated show as 3.
            acpSessionsLabel.text = metrics.count {
                it.id == Metric.MetricID.ACP_SESSION_CREATED ||
                    it.id == Metric.MetricID.ACP_SESSION_REUSED ||
                    it.id == Metric.MetricID.ACP_SESSION_INVALIDATED
            }.toString()
            errorsLabel.text = metrics.count { isErrorMetric(it.id) }.toString()
        }
        // createTableModel captures its own snapshot. The table shows nothing newer until the next
        // refresh installs a fresh model.
        metricsTable?.model = createTableModel()
        chartPanel?.repaint()
    }

    /**
     * Groups metrics by id and sorts the groups by count, largest first, then by enum name. For
     * example, ERROR×3, ACP_TOOL_CALL×3 and CHAT_MESSAGE_SENT×5 give the order CHAT_MESSAGE_SENT,
     * ACP_TOOL_CALL, ERROR.
     */
    private fun createTableModel(): TableModel {
        val metrics = metricService()?.getMetrics().orEmpty()
        val grouped = metrics.groupBy { it.id }
            .toList()
            .sortedWith(compareByDescending<Pair<Metric.MetricID, List<Metric>>> { it.second.size }
                .thenBy { it.first.name })

        return object : AbstractTableModel() {
            override fun getRowCount(): Int = grouped.size

            override fun getColumnCount(): Int = 3

            override fun getColumnName(column: Int): String = when (column) {
                0 -> MyBundle.message("settings.metrics.table.column.metric")
                1 -> MyBundle.message("settings.metrics.table.column.count")
                2 -> MyBundle.message("settings.metrics.table.column.sampleParams")
                else -> ""
            }

            // Column 2 shows only the params of the first metric in the group, in getMetrics
            // order. For params {a=1, b=2} it shows "a=1, b=2", and it shows "-" when they are
            // empty.
            override fun getValueAt(rowIndex: Int, columnIndex: Int): Any? {
                val (id, list) = grouped[rowIndex]
                return when (columnIndex) {
                    0 -> id.name
                    1 -> list.size
                    2 -> list.firstOrNull()?.params?.takeIf { it.isNotEmpty() }?.entries?.joinToString { "${it.key}=${it.value}" }
                        ?: "-"
                    else -> null
                }
            }
        }
    }

    /**
     * Defines which ids count as errors for both the errors card and the view-errors dialog.
     */
    private fun isErrorMetric(id: Metric.MetricID): Boolean = when (id) {
        Metric.MetricID.ERROR,
        Metric.MetricID.ACP_PROMPT_FAILED,
        Metric.MetricID.ACP_AUTH_FAILED,
        Metric.MetricID.ACP_SESSION_CONTROLS_FAILED,
        Metric.MetricID.ACP_SESSION_CONTROL_CHANGE_FAILED,
        Metric.MetricID.ACP_REGISTRY_FETCH_FAILED,
        Metric.MetricID.ACP_AGENT_INSTALL_FAILED -> true
        else -> false
    }

    /**
     * Returns a panel with the title on top and a large value label below it, starting at "0"
     * until refresh sets it.
     */
    private fun statCard(title: String): Pair<JPanel, JBLabel> {
        val valueLabel = JBLabel("0").apply {
            font = font.deriveFont(Font.BOLD, 24f)
            horizontalAlignment = SwingConstants.CENTER
            foreground = JBColor.namedColor("Label.foreground", JBColor.BLACK)
        }
        val titleLabel = JBLabel(title).apply {
            font = font.deriveFont(Font.BOLD, 12f)
            horizontalAlignment = SwingConstants.CENTER
            foreground = JBColor.namedColor("Label.infoForeground", JBColor.GRAY)
        }

        val panel = object : JPanel(BorderLayout()) {
            init {
                preferredSize = Dimension(130, 88)
                minimumSize = Dimension(120, 80)
                border = JBUI.Borders.empty(8)
                isOpaque = false
                add(titleLabel, BorderLayout.NORTH)
                add(valueLabel, BorderLayout.CENTER)
            }

            // Draws on a copy of the Graphics so the antialias hint and colours do not carry over
            // to the child labels. The outline is drawn one pixel inside the bounds so its right
            // and bottom edges are not clipped.
            override fun paintComponent(g: Graphics) {
                val g2 = g.create() as Graphics2D
                try {
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                    g2.color = JBColor.namedColor("Panel.background", JBColor(0xF6F8FA, 0x2B2D30))
                    g2.fillRoundRect(0, 0, width, height, JBUI.scale(12), JBUI.scale(12))
                    g2.color = JBColor.namedColor("Borders.Color", JBColor(0xD0D7DE, 0x3C3F41))
                    g2.drawRoundRect(0, 0, width - 1, height - 1, JBUI.scale(12), JBUI.scale(12))
                } finally {
                    g2.dispose()
                }
                // The panel is non-opaque, so the super call paints no background over the rounded
                // shape drawn above.
                super.paintComponent(g)
            }
        }

        return panel to valueLabel
    }

    /**
     * Builds the export text from the metrics at click time, one "timestamp | id | params" line
     * per entry, or the empty message when there are none. Only the save dialog is deferred with
     * invokeLater.
     */
    private fun exportMetrics() {
        val allMetrics = metricService()?.getMetrics().orEmpty()
        val content = allMetrics.joinToString("\n") { "${it.timestamp} | ${it.id} | ${it.params}" }
            .ifBlank { MyBundle.message("settings.metrics.export.empty") }

        ApplicationManager.getApplication().invokeLater {
            val descriptor = FileSaverDescriptor(
                /* title = */ MyBundle.message("settings.metrics.export.dialog.title"),
                /* description = */ MyBundle.message("settings.metrics.export.dialog.description"),
                /* ...extensions = */ "txt",
            )
            val fileWrapper = FileChooserFactory.getInstance()
                .createSaveFileDialog(descriptor, null)
                .save(MyBundle.message("settings.metrics.export.defaultFileName"))

            // Nothing is written when the dialog is cancelled and save returns null. The chosen
            // file may not exist yet, and writing needs a write action.
            fileWrapper?.let { fw ->
                WriteAction.run<IOException> { fw.getVirtualFile(true)?.setBinaryContent(content.toByteArray(Charsets.UTF_8)) }
            }
        }
    }

    /**
     * The service can be null. Every caller uses a safe call plus orEmpty, so a missing service
     * reads as an empty metric list.
     */
    private fun metricService(): MetricService? = MetricService.getInstance()

    /**
     * Creates the chart and stores it in chartPanel so refresh can repaint it. The chart reads the
     * metrics itself on every paint.
     */
    private fun buildChartPanel(): JComponent {
        val chart = object : JPanel() {
            // The pattern formats the x-axis day labels as month/day.
            private val formatter = DateTimeFormatter.ofPattern("MM/dd")
            init {
                preferredSize = Dimension(760, 180)
                minimumSize = Dimension(320, 150)
                border = JBUI.Borders.empty(16, 12, 0, 12)
                isOpaque = false
            }

            override fun paintComponent(g: Graphics) {
                super.paintComponent(g)
                val g2 = g as Graphics2D
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

                val allMetrics = metricService()?.getMetrics().orEmpty()
                val byId = allMetrics.groupBy { it.id }
                // Only ids in chartableMetricIds can be charted. The id with the most entries
                // wins; on a tie, maxByOrNull keeps the first in groupBy order, which is the order
                // in which ids first appear.
                val filtered = byId.filterKeys { chartableMetricIds().contains(it) }
                val topMetric = filtered.entries.maxByOrNull { it.value.size }

                if (topMetric == null) {
                    g2.color = JBColor.namedColor("Label.foreground", JBColor.GRAY)
                    g2.drawString(MyBundle.message("settings.metrics.chart.noData"), JBUI.scale(8), height / 2)
                    return
                }

                // Timestamps must parse as ISO instants. Entries that fail are dropped silently,
                // and the rest become dates in the system time zone.
                val dates = topMetric.value.mapNotNull { metric ->
                    runCatching { Instant.parse(metric.timestamp) }.getOrNull()
                        ?.atZone(ZoneId.systemDefault())
                        ?.toLocalDate()
                }
                // Counts entries per day, sorted by date, and keeps the 14 latest days that have
                // data. Days with no entries are skipped rather than plotted as zero.
                val grouped = dates.groupingBy { it }.eachCount()
                    .toList()
                    .sortedBy { it.first }
                    .takeLast(14)

                // Can be empty even when topMetric exists, because every timestamp of that metric
                // may have failed to parse.
                if (grouped.isEmpty()) {
                    g2.color = JBColor.namedColor("Label.foreground", JBColor.GRAY)
                    g2.drawString(MyBundle.message("settings.metrics.chart.noData"), JBUI.scale(8), height / 2)
                    return
                }

                val paddingX = JBUI.scale(16)
                val paddingTop = JBUI.scale(20)
                val paddingBottom = JBUI.scale(22)
                val xAxisY = height - paddingBottom
                val labelGap = JBUI.scale(14)
                // Enforces a minimum plot height, so a very short panel still draws a visible line
                // instead of zero or negative heights.
                val chartHeight = (height - paddingTop - paddingBottom - labelGap).coerceAtLeast(JBUI.scale(24))
                val chartWidth = width - paddingX * 2
                // Leave some headroom above the highest point
                val maxValue = (grouped.maxOf { it.second } * 1.15).toInt().coerceAtLeast(1)
                // For example, a 700-pixel width with 7 points gives a step of 116 by integer
                // division, so the last point sits at paddingX+696. A single point is placed at
                // paddingX.
                val step = if (grouped.size <= 1) chartWidth else chartWidth / (grouped.size - 1).coerceAtLeast(1)

                g2.color = JBColor.namedColor("Label.foreground", JBColor.GRAY)
                g2.drawLine(paddingX, xAxisY, paddingX + chartWidth, xAxisY)
                g2.drawLine(paddingX, paddingTop, paddingX, xAxisY)

                // For example, value 5 with maxValue 11 and chartHeight 100 gives a ratio of about
                // 0.45, so the point sits 45 pixels above the axis.
                val points = grouped.mapIndexed { index, (_, value) ->
                    val x = paddingX + index * step
                    val yRatio = value.toDouble() / maxValue
                    val y = (xAxisY - yRatio * chartHeight).toInt()
                    x to y
                }

                g2.color = JBColor(0x5B8FF9, 0x5B8FF9)
                // n points are joined by n-1 segments, so a single point draws no line, only its
                // dot.
                for (i in 0 until points.size - 1) {
                    val (x1, y1) = points[i]
                    val (x2, y2) = points[i + 1]
                    g2.drawLine(x1, y1, x2, y2)
                }
                val metrics = g2.fontMetrics
                points.forEachIndexed { idx, (x, y) ->
                    g2.fillOval(x - JBUI.scale(4), y - JBUI.scale(4), JBUI.scale(8), JBUI.scale(8))
                    val label = formatter.format(grouped[idx].first)
                    g2.color = JBColor.namedColor("Label.foreground", JBColor.GRAY)
                    val labelWidth = metrics.stringWidth(label)
                    // Keeps each date label horizontally inside the plot. If a label is wider than
                    // the chart, the upper bound is lifted to paddingX so the coerceIn range never
                    // has its minimum above its maximum.
                    val labelX = (x - labelWidth / 2).coerceIn(paddingX, (paddingX + chartWidth - labelWidth).coerceAtLeast(paddingX))
                    g2.drawString(label, labelX, xAxisY + JBUI.scale(18))

                    val countText = grouped[idx].second.toString()
                    val countWidth = metrics.stringWidth(countText)
                    val countX = (x - countWidth / 2).coerceIn(paddingX, (paddingX + chartWidth - countWidth).coerceAtLeast(paddingX))
                    // Keeps the count text from rising above paddingTop, so the count over the
                    // tallest point is not clipped at the top.
                    val countY = (y - JBUI.scale(8)).coerceAtLeast(paddingTop + metrics.ascent)
                    g2.drawString(countText, countX, countY)
                    // Restores the series colour, because the labels switched to the text colour
                    // and the next dot must be drawn in the series colour.
                    g2.color = JBColor(0x5B8FF9, 0x5B8FF9)
                }
            }
        }
        chartPanel = chart
        return chart
    }

    /**
     * A new set is built on every call, and the chart only chooses among these ids.
     */
    private fun chartableMetricIds(): Set<Metric.MetricID> = setOf(
        Metric.MetricID.ACP_PROMPT_SENT,
        Metric.MetricID.ACP_TOOL_CALL,
        Metric.MetricID.ACP_SESSION_CREATED,
        Metric.MetricID.ACP_SESSION_REUSED,
        Metric.MetricID.ACP_SESSION_INVALIDATED,
        Metric.MetricID.ACP_SESSION_CONTROL_CHANGED,
        Metric.MetricID.ACP_AUTH_REQUIRED,
        Metric.MetricID.ACP_AUTH_SUCCEEDED,
        Metric.MetricID.ACP_AUTH_FAILED,
        Metric.MetricID.ACP_REGISTRY_FETCHED,
        Metric.MetricID.ACP_AGENT_INSTALLED,
        Metric.MetricID.CHAT_MESSAGE_SENT,
        Metric.MetricID.COMPLETION_REQUESTED,
        Metric.MetricID.INDEX_SYNC,
        Metric.MetricID.INDEX_SEARCH,
        Metric.MetricID.INDEX_DELETE,
        Metric.MetricID.ERROR,
    )
}
