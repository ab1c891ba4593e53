/*
 * Builds a read-only settings page that summarizes the metrics held by the metric service. It
 * shows six count cards, a per-day line chart for the most frequent chartable metric, and a table
 * of metrics grouped by id. createComponent builds the cards and the table, fills them through
 * refreshStats, and then lays them out. refreshStats re-reads every metric on each call, replaces
 * the table model and repaints the chart, so both reset and the clear button reuse it. The chart
 * reads the metrics again on each paint, and since nothing on the page is editable, isModified is
 * always false and apply does nothing.
 */
package com.github.sollerex.cod3.settings

import com.github.sollerex.cod3.MyBundle
import com.github.sollerex.cod3.services.metrics.Metric
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.fileChooser.FileChooserFactory
import com.intellij.openapi.fileChooser.FileSaverDescriptor
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.NlsContexts
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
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
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.SwingConstants
import javax.swing.border.LineBorder
import javax.swing.table.AbstractTableModel
import javax.swing.table.TableModel

@Suppress("DialogTitleCapitalization")
class MetricsConfigurable : BaseCod3Configurable(
    "cod3.settings.metrics",
    MyBundle.message("settings.metrics.displayName")
), SearchableConfigurable {

    /**
     * Nullable and set in createComponent, so refreshStats reaches it only through a safe call and
     * skips it if the component was never built.
     */
    private var metricsTable: JBTable? = null

    /**
     * These lateinit labels are assigned only in createComponent, so refreshStats, and therefore
     * reset, must run after createComponent or the first label access throws.
     */
    private lateinit var messagesLabel: JBLabel
    private lateinit var acpPromptsLabel: JBLabel
    private lateinit var acpToolCallsLabel: JBLabel
    private lateinit var acpSessionsLabel: JBLabel
    private lateinit var acpAuthLabel: JBLabel
    private lateinit var errorsLabel: JBLabel
    /**
     * Set by buildChartPanel so that refreshStats can repaint the chart after the data changes.
     */
    private var chartPanel: JComponent? = null

    override fun createComponent(): JComponent {
        // Recorded each time the page component is created; nothing is recorded when
        // metricService() yields null.
        metricService()?.collect(Metric.MetricID.SETTINGS_METRICS_VIEWED, mapOf(Metric.MetricParams.SECTION.key to "metrics"))

        // stat cards
        val messagesCard = statCard(MyBundle.message("settings.metrics.card.messages"))
        // statCard returns the card panel for layout and its value label, which is kept so
        // refreshStats can update the number.
        messagesLabel = messagesCard.second
        val acpPromptsCard = statCard(MyBundle.message("settings.metrics.card.acpPrompts"))
        acpPromptsLabel = acpPromptsCard.second
        val acpToolCallsCard = statCard(MyBundle.message("settings.metrics.card.acpToolCalls"))
        acpToolCallsLabel = acpToolCallsCard.second
        val acpSessionsCard = statCard(MyBundle.message("settings.metrics.card.acpSessions"))
        acpSessionsLabel = acpSessionsCard.second
        val acpAuthCard = statCard(MyBundle.message("settings.metrics.card.acpAuth"))
        acpAuthLabel = acpAuthCard.second
        val errorsCard = statCard(MyBundle.message("settings.metrics.card.errors"))
        errorsLabel = errorsCard.second

        // table of metrics grouped by id
        val table = JBTable(createTableModel()).apply {
            // make header bold
            tableHeader.font = tableHeader.font.deriveFont(Font.BOLD)

            emptyText.text = MyBundle.message("settings.metrics.table.empty")
            autoResizeMode = JTable.AUTO_RESIZE_ALL_COLUMNS
            preferredScrollableViewportSize = Dimension(720, 220)
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    // Only double clicks open the details dialog; single clicks keep normal row
                    // selection.
                    if (e.clickCount == 2) {
                        val row = rowAtPoint(e.point)
                        if (row >= 0) {
                            // Columns 0 and 1 hold the id name and the count from
                            // createTableModel, and orEmpty turns a null cell into an empty
                            // string.
                            val metricId = getValueAt(row, 0)?.toString().orEmpty()
                            val count = getValueAt(row, 1)?.toString().orEmpty()
                            Messages.showInfoMessage(
                                MyBundle.message("settings.metrics.dialog.metricDetails.body", metricId, count),
                                MyBundle.message("settings.metrics.dialog.metricDetails.title")
                            )
                        }
                    }
                }
            })
        }
        // Kept in a field so refreshStats can later swap in a new model.
        metricsTable = table

        // Must follow the assignment of all six labels above, because it writes to each of them.
        refreshStats()

        return panel {
            group(MyBundle.message("settings.metrics.group.usageOverview")) {
                row {
                    val cardsPanel = JPanel(FlowLayout(FlowLayout.LEFT, JBUI.scale(10), 0)).apply {
                        add(messagesCard.first)
                        add(acpPromptsCard.first)
                        add(acpToolCallsCard.first)
                        add(acpSessionsCard.first)
                        add(acpAuthCard.first)
                        add(errorsCard.first)
                    }
                    cell(cardsPanel)
                }
            }
            group(MyBundle.message("settings.metrics.group.usageOverTime")) {
                row {
                    // buildChartPanel also stores the panel in chartPanel, which is what lets
                    // refreshStats repaint it.
                    cell(buildChartPanel()).align(AlignX.FILL)
                }
            }
            group(MyBundle.message("settings.metrics.group.eventLog")) {
                row {
                    val scroll = JBScrollPane(metricsTable).apply {
                        border = JBUI.Borders.empty(8)
                        preferredSize = Dimension(760, 240)
                    }
                    cell(scroll).resizableColumn().comment(MyBundle.message("settings.metrics.comment.doubleClick"))
                }
                row {
                    button(MyBundle.message("settings.metrics.button.clearMetrics")) {
                        // Refreshing straight after clearing makes the cards, table and chart show
                        // the emptied data.
                        metricService()?.clearData()
                        refreshStats()
                    }.applyToComponent {
                        icon = AllIcons.Actions.GC
                    }
                    button(MyBundle.message("settings.metrics.button.exportMetrics")) {
                        exportMetrics()
                    }
                    button(MyBundle.message("settings.metrics.button.viewErrors")) {
                        // Uses the same isErrorMetric filter as the errors card, so the number of
                        // listed entries matches that card's count.
                        val errors = metricService()?.getMetrics().orEmpty().filter { isErrorMetric(it.id) }
                        // An empty list joins to an empty string, so ifBlank swaps in the "none"
                        // message.
                        val msg = errors.joinToString("\n") { "${it.timestamp} – ${it.params}" }.ifBlank { MyBundle.message("settings.metrics.errors.none") }
                        Messages.showInfoMessage(msg, MyBundle.message("settings.metrics.dialog.errorMetrics.title"))
                    }.applyToComponent { icon = AllIcons.General.Error }
                }
            }
        }
    }

    /**
     * Each card counts matching ids over one fresh snapshot; the sessions card adds three ids and
     * the auth card four, so 2 SESSION_CREATED plus 1 SESSION_REUSED shows 3.
     */
    private fun refreshStats() {
        val metrics = metricService()?.getMetrics().orEmpty()
        messagesLabel.text = metrics.count { it.id == Metric.MetricID.CHAT_MESSAGE_SENT }.toString()
        acpPromptsLabel.text = metrics.count { it.id == Metric.MetricID.ACP_PROMPT_SENT }.toString()
        acpToolCallsLabel.text = metrics.count { it.id == Metric.MetricID.ACP_TOOL_CALL }.toString()
        acpSessionsLabel.text = metrics.count {
            it.id == Metric.MetricID.ACP_SESSION_CREATED ||
                it.id == Metric.MetricID.ACP_SESSION_REUSED ||
                it.id == Metric.MetricID.ACP_SESSION_INVALIDATED
        }.toString()
        acpAuthLabel.text = metrics.count {
            it.id == Metric.MetricID.ACP_AUTH_REQUIRED ||
                it.id == Metric.MetricID.ACP_AUTH_STARTED ||
                it.id == Metric.MetricID.ACP_AUTH_SUCCEEDED ||
                it.id == Metric.MetricID.ACP_AUTH_FAILED
        }.toString()
        errorsLabel.text = metrics.count { isErrorMetric(it.id) }.toString()

        // update the table
        metricsTable?.model = createTableModel()
        chartPanel?.repaint()
    }

    /**
     * Groups the metrics by id and sorts the groups by size, largest first, then by id name; for
     * example C with 7 and A and B with 5 each come out as C, A, B.
     */
    private fun createTableModel(): TableModel {
        val metrics = metricService()?.getMetrics().orEmpty()
        val grouped = metrics.groupBy { it.id }
        val rows = grouped.toList().sortedWith(compareByDescending<Pair<Metric.MetricID, List<Metric>>> { it.second.size }.thenBy { it.first.name })

        return object : AbstractTableModel() {
            override fun getRowCount() = rows.size
            override fun getColumnCount() = 3
            override fun getColumnName(column: Int): String = when (column) {
                0 -> MyBundle.message("settings.metrics.table.column.metric")
                1 -> MyBundle.message("settings.metrics.table.column.count")
                2 -> MyBundle.message("settings.metrics.table.column.sampleParams")
                else -> ""
            }
            override fun getValueAt(rowIndex: Int, columnIndex: Int): Any? {
                // rows is captured once at creation, so the model does not change when metrics are
                // added later.
                val (id, list) = rows[rowIndex]
                return when (columnIndex) {
                    0 -> id.name
                    1 -> list.size
                    // The sample comes from the first metric in the group; "-" appears when that
                    // metric has no params or an empty map.
                    2 -> list.firstOrNull()?.params?.takeIf { it.isNotEmpty() }?.entries?.joinToString { "${it.key}=${it.value}" } ?: "-"
                    else -> null
                }
            }
        }
    }

    /**
     * Classifies seven ids as errors; the errors card and the View Errors button both rely on this
     * one list.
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
     * Builds a bordered card with the title at the top and a large value label in the center,
     * which starts at "0" until refreshStats fills it.
     */
    private fun statCard(title: String): Pair<JPanel, JBLabel> {
        val valueLabel = JBLabel("0").apply {
            font = font.deriveFont(Font.BOLD, 24f)
            horizontalAlignment = SwingConstants.CENTER
            // namedColor falls back to the given color when the current theme lacks the key.
            foreground = JBColor.namedColor(
                "Label.foreground",
                JBColor.BLACK
            )
        }
        val titleLabel = JBLabel(title).apply {
            font = font.deriveFont(Font.BOLD, 12f)
            horizontalAlignment = SwingConstants.CENTER
            foreground = JBColor.namedColor(
                "Label.infoForeground",
                JBColor.GRAY
            )
        }
        val panel = JPanel(BorderLayout()).apply {
            preferredSize = Dimension(130, 88)
            minimumSize = Dimension(120, 80)
            border = BorderFactory.createCompoundBorder(
                JBUI.Borders.empty(4),
                LineBorder(
                    JBColor.namedColor("Borders.Color", JBColor(0xD0D7DE, 0x3C3F41)),
                    1,
                    true
                )
            )
            isOpaque = true
            background = JBColor.namedColor(
                "Panel.background",
                JBColor(0xF6F8FA, 0x2B2D30)
            )
            add(titleLabel, BorderLayout.NORTH)
            add(valueLabel, BorderLayout.CENTER)
        }
        return panel to valueLabel
    }

    private fun exportMetrics() {
        // The text is built when the button is clicked, before invokeLater, so the export holds
        // the metrics as they were at the click.
        val content = metricService()?.getMetrics().orEmpty().joinToString("\n") { it.timestamp + " | " + it.id + " | " + it.params }
            .ifBlank { MyBundle.message("settings.metrics.export.empty") }
        // The save dialog is deferred to a later event-dispatch turn rather than opened inside the
        // button handler.
        ApplicationManager.getApplication().invokeLater {
            val descriptor = FileSaverDescriptor(
                MyBundle.message("settings.metrics.export.dialog.title"),
                MyBundle.message("settings.metrics.export.dialog.description"),
                "txt"
            )
            val dialog = FileChooserFactory.getInstance().createSaveFileDialog(descriptor, null)
            // save returns null when the user cancels, and then nothing is written.
            val result = dialog.save(MyBundle.message("settings.metrics.export.defaultFileName"))
            result?.let { fw ->
                // the chosen file may not exist yet, and writing needs a write action
                WriteAction.run<IOException> {
                    // If no virtual file can be obtained, the safe call skips the write without
                    // any error.
                    fw.getVirtualFile(true)?.setBinaryContent(content.toByteArray(Charsets.UTF_8))
                }
            }
        }
    }

    /**
     * The page only displays data, so there are never unsaved changes and apply has nothing to do.
     */
    override fun isModified(): Boolean = false
    override fun apply() {}
    /**
     * Resetting re-reads the metrics, so reopening or resetting the page shows current numbers.
     */
    override fun reset() { refreshStats() }

    /**
     * Matches the id passed to the base constructor.
     */
    override fun getId(): String = "cod3.settings.metrics"

    /**
     * Lists the ids eligible for the chart; a new set is built on each call, including each call
     * made inside filterKeys during painting.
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
        Metric.MetricID.ERROR
    )

    /**
     * Turns an id into a title-cased label; for example ACP_TOOL_CALL becomes "acp_tool_call",
     * then "Acp Tool Call".
     */
    private fun metricDisplayName(id: Metric.MetricID): String =
        id.name.lowercase()
            .split('_')
            .joinToString(" ") { token -> token.replaceFirstChar { ch -> if (ch.isLowerCase()) ch.titlecase() else ch.toString() } }

    private fun buildChartPanel(): JComponent {
        val panel = object : JPanel() {
            // Formats the month and day labels under each point.
            private val formatter = DateTimeFormatter.ofPattern("MM/dd")

            init {
                preferredSize = Dimension(760, 220)
                minimumSize = Dimension(400, 180)
                border = JBUI.Borders.empty(16, 12, 0, 12)
                // Left non-opaque so the parent's background shows through the drawn chart.
                isOpaque = false
            }

            override fun paintComponent(g: Graphics) {
                super.paintComponent(g)
                val g2 = g as Graphics2D
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

                val metrics = metricService()?.getMetrics().orEmpty()
                // Only chartable ids compete for the chart, so an id outside chartableMetricIds
                // can never be drawn even when it is the most frequent.
                val groupedSupported = metrics.groupBy { it.id }.filterKeys { it in chartableMetricIds() }
                // On a tie, maxByOrNull keeps the first group in groupBy order, which is the id
                // whose first metric appears earliest.
                val topMetric = groupedSupported.maxByOrNull { it.value.size }
                if (topMetric == null) {
                    g2.color = JBColor.namedColor("Label.foreground", JBColor.GRAY)
                    g2.drawString(MyBundle.message("settings.metrics.chart.noData"), JBUI.scale(8), height / 2)
                    return
                }

                // Timestamps are parsed as ISO instants and converted to local dates in the system
                // zone; those that fail to parse are dropped.
                val dates = topMetric.value.mapNotNull { metric ->
                    runCatching { Instant.parse(metric.timestamp) }.getOrNull()?.atZone(ZoneId.systemDefault())?.toLocalDate()
                }
                // Gives one point per date that has data, sorted by date and limited to the last
                // 14 such dates; days with no data are skipped, not drawn as zero.
                val counts = dates.groupingBy { it }.eachCount().toList()
                    .sortedBy { it.first }
                    .takeLast(14)
                // This happens when the top metric has metrics but none of their timestamps parse.
                if (counts.isEmpty()) {
                    g2.color = JBColor.namedColor("Label.foreground", JBColor.GRAY)
                    g2.drawString(MyBundle.message("settings.metrics.chart.noData"), JBUI.scale(8), height / 2)
                    return
                }

                val paddingX = JBUI.scale(16)
                val paddingTop = JBUI.scale(28)
                val paddingBottom = JBUI.scale(20)
                val xAxisY = height - paddingBottom
                // The plot height never drops below 24 scaled pixels, even when the panel is very
                // short.
                val chartHeight = (height - paddingTop - paddingBottom).coerceAtLeast(JBUI.scale(24))
                val chartWidth = width - paddingX * 2
                // coerceAtLeast keeps the divisor at 1 or more when y is scaled below.
                val maxValue = counts.maxOf { it.second }.coerceAtLeast(1)
                // With width 760 and padding 16, chartWidth is 728, and 5 dates give a step of
                // 182, placing points at x 16, 198, 380, 562 and 744; integer division can leave a
                // small gap at the right.
                val step = if (counts.size <= 1) chartWidth else chartWidth / (counts.size - 1).coerceAtLeast(1)

                g2.color = JBColor.namedColor("Label.foreground", JBColor.GRAY)
                g2.drawString(metricDisplayName(topMetric.key), paddingX, JBUI.scale(16))

                g2.color = JBColor.namedColor("Label.foreground", JBColor.GRAY)
                g2.drawLine(paddingX, xAxisY, paddingX + chartWidth, xAxisY)
                g2.drawLine(paddingX, paddingTop, paddingX, xAxisY)

                val points = counts.mapIndexed { index, (_, count) ->
                    val x = paddingX + index * step
                    val yRatio = count.toDouble() / maxValue
                    // With height 220, xAxisY is 200 and chartHeight is 172, so a count of 3
                    // against a max of 6 gives a ratio of 0.5 and y = 200 - 86 = 114.
                    val y = (xAxisY - (yRatio * chartHeight)).toInt()
                    x to y
                }

                g2.color = JBColor(0x5B8FF9, 0x5B8FF9)
                // Joins each point to the next one; a single point gets no line, only its dot.
                for (i in 0 until points.size - 1) {
                    val (x1, y1) = points[i]
                    val (x2, y2) = points[i + 1]
                    g2.drawLine(x1, y1, x2, y2)
                }

                // The color is switched to gray for the labels and back to blue afterward, so the
                // next dot and every connecting line stay blue.
                points.forEachIndexed { idx, (x, y) ->
                    g2.fillOval(x - JBUI.scale(4), y - JBUI.scale(4), JBUI.scale(8), JBUI.scale(8))
                    val label = formatter.format(counts[idx].first)
                    g2.color = JBColor.namedColor("Label.foreground", JBColor.GRAY)
                    g2.drawString(label, x - JBUI.scale(10), xAxisY + JBUI.scale(14))
                    g2.drawString(counts[idx].second.toString(), x - JBUI.scale(6), y - JBUI.scale(8))
                    g2.color = JBColor(0x5B8FF9, 0x5B8FF9)
                }
            }
        }
        // Stored before returning so refreshStats can repaint this exact panel.
        chartPanel = panel
        return panel
    }

    /**
     * Returns the same bundle text that was given to the base constructor.
     */
    override fun getDisplayName(): @NlsContexts.ConfigurableName String {
        return MyBundle.message("settings.metrics.displayName")
    }
}
