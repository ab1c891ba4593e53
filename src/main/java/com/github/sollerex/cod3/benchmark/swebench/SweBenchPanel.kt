/*
 * Swing panel that loads SWE-bench tasks from a chosen file, lets the user pick a model and a
 * subset of tasks, hands them to the project's SweBenchRunner, and renders the events it reports.
 * Load parses the file into loadedTasks and mirrors it into the task list model. Run All and Run
 * Selected both go through runTasks, which clears the output, locks the controls with
 * setRunning(true) and passes a callback that re-posts each runner event to the EDT for
 * handleEvent. Within handleEvent, only BatchCompleted and Cancelled unlock the controls again.
 * The model combo box is kept in step with KoogModelCatalog through a listener that exists only
 * while the panel is attached to a displayed hierarchy.
 */
package com.github.sollerex.cod3.benchmark.swebench

import com.github.sollerex.cod3.koog.KoogModelCatalog
import com.github.sollerex.cod3.settings.PluginSettingsState
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.TextBrowseFolderListener
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextArea
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Graphics
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.DefaultComboBoxModel
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.JSplitPane
import javax.swing.ListSelectionModel
import javax.swing.SwingUtilities
import javax.swing.plaf.basic.BasicSplitPaneDivider
import javax.swing.plaf.basic.BasicSplitPaneUI

/**
 * The runner is not held in a field but fetched per call from the project through getRunner, so
 * cancel and run always reach the same project-level instance.
 */
class SweBenchPanel(
    private val project: Project
) : JPanel(BorderLayout()) {

    /**
     * These vals are assigned inside the apply blocks in init, which Kotlin accepts because apply
     * runs its lambda exactly once.
     */
    private val datasetPathField: TextFieldWithBrowseButton
    private val loadButton: JButton
    private val modelSelector: ComboBox<KoogModelCatalog.Entry>
    private val runButton: JButton
    private val runSelectedButton: JButton
    private val cancelButton: JButton
    private val statusLabel: JBLabel
    private val outputArea: JBTextArea
    private val progressBar: JProgressBar
    private val taskList: JList<SweBenchTask>
    private val taskListModel: DefaultListModel<SweBenchTask>

    /**
     * Replaced only after a successful parse; setRunning also reads it to decide whether the run
     * buttons may be re-enabled.
     */
    private var loadedTasks: List<SweBenchTask> = emptyList()
    /**
     * Non-null only while registered; the same lambda instance is kept so that removeListener
     * receives the object that addListener was given.
     */
    private var modelCatalogListener: ((List<KoogModelCatalog.Entry>) -> Unit)? = null

    init {
        border = JBUI.Borders.empty(10)

        // Header
        val headerPanel = JPanel(BorderLayout()).apply {
            val titleLabel = JBLabel("\ud83d\udd2c SWE-bench Runner").apply {
                font = font.deriveFont(Font.BOLD, 16f)
            }
            add(titleLabel, BorderLayout.WEST)
        }
        add(headerPanel, BorderLayout.NORTH)

        // Dataset selector panel
        val datasetPanel = JPanel(FlowLayout(FlowLayout.LEFT)).apply {
            border = JBUI.Borders.emptyTop(10)

            add(JBLabel("Dataset file (JSONL/JSON/Parquet):"))

            datasetPathField = TextFieldWithBrowseButton().apply {
                val descriptor = FileChooserDescriptorFactory.createSingleFileDescriptor().apply {
                    title = "Select SWE-bench Dataset"
                    description = "Select a JSONL/JSON/Parquet file containing SWE-bench tasks"
                    // Extensions are lower-cased before the check, so "DATA.JSONL" passes, while a
                    // file with no extension yields null and is filtered out.
                    withFileFilter { file ->
                        file.extension?.lowercase() in setOf("jsonl", "json", "parquet", "pq")
                    }

                }
                // The chosen path is only written into the text field; nothing is parsed until
                // Load is clicked.
                addBrowseFolderListener(TextBrowseFolderListener(descriptor, project))
            }
            add(datasetPathField)

            loadButton = JButton("Load").apply {
                addActionListener { loadDataset() }
            }
            add(loadButton)
        }

        taskListModel = DefaultListModel()
        taskList = JList(taskListModel).apply {
            // Multiple-interval selection lets Run Selected take any subset; selectedValuesList
            // returns the tasks in list order.
            selectionMode = ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
            cellRenderer = TaskListCellRenderer()
        }
        val taskScrollPane = JBScrollPane(taskList).apply {
            preferredSize = Dimension(300, 200)
        }

        // Starts from a snapshot of the catalog; refreshModelSelector swaps in a new model once
        // the panel is attached.
        modelSelector = ComboBox(KoogModelCatalog.availableModels.toTypedArray()).apply {
            renderer = ModelListCellRenderer()
        }

        val controlsPanel = JPanel(FlowLayout(FlowLayout.LEFT)).apply {
            add(JBLabel("Model:"))
            add(modelSelector)

            // Both run buttons stay disabled until a dataset with at least one task has loaded.
            runButton = JButton("\u25b6 Run All").apply {
                isEnabled = false
                addActionListener { runAllTasks() }
            }
            add(runButton)

            runSelectedButton = JButton("\u25b6 Run Selected").apply {
                isEnabled = false
                addActionListener { runSelectedTasks() }
            }
            add(runSelectedButton)

            cancelButton = JButton("\u23f9 Cancel").apply {
                isEnabled = false
                addActionListener { cancelRun() }
            }
            add(cancelButton)
        }

        val statusPanel = JPanel(BorderLayout()).apply {
            border = JBUI.Borders.emptyTop(5)
            statusLabel = JBLabel("Load a dataset to begin")
            add(statusLabel, BorderLayout.WEST)

            progressBar = JProgressBar().apply {
                isIndeterminate = false
                isVisible = false
            }
            add(progressBar, BorderLayout.CENTER)
        }

        outputArea = JBTextArea().apply {
            isEditable = false
            font = Font("Monospaced", Font.PLAIN, 12)
            lineWrap = true
            wrapStyleWord = true
        }
        val outputScrollPane = JBScrollPane(outputArea).apply {
            border = JBUI.Borders.emptyTop(10)
        }

        val leftPanel = JPanel(BorderLayout()).apply {
            add(JBLabel("Tasks:"), BorderLayout.NORTH)
            add(taskScrollPane, BorderLayout.CENTER)
        }

        val rightPanel = JPanel(BorderLayout()).apply {
            add(JBLabel("Output:"), BorderLayout.NORTH)
            add(outputScrollPane, BorderLayout.CENTER)
        }

        val splitPane = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, rightPanel).apply {
            // 350 is only the starting position; resizeWeight 0.3 then gives the left pane 30% of
            // any extra width, so widening by 100px moves the divider by 30px.
            dividerLocation = 350
            resizeWeight = 0.3
            isOneTouchExpandable = false
            dividerSize = JBUI.scale(8)
            border = JBUI.Borders.empty()
            background = UIUtil.getPanelBackground()
            val dividerBackground = UIUtil.getPanelBackground()
            val dividerLine = JBColor(0xC7C7C7, 0x3B3F45)
            // Captured once here, and always true in practice because the orientation is fixed by
            // the constructor call above.
            val isHorizontal = orientation == JSplitPane.HORIZONTAL_SPLIT
            // Flat divider: panel-coloured background with a thin centre line
            setUI(object : BasicSplitPaneUI() {
                override fun createDefaultDivider(): BasicSplitPaneDivider {
                    return object : BasicSplitPaneDivider(this) {
                        override fun paint(g: Graphics) {
                            g.color = dividerBackground
                            g.fillRect(0, 0, width, height)
                            g.color = dividerLine
                            if (isHorizontal) {
                                // With the scaled divider size of 8 at 100% scaling, width is 8
                                // and the line is drawn at x = 4.
                                val x = width / 2
                                g.drawLine(x, 0, x, height)
                            } else {
                                val y = height / 2
                                g.drawLine(0, y, width, y)
                            }
                        }
                    }
                }
            })
        }

        val topPanel = JPanel(BorderLayout()).apply {
            add(datasetPanel, BorderLayout.NORTH)
            add(controlsPanel, BorderLayout.CENTER)
            add(statusPanel, BorderLayout.SOUTH)
        }

        val centerPanel = JPanel(BorderLayout()).apply {
            add(topPanel, BorderLayout.NORTH)
            add(splitPane, BorderLayout.CENTER)
        }

        add(centerPanel, BorderLayout.CENTER)
    }

    private fun getRunner(): SweBenchRunner {
        return SweBenchRunner.getInstance(project)
    }

    private fun getSelectedModelId(): String? {
        // Null when nothing is selected or the item is not a catalog entry; that null is passed
        // straight to the runner.
        return (modelSelector.selectedItem as? KoogModelCatalog.Entry)?.id
    }

    /**
     * Shows each entry's label instead of the default toString text of the object.
     */
    private class ModelListCellRenderer : javax.swing.DefaultListCellRenderer() {
        override fun getListCellRendererComponent(
            list: javax.swing.JList<*>?,
            value: Any?,
            index: Int,
            isSelected: Boolean,
            cellHasFocus: Boolean
        ): java.awt.Component {
            val comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
            if (comp is javax.swing.JLabel && value is KoogModelCatalog.Entry) {
                comp.text = value.label
            }
            return comp
        }
    }

    /**
     * Registering here and unregistering in removeNotify ties the catalog listener to display: the
     * catalog drops its reference when the panel is detached, and a re-attach registers a fresh
     * listener.
     */
    override fun addNotify() {
        super.addNotify()
        registerModelCatalogListener()
    }

    override fun removeNotify() {
        unregisterModelCatalogListener()
        super.removeNotify()
    }

    private fun registerModelCatalogListener() {
        // Guards against a second registration if addNotify runs again without an intervening
        // removeNotify.
        if (modelCatalogListener != null) return
        modelCatalogListener = { _ ->
            javax.swing.SwingUtilities.invokeLater {
                refreshModelSelector()
            }
        }
        modelCatalogListener?.let { KoogModelCatalog.addListener(it) }
        // An immediate refresh syncs with the current catalog; models from the async refresh that
        // follows arrive later through the listener.
        refreshModelSelector()
        KoogModelCatalog.refreshModelsAsync(PluginSettingsState.getInstance(), true)
    }

    private fun unregisterModelCatalogListener() {
        modelCatalogListener?.let { KoogModelCatalog.removeListener(it) }
        modelCatalogListener = null
    }

    /**
     * Keeps the user's choice across catalog updates by matching on id, not on object identity.
     */
    private fun refreshModelSelector() {
        val models = KoogModelCatalog.availableModels
        val selectedId = (modelSelector.selectedItem as? KoogModelCatalog.Entry)?.id
        modelSelector.model = DefaultComboBoxModel(models.toTypedArray())
        // Example: if the selected id is still in the new list it stays selected; if it vanished
        // the first model is chosen; an empty list leaves the selection null.
        val selected = models.firstOrNull { it.id == selectedId } ?: models.firstOrNull()
        modelSelector.selectedItem = selected
    }

    /**
     * Validation stops at the first problem and reports it only in the status label, leaving the
     * list and loadedTasks untouched.
     */
    private fun loadDataset() {
        val path = datasetPathField.text.trim()
        if (path.isBlank()) {
            statusLabel.text = "Please select a dataset file"
            return
        }

        val file = Path.of(path)
        if (!Files.exists(file)) {
            statusLabel.text = "File not found: $path"
            return
        }

        try {
            // Suffixes are matched case-insensitively. Any path not ending in .parquet, .pq or
            // .jsonl is parsed as a JSON array. If parsing throws, loadedTasks and the list keep
            // their previous contents.
            loadedTasks = when {
                path.endsWith(".parquet", ignoreCase = true) || path.endsWith(".pq", ignoreCase = true) ->
                    SweBenchTask.fromParquet(file)
                path.endsWith(".jsonl", ignoreCase = true) -> SweBenchTask.fromJsonl(Files.readString(file))
                else -> SweBenchTask.fromJsonArray(Files.readString(file))
            }

            // The list is cleared only after parsing succeeded, so a failed load never empties a
            // previously loaded dataset.
            taskListModel.clear()
            loadedTasks.forEach { taskListModel.addElement(it) }

            statusLabel.text = "Loaded ${loadedTasks.size} tasks"
            // A file that parses to zero tasks still counts as loaded but leaves both run buttons
            // disabled.
            runButton.isEnabled = loadedTasks.isNotEmpty()
            runSelectedButton.isEnabled = loadedTasks.isNotEmpty()

            appendOutput("\ud83d\udcc2 Loaded ${loadedTasks.size} tasks from $path\n")
            // Only a preview is printed; for 12 tasks this gives five lines followed by "... and 7
            // more".
            loadedTasks.take(5).forEach { task ->
                appendOutput("  - ${task.instanceId} (${task.repo})\n")
            }
            if (loadedTasks.size > 5) {
                appendOutput("  ... and ${loadedTasks.size - 5} more\n")
            }
        } catch (e: Exception) {
            statusLabel.text = "Failed to load: ${e.message}"
            appendOutput("\u274c Error loading dataset: ${e.message}\n")
        }
    }

    private fun runAllTasks() {
        // With nothing loaded this returns without any status message.
        if (loadedTasks.isEmpty()) return
        runTasks(loadedTasks)
    }

    private fun runSelectedTasks() {
        val selected = taskList.selectedValuesList
        // An empty selection only updates the status label; the runner is never called.
        if (selected.isEmpty()) {
            statusLabel.text = "No tasks selected"
            return
        }
        runTasks(selected)
    }

    /**
     * Output is cleared and controls are locked before the runner starts, so even the earliest
     * events land in a fresh log.
     */
    private fun runTasks(tasks: List<SweBenchTask>) {
        outputArea.text = ""
        appendOutput("\u25b6 Starting SWE-bench run with ${tasks.size} tasks\n\n")

        setRunning(true)

        val modelLabel = (modelSelector.selectedItem as? KoogModelCatalog.Entry)?.label ?: "default"
        appendOutput("Using model: $modelLabel\n\n")

        // Each event is re-posted with invokeLater, which runs them on the EDT in the order they
        // were posted, so handleEvent sees them in sequence.
        getRunner().runTasks(tasks, getSelectedModelId()) { event ->
            SwingUtilities.invokeLater {
                handleEvent(event)
            }
        }
    }

    private fun handleEvent(event: SweBenchEvent) {
        when (event) {
            is SweBenchEvent.BatchStarted -> {
                // Sets the scale for later TaskProgress values; with 4 tasks, current = 2 shows
                // the bar half full.
                progressBar.maximum = event.totalTasks
                progressBar.value = 0
            }

            is SweBenchEvent.TaskProgress -> {
                progressBar.value = event.current
                statusLabel.text = "Task ${event.current}/${event.total}: ${event.instanceId}"
            }

            is SweBenchEvent.TaskStarted -> {
                appendOutput("\n--- ${event.instanceId} (${event.repo}) ---\n")
            }

            is SweBenchEvent.Status -> {
                appendOutput("  ${event.message}\n")
            }

            is SweBenchEvent.AgentIteration -> {
                appendOutput("  [${event.iteration}] ${event.toolName}\n")
            }

            is SweBenchEvent.TaskCompleted -> {
                val result = event.result
                // Precedence is tests passing, then patch generated, then failure, so a result
                // with both flags set shows as resolved.
                val icon = if (result.testsPass) "\u2705" else if (result.patchGenerated) "\u26a0\ufe0f" else "\u274c"
                appendOutput("  $icon Result: ${if (result.testsPass) "RESOLVED" else if (result.patchGenerated) "PATCH GENERATED" else "FAILED"}\n")
                // Integer division truncates, so 2999 ms prints as 2s.
                appendOutput("  Duration: ${result.durationMs / 1000}s, Iterations: ${result.iterations}\n")
                if (result.error != null) {
                    appendOutput("  Error: ${result.error}\n")
                }
            }

            is SweBenchEvent.BatchCompleted -> {
                val summary = event.summary
                appendOutput("\n========== SUMMARY ==========\n")
                appendOutput("Total tasks: ${summary.totalTasks}\n")
                // String.format uses the default locale, so the decimal separator may be a comma.
                appendOutput("Resolved: ${summary.resolved} (${String.format("%.1f", summary.resolvedRate)}%)\n")
                appendOutput("Patch generated: ${summary.patchGenerated}\n")
                appendOutput("Failed: ${summary.failed}\n")
                appendOutput("Total time: ${summary.totalDurationMs / 1000}s\n")

                statusLabel.text = "Completed: ${summary.resolved}/${summary.totalTasks} resolved (${String.format("%.1f", summary.resolvedRate)}%)"
                // This is one of only two branches that unlock the controls; the other is
                // Cancelled.
                setRunning(false)
            }

            is SweBenchEvent.Error -> {
                // Only logged; the controls stay locked until a completion or cancellation event
                // arrives.
                appendOutput("\u26a0\ufe0f Error: ${event.message}\n")
            }

            is SweBenchEvent.Cancelled -> {
                appendOutput("\n\u23f9 Cancelled\n")
                statusLabel.text = "Cancelled"
                setRunning(false)
            }
        }
    }

    private fun cancelRun() {
        // This only asks the runner to stop; the UI unlocks when the resulting Cancelled event is
        // handled.
        getRunner().cancel()
    }

    private fun setRunning(running: Boolean) {
        // After a run the run buttons come back only if a non-empty dataset is loaded.
        runButton.isEnabled = !running && loadedTasks.isNotEmpty()
        runSelectedButton.isEnabled = !running && loadedTasks.isNotEmpty()
        cancelButton.isEnabled = running
        loadButton.isEnabled = !running
        // Loading, task selection and model choice are all frozen while a run is active.
        taskList.isEnabled = !running
        modelSelector.isEnabled = !running
        progressBar.isVisible = running
    }

    private fun appendOutput(text: String) {
        outputArea.append(text)
        // Moving the caret to the end makes the scroll pane follow the newest output.
        outputArea.caretPosition = outputArea.document.length
    }

    /**
     * Shows each task as "instanceId (repo)"; any other value keeps the default text.
     */
    private class TaskListCellRenderer : javax.swing.DefaultListCellRenderer() {
        override fun getListCellRendererComponent(
            list: javax.swing.JList<*>?,
            value: Any?,
            index: Int,
            isSelected: Boolean,
            cellHasFocus: Boolean
        ): java.awt.Component {
            val label = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
            if (label is javax.swing.JLabel && value is SweBenchTask) {
                label.text = "${value.instanceId} (${value.repo})"
            }
            return label
        }
    }
}
