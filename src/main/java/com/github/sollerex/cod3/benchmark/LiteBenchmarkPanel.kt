/*
 * Lets the user run one built-in benchmark task and watch it. Run takes the selected task, checks
 * that the service is available, clears the output and locks the controls, then starts the task
 * with an event callback. Each event arrives on the service's worker thread, is posted to the
 * Swing thread and is handled there in order, appending text and updating the status label. The
 * job's completion handler unlocks the controls again. Cancel only asks the service to stop, and
 * the panel keeps no run state of its own beyond the enabled flags.
 */
package com.github.sollerex.cod3.benchmark

import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextArea
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JSplitPane
import javax.swing.ListSelectionModel
import javax.swing.SwingUtilities

/**
 * Panel that runs one built-in [BenchmarkTask] at a time through [BenchmarkService] and streams
 * its events, then the pattern check, into the output area.
 */
class LiteBenchmarkPanel(
    private val project: Project
) : JPanel(BorderLayout()) {

    private val taskListModel = DefaultListModel<BenchmarkTask>()
    private val taskList: JList<BenchmarkTask>
    private val runButton: JButton
    private val cancelButton: JButton
    private val statusLabel: JBLabel
    private val outputArea: JBTextArea

    init {
        border = JBUI.Borders.empty(10)

        // The list is filled once from the built-in tasks and never changes afterwards; selecting
        // index 0 means Run has a task as soon as the panel opens.
        BenchmarkTask.builtInTasks.forEach { taskListModel.addElement(it) }
        taskList = JList(taskListModel).apply {
            selectionMode = ListSelectionModel.SINGLE_SELECTION
            cellRenderer = TaskListCellRenderer()
            selectedIndex = 0
        }

        val controlsPanel = JPanel(FlowLayout(FlowLayout.LEFT)).apply {
            // The button and label vals are assigned inside apply blocks, which Kotlin accepts
            // because apply runs its block exactly once.
            runButton = JButton("\u25b6 Run").apply {
                addActionListener { runSelectedTask() }
            }
            add(runButton)

            cancelButton = JButton("\u23f9 Cancel").apply {
                isEnabled = false
                // Cancel only signals the service; the buttons change back when the job completes,
                // not on this click.
                addActionListener { BenchmarkService.getInstance(project).cancel() }
            }
            add(cancelButton)

            statusLabel = JBLabel("Select a task and press Run")
            add(statusLabel)
        }

        outputArea = JBTextArea().apply {
            isEditable = false
            font = Font("Monospaced", Font.PLAIN, 12)
            lineWrap = true
            wrapStyleWord = true
        }

        val leftPanel = JPanel(BorderLayout()).apply {
            add(JBLabel("Tasks:"), BorderLayout.NORTH)
            add(JBScrollPane(taskList).apply { preferredSize = Dimension(250, 200) }, BorderLayout.CENTER)
        }
        val rightPanel = JPanel(BorderLayout()).apply {
            add(JBLabel("Output:"), BorderLayout.NORTH)
            add(JBScrollPane(outputArea), BorderLayout.CENTER)
        }
        val splitPane = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, rightPanel).apply {
            // The divider starts just past the list's preferred width of 250, and resizeWeight 0.3
            // gives the left pane 30% of any extra width when the panel is resized.
            dividerLocation = 260
            resizeWeight = 0.3
            border = JBUI.Borders.empty()
        }

        add(controlsPanel, BorderLayout.NORTH)
        add(splitPane, BorderLayout.CENTER)
    }

    private fun runSelectedTask() {
        val task = taskList.selectedValue ?: run {
            statusLabel.text = "No task selected"
            return
        }
        val service = BenchmarkService.getInstance(project)
        // This check comes before the output is cleared, so a refused run leaves the previous
        // run's output on screen.
        if (!service.isAvailable()) {
            statusLabel.text = "Benchmark mode is off"
            return
        }

        outputArea.text = ""
        appendOutput("\u25b6 ${task.name} (${task.id})\n")
        appendOutput("Prompt: ${task.prompt}\n\n")
        setRunning(true)

        // Events come from the service's worker thread, so each is handled on the Swing thread in
        // the order it was posted. The controls are unlocked when the job ends, whatever ended it.
        val job = service.runTask(task) { event ->
            SwingUtilities.invokeLater { handleEvent(event) }
        }
        job.invokeOnCompletion {
            SwingUtilities.invokeLater { setRunning(false) }
        }
    }

    private fun handleEvent(event: BenchmarkEvent) {
        when (event) {
            is BenchmarkEvent.Started -> {
                statusLabel.text = "Running ${event.taskName}..."
            }

            is BenchmarkEvent.ToolCall -> {
                // Each tool call gets its own indented line, prefixed by its iteration number, so
                // any agent text that follows begins on a fresh line.
                appendOutput("\n  [${event.iteration}] ${event.toolName}: ${event.status}\n")
            }

            is BenchmarkEvent.AgentText -> {
                // Agent text is appended as is, with no added newline, so streamed chunks join
                // into continuous text.
                appendOutput(event.text)
            }

            is BenchmarkEvent.AgentCompleted -> {
                appendOutput("\n\nAgent finished.\n")
            }

            is BenchmarkEvent.Completed -> {
                val result = event.result
                appendOutput("\n========== RESULT ==========\n")
                appendOutput("${if (result.success) "\u2705 PASSED" else "\u274c FAILED"} (${result.taskId})\n")
                // Integer division truncates, so 1999 ms shows as 1s and anything under a second
                // shows as 0s.
                appendOutput("Duration: ${result.durationMs / 1000}s, Tool calls: ${result.iterations}\n")
                // joinToString separates entries with ", " and gives an empty string for an empty
                // list, which ifEmpty turns into "-".
                appendOutput("Matched: ${result.matchedPatterns.joinToString().ifEmpty { "-" }}\n")
                appendOutput("Missing: ${result.failedPatterns.joinToString().ifEmpty { "-" }}\n")
                appendOutput("Forbidden found: ${result.forbiddenMatches.joinToString().ifEmpty { "-" }}\n")
                appendOutput("Files:\n")
                // Paths are sorted so the file list appears in the same order from run to run.
                result.finalFiles.keys.sorted().forEach { appendOutput("  - $it\n") }
                statusLabel.text = if (result.success) "Passed" else "Failed"
            }

            is BenchmarkEvent.Error -> {
                appendOutput("\n\u26a0\ufe0f Error: ${event.message}\n")
                statusLabel.text = "Error"
            }

            is BenchmarkEvent.Cancelled -> {
                appendOutput("\n\u23f9 Cancelled\n")
                statusLabel.text = "Cancelled"
            }
        }
    }

    private fun setRunning(running: Boolean) {
        runButton.isEnabled = !running
        cancelButton.isEnabled = running
        // Disabling the list keeps the selection fixed while a run is in progress.
        taskList.isEnabled = !running
    }

    private fun appendOutput(text: String) {
        outputArea.append(text)
        // Moving the caret to the end keeps the text area scrolled to the newest output.
        outputArea.caretPosition = outputArea.document.length
    }

    /**
     * Shows each task by its name.
     */
    private class TaskListCellRenderer : javax.swing.DefaultListCellRenderer() {
        override fun getListCellRendererComponent(
            list: javax.swing.JList<*>?,
            value: Any?,
            index: Int,
            isSelected: Boolean,
            cellHasFocus: Boolean
        ): java.awt.Component {
            // The default renderer would show the task's toString, which for a data class lists
            // every field; here the name replaces it and the full prompt becomes the tooltip.
            val label = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
            if (label is javax.swing.JLabel && value is BenchmarkTask) {
                label.text = value.name
                label.toolTipText = value.prompt
            }
            return label
        }
    }
}
