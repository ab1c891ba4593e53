package com.github.sollerex.cod3.toolWindow.chat.content

import com.github.sollerex.cod3.MyBundle
import com.github.sollerex.cod3.acp.PlanEntryView
import com.github.sollerex.cod3.features.FeatureFlags
import com.github.sollerex.cod3.koog.PendingEditsService
import com.github.sollerex.cod3.koog.TodoTrackingService
import com.github.sollerex.cod3.toolWindow.chat.model.ChangeSummaryItem
import com.github.sollerex.cod3.toolWindow.chat.model.ChangeSummaryPayload
import com.github.sollerex.cod3.toolWindow.chat.model.ChatMessage
import com.github.sollerex.cod3.toolWindow.chat.model.ChatRole
import com.github.sollerex.cod3.toolWindow.chat.service.AgentChangeTracker
import com.github.sollerex.cod3.toolWindow.chat.ui.ChatMessageContainer
import com.google.gson.Gson
import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffManager
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.icons.AllIcons
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.registry.RegistryValue
import com.intellij.openapi.util.registry.RegistryValueListener
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBPanel
import com.intellij.ui.components.panels.VerticalLayout
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseListener
import java.awt.font.TextAttribute
import java.nio.file.Paths
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.ToolTipManager

class ChatChangeSummaryPanelManager(
    private val project: Project,
    private val chatIndex: Int,
    private val changeTracker: AgentChangeTracker,
    private val pendingEditsService: PendingEditsService,
    private val gson: Gson,
    private val changeSummaryPrefix: String,
    private val currentConversation: () -> MutableList<ChatMessage>,
    private val onHistoryChanged: () -> Unit,
    private val messageContainer: ChatMessageContainer,
    private val scroll: JScrollPane,
    private val refreshMessagePanel: () -> Unit,
    private val scrollToBottom: () -> Unit
) {
    /**
     * Every add and lookup uses this manager's chatIndex, so the set works as a single flag. It
     * lets a non-forced append run only once.
     */
    private val changeSummaryRendered = mutableSetOf<Int>()

    /**
     * All widgets below are created in createChangeBar. Methods that may run earlier check
     * isInitialized before touching them.
     */
    private lateinit var contextBadgePanel: JPanel
    private lateinit var contextMenuStack: JPanel
    private lateinit var todoBar: JPanel
    private lateinit var todoBarInner: JPanel
    private lateinit var todoItemsPanel: JPanel
    private lateinit var todoToFilesDivider: JComponent
    private lateinit var todoTitleLabel: JLabel
    private lateinit var todoStatsLabel: JLabel
    private lateinit var todoToggleLabel: JLabel
    private lateinit var changeBar: JPanel
    private lateinit var changeBarInner: JPanel
    private lateinit var filesListPanel: JPanel
    private lateinit var filesLabel: JLabel
    private lateinit var addedLabel: JLabel
    private lateinit var removedLabel: JLabel
    private lateinit var changeBarActionsRow: JPanel
    private lateinit var undoButton: JButton
    private lateinit var viewAllButton: JButton

    /**
     * Flipped by toggleFilesListExpanded, and forced to true by updateChangeSummary while
     * debugFilesChangedUiEnabled is on.
     */
    private var isFilesListExpanded = false
    /**
     * Whether the checklist rows are shown. applyInlineProgress resets it to false whenever the
     * progress list becomes empty.
     */
    private var isTodoExpanded = false
    /**
     * Raw inputs are cached so the registry listener can re-render after a value changes without
     * asking the caller again.
     */
    private var lastTodoItems: List<TodoTrackingService.TodoItem> = emptyList()
    private var lastPlanEntries: List<PlanEntryView> = emptyList()
    /**
     * The items actually rendered, whether sample or real. updateTodoExpandedState reads them to
     * decide whether the row panel may show.
     */
    private var lastProgressItems: List<InlineProgressItem> = emptyList()
    /**
     * Chooses which bundle strings the progress header uses. Whichever of updateTodoProgress or
     * updateInlinePlan ran last sets it.
     */
    private var progressMode: InlineProgressMode = InlineProgressMode.TASK_PROGRESS
    /**
     * Guards installDebugRegistryListeners so repeated createChangeBar calls do not register
     * duplicate listeners.
     */
    private var debugRegistryListenersInstalled = false

    /**
     * Light and dark variants for the "+" and "-" line counts, shared by the bar and by each file
     * row.
     */
    private val changeAddedColor = JBColor(0x62C554, 0x7DE27A)
    private val changeRemovedColor = JBColor(0xD46864, 0xE57373)

    fun createChangeBar(contextBadgePanel: JPanel): JComponent {
        this.contextBadgePanel = contextBadgePanel

        contextMenuStack = JBPanel<JBPanel<*>>(VerticalLayout(0)).apply {
            isOpaque = false
            border = JBUI.Borders.empty()
        }

        // The title, stats text and tooltip all read progressMode. At this point it is
        // TASK_PROGRESS unless updateInlinePlan has already run.
        todoTitleLabel = JBLabel(progressTitle()).apply {
            foreground = JBColor(0xE0E0E0, 0xE0E0E0)
            font = font.deriveFont(font.style or Font.BOLD)
        }
        todoStatsLabel = JBLabel(progressStatsText(0, 0)).apply {
            foreground = JBColor(0xB0B6C4, 0xB0B6C4)
            font = font.deriveFont(font.size2D - 1f)
        }
        // Clicking flips isTodoExpanded. The arrow stays hidden until applyInlineProgress receives
        // at least one item.
        todoToggleLabel = JBLabel(AllIcons.General.ArrowUp).apply {
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            toolTipText = progressShowTooltip()
            isVisible = false
            addMouseListener(object : MouseListener {
                override fun mouseClicked(e: MouseEvent) {
                    isTodoExpanded = !isTodoExpanded
                    updateTodoExpandedState()
                }
                override fun mousePressed(e: MouseEvent) {}
                override fun mouseReleased(e: MouseEvent) {}
                override fun mouseEntered(e: MouseEvent) {}
                override fun mouseExited(e: MouseEvent) {}
            })
        }

        // Title, an 8px gap, the stats text, then glue that pushes the arrow to the right edge.
        val todoTopRow = JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.X_AXIS)
            todoTitleLabel.alignmentY = java.awt.Component.CENTER_ALIGNMENT
            add(todoTitleLabel)
            add(Box.createHorizontalStrut(JBUI.scale(8)))
            todoStatsLabel.alignmentY = java.awt.Component.CENTER_ALIGNMENT
            add(todoStatsLabel)
            add(Box.createHorizontalGlue())
            todoToggleLabel.alignmentY = java.awt.Component.CENTER_ALIGNMENT
            add(todoToggleLabel)
        }

        // Rows are added by renderProgressItems. The panel stays hidden until the list is both
        // expanded and non-empty.
        todoItemsPanel = JBPanel<JBPanel<*>>(VerticalLayout(JBUI.scale(3))).apply {
            isOpaque = false
            border = JBUI.Borders.emptyTop(9)
            isVisible = false
        }

        // This padding matches the expanded border in updateTodoExpandedState. The collapsed state
        // swaps in 12px top and bottom padding instead.
        todoBarInner = JPanel(BorderLayout()).apply {
            isOpaque = false
            border = JBUI.Borders.empty(10, 10, 5, 8)
            add(todoTopRow, BorderLayout.NORTH)
            add(todoItemsPanel, BorderLayout.CENTER)
            isVisible = false
        }

        // Starts hidden. Only applyInlineProgress shows it, and only when it has items.
        todoBar = JBPanel<JBPanel<*>>(BorderLayout()).apply {
            isOpaque = false
            border = JBUI.Borders.empty()
            add(todoBarInner, BorderLayout.CENTER)
            isVisible = false
        }

        filesLabel = JBLabel(MyBundle.message("chat.changeSummary.filesChanged", 0)).apply {
            foreground = JBColor(0xE0E0E0, 0xE0E0E0)
            font = font.deriveFont(font.style or Font.BOLD)
        }
        // fixedWidth false lets each count label size to its own text instead of reserving room
        // for the "+9999" probe.
        addedLabel = createDiffCountLabel(changeAddedColor, false)
        removedLabel = createDiffCountLabel(changeRemovedColor, false)

        // Created disabled. updateChangeSummary enables it and switches its text and icon between
        // undo and redo.
        undoButton = createInlineActionButton(
            text = MyBundle.message("chat.changeSummary.button.undo"),
            icon = AllIcons.Actions.Undo,
            tooltip = MyBundle.message("chat.changeSummary.tooltip.undo"),
            textColor = JBColor(0xE0E0E0, 0xD0D0D0),
            iconOnRight = true
        ) { handleUndoOrRedo() }.apply {
            isEnabled = false
        }
        viewAllButton = createInlineActionButton(
            text = MyBundle.message("chat.changeSummary.button.review"),
            tooltip = MyBundle.message("chat.changeSummary.tooltip.review")
        ) { handleViewAllChanges() }

        val left = JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.X_AXIS)
            alignmentY = java.awt.Component.CENTER_ALIGNMENT
            // An 8px strut follows index 0 and a 3px strut follows index 1. The row reads as the
            // file count, a wide gap, then "+A -R".
            listOf(filesLabel, addedLabel, removedLabel).forEachIndexed { index, component ->
                component.alignmentY = java.awt.Component.CENTER_ALIGNMENT
                add(component)
                when (index) {
                    0 -> add(Box.createHorizontalStrut(JBUI.scale(8)))
                    1 -> add(Box.createHorizontalStrut(JBUI.scale(3)))
                }
            }
        }
        // Right-aligned row. prependActionControl appends extra controls here, after
        // viewAllButton.
        changeBarActionsRow = JPanel(FlowLayout(FlowLayout.RIGHT, 0, 0)).apply {
            isOpaque = false
            add(viewAllButton)
        }

        // Rows are filled by renderFileList. The panel stays hidden until the list is expanded.
        filesListPanel = JBPanel<JBPanel<*>>(VerticalLayout(JBUI.scale(4))).apply {
            isOpaque = false
            border = JBUI.Borders.emptyTop(6)
            isVisible = false
        }

        val topRow = JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.X_AXIS)
            add(left)
            add(Box.createHorizontalGlue())
            add(changeBarActionsRow)
        }

        // Starts hidden. updateChangeSummary shows it when there is something undoable, pending or
        // redoable.
        changeBarInner = JPanel(BorderLayout()).apply {
            isOpaque = false
            border = JBUI.Borders.empty(4, 10, 6, 8)
            add(topRow, BorderLayout.NORTH)
            add(filesListPanel, BorderLayout.CENTER)
            font = UIUtil.getLabelFont()
        }
        changeBarInner.isVisible = false

        changeBar = JBPanel<JBPanel<*>>(BorderLayout()).apply {
            isOpaque = false
            border = JBUI.Borders.empty()
            add(changeBarInner, BorderLayout.CENTER)
        }

        // Thin separator line shown between the progress bar and the changed-files bar
        todoToFilesDivider = object : JComponent() {
            init {
                isOpaque = false
            }

            // The preferred height is one scaled pixel. The zero width leaves the horizontal size
            // to VerticalLayout, which stretches it across the stack.
            override fun getPreferredSize(): Dimension = Dimension(0, JBUI.scale(1))

            override fun paintComponent(g: java.awt.Graphics) {
                val g2 = g.create() as java.awt.Graphics2D
                try {
                    g2.color = JBColor(Color(255, 255, 255, 14), Color(255, 255, 255, 14))
                    val h = JBUI.scale(1)
                    val inset = JBUI.scale(14)
                    // The line is inset 14px on each side and centred vertically. coerceAtLeast(0)
                    // stops the width going negative when the component is narrower than 28px.
                    g2.fillRect(inset, (height - h) / 2, (width - inset * 2).coerceAtLeast(0), h)
                } finally {
                    g2.dispose()
                }
            }
        }.apply {
            isVisible = false
        }

        // Tracker callbacks pass their stats straight into updateChangeSummary. Pending-edit
        // callbacks carry no arguments, so they hop onto the Swing event thread and re-read the
        // stats from the tracker.
        changeTracker.addListener(chatIndex) { stats ->
            updateChangeSummary(stats)
        }
        pendingEditsService.addListener {
            SwingUtilities.invokeLater {
                updateChangeSummary(changeTracker.getStats(chatIndex))
            }
        }
        // Initial sync, so the bars do not wait for the first event.
        updateChangeSummary(changeTracker.getStats(chatIndex))
        updateTodoProgress(TodoTrackingService.getInstance(project).getTodos(chatIndex.toString()))
        installDebugRegistryListeners()

        // Keeps both inner panels' preferred width tied to the badge panel whenever it is resized.
        contextBadgePanel.addComponentListener(object : java.awt.event.ComponentAdapter() {
            override fun componentResized(e: java.awt.event.ComponentEvent?) {
                adjustChangeBarWidth()
            }
        })

        // Top to bottom the stack is: checklist, divider, changed-files bar.
        contextMenuStack.add(todoBar)
        contextMenuStack.add(todoToFilesDivider)
        contextMenuStack.add(changeBar)
        return contextMenuStack
    }

    /**
     * Appends the component at the end of the actions row. Calls made before createChangeBar are
     * dropped without effect.
     */
    fun prependActionControl(component: JComponent) {
        if (!this::changeBarActionsRow.isInitialized) return
        changeBarActionsRow.add(component)
    }

    /**
     * True only when the last progress update came from updateInlinePlan and that plan had
     * entries. An empty plan makes it false, and so does a later updateTodoProgress.
     */
    fun hasInlinePlan(): Boolean = progressMode == InlineProgressMode.ACP_PLAN && lastPlanEntries.isNotEmpty()

    fun isFilesListCurrentlyExpanded(): Boolean = isFilesListExpanded

    /**
     * Flips the flag and returns the new value. Rows are rebuilt only when expanding, from the
     * tracker's latest changes or the sample list. Collapsing just hides the panel. Each container
     * level is revalidated so the height change propagates up the stack.
     */
    fun toggleFilesListExpanded(): Boolean {
        isFilesListExpanded = !isFilesListExpanded
        if (this::filesListPanel.isInitialized) {
            if (isFilesListExpanded) {
                val changes = if (FeatureFlags.debugFilesChangedUiEnabled()) debugTemplateChanges() else changeTracker.latestChanges(chatIndex)
                renderFileList(changes)
            }
            filesListPanel.isVisible = isFilesListExpanded
            filesListPanel.revalidate()
            filesListPanel.repaint()
        }
        if (this::contextMenuStack.isInitialized) {
            contextMenuStack.revalidate()
            contextMenuStack.repaint()
        }
        if (this::changeBar.isInitialized) {
            changeBar.revalidate()
            changeBar.repaint()
        }
        if (this::changeBarInner.isInitialized) {
            changeBarInner.revalidate()
            changeBarInner.repaint()
        }
        // The bars' preferred sizes are pinned. The new height must be re-measured here, otherwise
        // the bar keeps its old height.
        adjustChangeBarWidth()
        return isFilesListExpanded
    }

    /**
     * Returns false when the text does not start with the prefix. It also returns false when
     * parsing or mapping throws for any reason, letting the caller handle the message some other
     * way. Saved items hold only a path and counts, so restored snapshots get a null before text
     * and an empty after text.
     */
    fun renderChangeSummaryFromMessage(content: String): Boolean {
        if (!content.startsWith(changeSummaryPrefix)) return false
        val payloadJson = content.removePrefix(changeSummaryPrefix)
        return try {
            val payload = gson.fromJson(payloadJson, ChangeSummaryPayload::class.java)
            val snapshots = payload.items.map {
                AgentChangeTracker.ChangeSnapshot(
                    it.path,
                    it.added,
                    it.removed,
                    null,
                    "",
                    false
                )
            }
            // hasUndoable comes from the saved file count. For example, files 3 gives true and
            // files 0 gives false.
            val summaryStats = AgentChangeTracker.Stats(
                payload.files,
                payload.added,
                payload.removed,
                payload.files > 0,
                false
            )
            // force bypasses the once-only check. Passing restoredChanges stops the append from
            // writing the same summary into history again.
            appendChangeSummaryBubbleToChat(force = true, restoredChanges = snapshots, statsOverride = summaryStats)
            true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Reads the stats, pending state and change list on the calling thread. It then builds and
     * inserts the bubble on the Swing event thread. Without force, it returns at once if this chat
     * has already shown a bubble.
     */
    fun appendChangeSummaryBubbleToChat(
        force: Boolean = false,
        restoredChanges: List<AgentChangeTracker.ChangeSnapshot>? = null,
        statsOverride: AgentChangeTracker.Stats? = null
    ) {
        if (!force && changeSummaryRendered.contains(chatIndex)) return
        val stats = statsOverride ?: changeTracker.getStats(chatIndex)
        val hasPending = pendingEditsService.hasPendingForChat(chatIndex)
        val changes = restoredChanges ?: changeTracker.latestChanges(chatIndex)
        // Stops only when all three are absent: stats are missing or not undoable, nothing is
        // pending, and the change list is empty. Any one of them being present lets the bubble be
        // built.
        if ((stats == null || !stats.hasUndoable) && !hasPending && changes.isEmpty()) return

        SwingUtilities.invokeLater {
            // Older tagged bubbles are removed first. Repeated appends therefore leave exactly one
            // summary at the bottom.
            removeExistingChangeSummaryBubbles()
            val bubble = createChangeSummaryBubble(stats, changes)
            messageContainer.add(bubble)
            refreshMessagePanel()
            scrollToBottom()
            changeSummaryRendered.add(chatIndex)
            // Only live summaries are written to history. Restored ones were read from history in
            // the first place.
            if (restoredChanges == null) {
                persistChangeSummarySnapshot(stats, changes)
            }
            // Once the bubble is shown, the bottom bar is hidden. The exception is when
            // debugFilesChangedUiEnabled is on, in which case the bar stays visible.
            if (this::changeBar.isInitialized && !FeatureFlags.debugFilesChangedUiEnabled()) {
                changeBar.isVisible = false
                changeBarInner.isVisible = false
                changeBar.revalidate()
                changeBar.repaint()
            }
        }
    }

    /**
     * Forces the bubble back when the tracker reports undoable changes or edits are pending.
     * Unlike appendChangeSummaryBubbleToChat, a non-empty change list on its own is not enough
     * here.
     */
    fun ensurePersistedChangeSummaryVisible() {
        val stats = changeTracker.getStats(chatIndex)
        val hasPending = pendingEditsService.hasPendingForChat(chatIndex)
        if ((stats == null || !stats.hasUndoable) && !hasPending) return
        appendChangeSummaryBubbleToChat(force = true)
    }

    /**
     * Re-reads the stats from the tracker, so callers need not hold a Stats value.
     */
    fun refreshFromTracker() {
        updateChangeSummary(changeTracker.getStats(chatIndex))
    }

    fun updateTodoProgress(todos: List<TodoTrackingService.TodoItem>) {
        lastTodoItems = todos
        progressMode = InlineProgressMode.TASK_PROGRESS
        val effective = if (FeatureFlags.debugChecklistUiEnabled()) {
            debugTemplateTodos().map { it.toInlineProgressItem() }
        } else {
            todos.map { it.toInlineProgressItem() }
        }
        applyInlineProgress(effective)
    }

    /**
     * Works like updateTodoProgress but for plan entries. A non-empty list also makes
     * hasInlinePlan true.
     */
    fun updateInlinePlan(entries: List<PlanEntryView>) {
        lastPlanEntries = entries
        progressMode = InlineProgressMode.ACP_PLAN
        val effective = if (FeatureFlags.debugChecklistUiEnabled()) {
            debugTemplateTodos().map { it.toInlineProgressItem() }
        } else {
            entries.map { it.toInlineProgressItem() }
        }
        applyInlineProgress(effective)
    }

    /**
     * Sets both inner panels to the badge panel's width minus 12px, never below 320px, while
     * keeping each panel's natural height. At scale 1, a 500px parent gives 488px, and a 300px
     * parent gives 288, which is raised to 320. Returns early while the parent has no width yet.
     */
    private fun adjustChangeBarWidth() {
        if (!this::changeBarInner.isInitialized) return
        val parentWidth = contextBadgePanel.width
        if (parentWidth <= 0) return
        val targetWidth = (parentWidth - JBUI.scale(12)).coerceAtLeast(JBUI.scale(320))
        // 44 and 34 are used only when measuring yields no positive height.
        val changeHeight = measureNaturalHeight(changeBarInner, JBUI.scale(44))
        changeBarInner.preferredSize = Dimension(targetWidth, changeHeight)
        if (this::todoBarInner.isInitialized) {
            val todoHeight = measureNaturalHeight(todoBarInner, JBUI.scale(34))
            todoBarInner.preferredSize = Dimension(targetWidth, todoHeight)
        }
        changeBar.revalidate()
        if (this::todoBar.isInitialized) {
            todoBar.revalidate()
        }
    }

    /**
     * Temporarily clears the pinned preferred size so the layout manager reports the content's own
     * height, then restores the pinned size. Without this step, the height would stay at whatever
     * was pinned last time.
     */
    private fun measureNaturalHeight(component: JComponent, fallback: Int): Int {
        val previousPreferred = component.preferredSize
        component.preferredSize = null
        val naturalHeight = component.preferredSize.height.takeIf { it > 0 } ?: fallback
        component.preferredSize = previousPreferred
        return naturalHeight
    }

    /**
     * Single refresh point for the changed-files bar. With debugFilesChangedUiEnabled on, it shows
     * sample stats and files, ignores pending edits and redo, and expands the list. Otherwise the
     * bar is visible when the stats are undoable, edits are pending, or a redo exists. When
     * hidden, both buttons are disabled and the rows are cleared. Does nothing before
     * createChangeBar has run.
     */
    fun updateChangeSummary(stats: AgentChangeTracker.Stats?) {
        if (!this::changeBar.isInitialized || !this::undoButton.isInitialized) return
        val debugEnabled = FeatureFlags.debugFilesChangedUiEnabled()
        val effectiveStats = if (debugEnabled) debugTemplateStats() else stats
        val effectiveChanges = if (debugEnabled) debugTemplateChanges() else changeTracker.latestChanges(chatIndex)
        val hasPendingEdits = !debugEnabled && pendingEditsService.hasPendingForChat(chatIndex)
        // Redo counts as available if either the passed stats or the tracker says so. This lets
        // the button show Redo even when stats is null.
        val redoAvailable = !debugEnabled && ((stats?.hasRedo == true) || changeTracker.hasRedo(chatIndex))
        val visible =
            debugEnabled ||
                (effectiveStats != null && effectiveStats.hasUndoable) ||
                hasPendingEdits ||
                redoAvailable
        changeBar.isVisible = visible
        changeBarInner.isVisible = visible
        // Runs before the visibility branch, so the label is already right whenever the bar
        // reappears.
        updateUndoButtonState(isRedo = redoAvailable)
        if (!visible) {
            undoButton.isEnabled = false
            viewAllButton.isEnabled = false
            filesListPanel.removeAll()
            updateTodoFilesDividerVisibility()
            changeBar.revalidate()
            changeBar.repaint()
            return
        }
        if (effectiveStats != null) {
            filesLabel.text = MyBundle.message("chat.changeSummary.filesChanged", effectiveStats.files)
            // When exactly one file changed, the totals are blanked. For example, 1 file with
            // +10/-2 shows only the file count, while 3 files with the same totals show "+10" and
            // "-2".
            if (effectiveStats.files == 1) {
                addedLabel.text = ""
                removedLabel.text = ""
            } else {
                setDiffCount(addedLabel, "+", effectiveStats.added)
                setDiffCount(removedLabel, "-", effectiveStats.removed)
            }
        } else {
            filesLabel.text = if (redoAvailable) {
                MyBundle.message("chat.changeSummary.redoAvailable")
            } else {
                MyBundle.message("chat.changeSummary.pendingChanges")
            }
            addedLabel.text = ""
            removedLabel.text = ""
        }
        undoButton.isEnabled = true
        viewAllButton.isEnabled = true
        // Rows are rebuilt on every update, whether or not the list is expanded.
        renderFileList(effectiveChanges)
        if (debugEnabled) {
            isFilesListExpanded = true
            filesListPanel.isVisible = true
        }
        updateTodoFilesDividerVisibility()
        changeBar.revalidate()
        changeBar.repaint()
        adjustChangeBarWidth()
    }

    /**
     * The divider appears only when both bars are visible.
     */
    private fun updateTodoFilesDividerVisibility() {
        if (!this::todoToFilesDivider.isInitialized || !this::todoBar.isInitialized || !this::changeBar.isInitialized) return
        todoToFilesDivider.isVisible = todoBar.isVisible && changeBar.isVisible
    }

    private fun installDebugRegistryListeners() {
        if (debugRegistryListenersInstalled) return
        debugRegistryListenersInstalled = true
        val listener = object : RegistryValueListener {
            override fun afterValueChanged(value: RegistryValue) {
                SwingUtilities.invokeLater {
                    updateChangeSummary(changeTracker.getStats(chatIndex))
                    if (hasInlinePlan()) {
                        updateInlinePlan(lastPlanEntries)
                    } else {
                        if (lastTodoItems.isEmpty()) {
                            val refreshed = TodoTrackingService.getInstance(project).getTodos(chatIndex.toString())
                            updateTodoProgress(refreshed)
                        } else {
                            updateTodoProgress(lastTodoItems)
                        }
                    }
                }
            }
        }
        Registry.get("cod3.debug.ui.files.changed").addListener(listener, project)
        Registry.get("cod3.debug.ui.checklists").addListener(listener, project)
    }

    /**
     * Clears old rows first so repeated calls do not duplicate them. An empty list leaves the
     * panel empty.
     */
    private fun renderFileList(changes: List<AgentChangeTracker.ChangeSnapshot>) {
        filesListPanel.removeAll()
        if (changes.isEmpty()) return
        changes.forEach { change ->
            filesListPanel.add(buildChangedFileRow(change))
        }
    }

    /**
     * Uses the same clear-then-add pattern as renderFileList, here for the checklist rows.
     */
    private fun renderProgressItems(items: List<InlineProgressItem>) {
        todoItemsPanel.removeAll()
        items.forEach { item ->
            todoItemsPanel.add(buildProgressRow(item))
        }
    }

    /**
     * Builds one checklist row: a fixed 24px icon cell on the left and a text column. The column
     * may gain an italic meta line, which only plan entries supply.
     */
    private fun buildProgressRow(item: InlineProgressItem): JComponent {
        val monoColor = JBColor(0xC5C7CC, 0xBFC5CF)
        val activeTextColor = JBColor(0xFFFFFF, 0xFFFFFF)
        val iconLabel = JBLabel().apply {
            horizontalAlignment = SwingConstants.CENTER
            val iconSize = JBUI.scale(24)
            preferredSize = Dimension(iconSize, iconSize)
            minimumSize = Dimension(iconSize, iconSize)
            maximumSize = Dimension(iconSize, iconSize)
            font = font.deriveFont(font.size2D + 2f)
            border = JBUI.Borders.emptyRight(6)
            // In-progress items get the animated spinner icon. Every other status uses a text
            // glyph and no icon, so icon and text are always set together.
            if (item.status == TodoTrackingService.TodoStatus.IN_PROGRESS) {
                text = ""
                icon = AnimatedIcon.Default()
            } else {
                icon = null
                text = when (item.status) {
                    TodoTrackingService.TodoStatus.COMPLETED -> "☑"
                    TodoTrackingService.TodoStatus.CANCELLED -> "☒"
                    TodoTrackingService.TodoStatus.PENDING -> "☐"
                    TodoTrackingService.TodoStatus.IN_PROGRESS -> ""
                }
                foreground = monoColor
            }
        }

        val textLabel = JBLabel(item.content).apply {
            foreground = if (item.status == TodoTrackingService.TodoStatus.IN_PROGRESS) activeTextColor else monoColor
            val baseFont = font.deriveFont(font.size2D - 0.5f)
            // Completed items are struck through, and in-progress text is drawn brighter than the
            // rest.
            font = if (item.status == TodoTrackingService.TodoStatus.COMPLETED) {
                baseFont.deriveFont(mapOf(TextAttribute.STRIKETHROUGH to TextAttribute.STRIKETHROUGH_ON))
            } else {
                baseFont
            }
        }
        val textColumn = JBPanel<JBPanel<*>>(VerticalLayout(JBUI.scale(2))).apply {
            isOpaque = false
            add(textLabel)
        }
        item.meta?.takeIf { it.isNotBlank() }?.let { meta ->
            val metaLabel = JBLabel(meta).apply {
                foreground = JBColor.GRAY
                font = font.deriveFont(Font.ITALIC, font.size2D - 1f)
            }
            textColumn.add(metaLabel)
        }

        return JPanel(BorderLayout()).apply {
            isOpaque = false
            border = JBUI.Borders.empty(2, 0, 1, 4)
            add(iconLabel, BorderLayout.WEST)
            add(textColumn, BorderLayout.CENTER)
        }
    }

    /**
     * Syncs row visibility, padding, arrow and tooltip with isTodoExpanded. Rows show only when
     * there are items and the list is expanded. The change is revalidated up to contextMenuStack,
     * and the width is re-measured because the stack's height has changed.
     */
    private fun updateTodoExpandedState() {
        if (!this::todoItemsPanel.isInitialized || !this::todoToggleLabel.isInitialized) return
        val hasItems = lastProgressItems.isNotEmpty()
        todoItemsPanel.isVisible = hasItems && isTodoExpanded
        if (this::todoBarInner.isInitialized) {
            todoBarInner.border = if (isTodoExpanded) JBUI.Borders.empty(10, 10, 5, 8) else JBUI.Borders.empty(12, 10, 12, 8)
        }
        todoToggleLabel.icon = if (isTodoExpanded) AllIcons.General.ArrowDown else AllIcons.General.ArrowUp
        todoToggleLabel.toolTipText = if (isTodoExpanded) progressHideTooltip() else progressShowTooltip()
        todoBarInner.revalidate()
        todoBarInner.repaint()
        if (this::contextMenuStack.isInitialized) {
            contextMenuStack.revalidate()
            contextMenuStack.repaint()
        }
        adjustChangeBarWidth()
    }

    /**
     * Builds one clickable file row: the file name with its type icon, the full path as tooltip,
     * then green and red counts. A click opens the file in the editor rather than a diff.
     */
    private fun buildChangedFileRow(change: AgentChangeTracker.ChangeSnapshot): JComponent {
        val row = JPanel(BorderLayout()).apply {
            isOpaque = false
            border = JBUI.Borders.empty(4, 0, 4, 4)
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        }
        val fileName = displayFileName(change.path)
        val icon = resolveFileIcon(change.path, fileName)
        val fileLabel = JBLabel(fileName, icon, SwingConstants.LEFT).apply {
            foreground = JBColor.namedColor("Link.foreground", JBColor(0x8AB4F8, 0x8AB4F8))
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            toolTipText = change.path
            iconTextGap = JBUI.scale(6)
        }
        val counts = JPanel(FlowLayout(FlowLayout.LEFT, JBUI.scale(3), 0)).apply {
            isOpaque = false
            val added = createDiffCountLabel(changeAddedColor, fixedWidth = false).also { setDiffCount(it, "+", change.added) }
            val removed = createDiffCountLabel(changeRemovedColor, fixedWidth = false).also { setDiffCount(it, "-", change.removed) }
            add(added)
            add(removed)
        }
        val leftContent = JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.X_AXIS)
            add(fileLabel)
            add(Box.createHorizontalStrut(JBUI.scale(8)))
            add(counts)
        }
        val clickListener = object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                openFileForChange(change)
            }
        }
        // Swing sends a mouse event to the deepest component under the cursor that has a mouse
        // listener. A label with a tooltip gets one from ToolTipManager. The same listener is
        // therefore added at every level, so a click anywhere on the row opens the file.
        listOf<Component>(row, leftContent, fileLabel, counts).forEach { it.addMouseListener(clickListener) }
        counts.components.filterIsInstance<JComponent>().forEach { it.addMouseListener(clickListener) }
        row.add(leftContent, BorderLayout.CENTER)
        return row
    }

    /**
     * Builds the label for "+N" and "-N" counts. With fixedWidth true, its sizes are pinned to
     * those of a "+9999" label in the same font, which keeps columns aligned for counts of up to
     * four digits. With fixedWidth false, it sizes to its own text.
     */
    private fun createDiffCountLabel(color: Color, fixedWidth: Boolean = true): JLabel {
        val baseFont = UIUtil.getLabelFont().deriveFont(Font.PLAIN)
        val sizeProbe = JBLabel("+9999").apply { font = baseFont }
        return JBLabel("").apply {
            foreground = color
            font = baseFont
            horizontalAlignment = SwingConstants.RIGHT
            verticalAlignment = SwingConstants.CENTER
            if (fixedWidth) {
                val size = Dimension(sizeProbe.preferredSize.width, sizeProbe.preferredSize.height)
                preferredSize = size
                minimumSize = size
                maximumSize = size
            }
        }
    }

    /**
     * For example, prefix "+" with 42 gives "+42", and prefix "-" with 7 gives "-7".
     */
    private fun setDiffCount(label: JLabel, prefix: String, value: Int) {
        label.text = "$prefix$value"
    }

    /**
     * Creates a flat, borderless button whose hover and press backgrounds are painted by hand. It
     * is not focusable, so clicking it leaves keyboard focus where it was. onClick runs from the
     * action listener, which Swing fires only while the button is enabled.
     */
    private fun createInlineActionButton(
        text: String,
        icon: Icon? = null,
        tooltip: String? = null,
        textColor: Color = JBColor(0xB0B6C4, 0xB0B6C4),
        iconOnRight: Boolean = false,
        onClick: () -> Unit
    ): JButton {
        return object : JButton() {
            init {
                this.text = text
                this.verticalAlignment = SwingConstants.CENTER
                this.icon = icon
                this.horizontalTextPosition = if (iconOnRight) SwingConstants.LEADING else SwingConstants.TRAILING
                this.iconTextGap = JBUI.scale(4)
                toolTipText = tooltip
                isFocusable = false
                isBorderPainted = false
                isContentAreaFilled = false
                isRolloverEnabled = true
                isOpaque = false
                this.foreground = textColor
                font = font.deriveFont(font.size2D - 0.5f)
                cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                addActionListener { onClick() }
            }

            /**
             * Picks the text colour and, when pressed or hovered, fills a pill whose corner radius
             * equals the height. Press wins over hover. super.paintComponent then draws the text
             * on top, so the colour set here takes effect in the same paint. Disabled text keeps
             * the base colour with alpha 120 under Darcula and 150 otherwise.
             */
            override fun paintComponent(g: java.awt.Graphics) {
                val g2 = g.create() as java.awt.Graphics2D
                try {
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                    if (!isEnabled) {
                        this.foreground = Color(
                            textColor.red,
                            textColor.green,
                            textColor.blue,
                            if (UIUtil.isUnderDarcula()) 120 else 150
                        )
                    } else if (getModel().isPressed) {
                        this.foreground = textColor.darker()
                        g2.color = JBColor(Color(0, 0, 0, 24), Color(255, 255, 255, 24))
                        g2.fillRoundRect(0, 0, width, height, height, height)
                    } else if (getModel().isRollover) {
                        this.foreground = textColor.brighter()
                        g2.color = JBColor(Color(0, 0, 0, 16), Color(255, 255, 255, 16))
                        g2.fillRoundRect(0, 0, width, height, height, height)
                    } else {
                        this.foreground = textColor
                    }
                } finally {
                    g2.dispose()
                }
                super.paintComponent(g)
            }

            /**
             * Keeps the hand cursor only while enabled. Disabling sets the TooltipDisabledReason
             * client property and registers the button with the shared ToolTipManager. Enabling
             * clears both TooltipDisabledReason and JComponent.missingMouseListener, but only if a
             * reason had been set.
             */
            override fun setEnabled(enabled: Boolean) {
                super.setEnabled(enabled)
                cursor = if (enabled) Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) else Cursor.getDefaultCursor()
                if (enabled && getClientProperty("TooltipDisabledReason") != null) {
                    putClientProperty("TooltipDisabledReason", null)
                    putClientProperty("JComponent.missingMouseListener", null)
                }
                if (!enabled) {
                    putClientProperty("TooltipDisabledReason", "")
                    ToolTipManager.sharedInstance().registerComponent(this)
                }
            }
        }
    }

    /**
     * Swaps text, icon and tooltip together between the undo and redo variants. handleUndoOrRedo
     * decides the action itself again when clicked.
     */
    private fun updateUndoButtonState(isRedo: Boolean) {
        undoButton.text = if (isRedo) MyBundle.message("chat.changeSummary.button.redo") else MyBundle.message("chat.changeSummary.button.undo")
        undoButton.icon = if (isRedo) AllIcons.Actions.Redo else AllIcons.Actions.Undo
        undoButton.toolTipText = if (isRedo) MyBundle.message("chat.changeSummary.tooltip.redo") else MyBundle.message("chat.changeSummary.tooltip.undo")
    }

    /**
     * Opens one IDE diff window comparing the snapshot's before text, or an empty string when it
     * is null, with its after text.
     */
    private fun openDiffForChange(change: AgentChangeTracker.ChangeSnapshot) {
        val before = change.before ?: ""
        val after = change.after
        val factory = DiffContentFactory.getInstance()
        val request = SimpleDiffRequest(
            MyBundle.message("chat.changeSummary.diff.title", change.path),
            factory.create(before),
            factory.create(after),
            MyBundle.message("chat.changeSummary.diff.before"),
            MyBundle.message("chat.changeSummary.diff.after")
        )
        DiffManager.getInstance().showDiff(project, request)
    }

    /**
     * Does nothing when the path cannot be resolved to a file. navigate(true) opens the file and
     * requests focus.
     */
    private fun openFileForChange(change: AgentChangeTracker.ChangeSnapshot) {
        val file = resolveChangeFile(change.path) ?: return
        OpenFileDescriptor(project, file).navigate(true)
    }

    /**
     * Tries the path as given first, then resolves it against the project base. For example, base
     * "/work/app" with "src/A.kt" gives "/work/app/src/A.kt", and normalize folds "src/../A.kt"
     * into "/work/app/A.kt". Returns null when the project has no base path.
     */
    private fun resolveChangeFile(path: String): VirtualFile? {
        val localFs = LocalFileSystem.getInstance()
        localFs.findFileByPath(path)?.let { return it }
        val basePath = project.basePath ?: return null
        val resolvedPath = Paths.get(basePath).resolve(path).normalize().toString()
        return localFs.findFileByPath(resolvedPath)
    }

    /**
     * Prefers the icon of the real file's detected type. Failing that, it guesses from the name
     * alone, and finally falls back to the generic file icon.
     */
    private fun resolveFileIcon(path: String, fileName: String): Icon {
        val vf = resolveChangeFile(path)
        vf?.fileType?.icon?.let { return it }
        val fileType = FileTypeManager.getInstance().getFileTypeByFileName(fileName)
        return fileType.icon ?: AllIcons.FileTypes.Any_type
    }

    /**
     * Backslashes become slashes so Windows-style paths split too. "src\\a\\B.kt" gives "B.kt". A
     * trailing slash such as "dir/" leaves a blank last segment, so the whole normalized path is
     * returned instead.
     */
    private fun displayFileName(path: String): String {
        val normalized = path.replace('\\', '/')
        return normalized.substringAfterLast('/').ifBlank { normalized }
    }

    /**
     * These totals match debugTemplateChanges: 4 files, 42+28+31+18 = 119 added and 2+1+3+1 = 7
     * removed.
     */
    private fun debugTemplateStats(): AgentChangeTracker.Stats {
        return AgentChangeTracker.Stats(files = 4, added = 119, removed = 7, hasUndoable = true, false)
    }

    /**
     * Fixed rows used while debugFilesChangedUiEnabled is on. Each has a null before text and an
     * empty after text.
     */
    private fun debugTemplateChanges(): List<AgentChangeTracker.ChangeSnapshot> {
        return listOf(
            AgentChangeTracker.ChangeSnapshot(
                path = "src/main/kotlin/com/github/sollerex/cod3/toolWindow/chat/session/ChatController.kt",
                added = 42,
                removed = 2,
                before = null,
                after = "",
                false
            ),
            AgentChangeTracker.ChangeSnapshot(
                path = "src/main/kotlin/com/github/sollerex/cod3/toolWindow/chat/content/ChatContentManager.kt",
                added = 28,
                removed = 1,
                before = null,
                after = "",
                false
            ),
            AgentChangeTracker.ChangeSnapshot(
                path = "src/main/kotlin/com/github/sollerex/cod3/toolWindow/chat/message/ChatQueueManager.kt",
                added = 31,
                removed = 3,
                before = null,
                after = "",
                false
            ),
            AgentChangeTracker.ChangeSnapshot(
                path = "src/main/resources/messages/MyBundle.properties",
                added = 18,
                removed = 1,
                before = null,
                after = "",
                false
            )
        )
    }

    private fun debugTemplateTodos(): List<TodoTrackingService.TodoItem> {
        return listOf(
            TodoTrackingService.TodoItem(1, "Refactor streaming parser", TodoTrackingService.TodoStatus.COMPLETED),
            TodoTrackingService.TodoItem(2, "Migrate task progress UI to menu", TodoTrackingService.TodoStatus.IN_PROGRESS),
            TodoTrackingService.TodoItem(3, "Add regression tests for parser edge cases", TodoTrackingService.TodoStatus.PENDING)
        )
    }

    /**
     * Caches the items first, even before the widgets exist. Empty input collapses and hides the
     * whole checklist. Otherwise it refreshes the header for the current mode, shows the bar and
     * arrow, rebuilds the rows and reapplies the expansion state. For example, three items with
     * one completed pass 1 and 3 to the stats string. debugChecklistUiEnabled forces the list
     * open.
     */
    private fun applyInlineProgress(items: List<InlineProgressItem>) {
        lastProgressItems = items
        if (!this::todoBar.isInitialized) return
        if (items.isEmpty()) {
            isTodoExpanded = false
            todoBar.isVisible = false
            todoBarInner.isVisible = false
            todoItemsPanel.removeAll()
            updateTodoFilesDividerVisibility()
            contextMenuStack.revalidate()
            contextMenuStack.repaint()
            return
        }

        val completed = items.count { it.status == TodoTrackingService.TodoStatus.COMPLETED }
        val total = items.size
        todoTitleLabel.text = progressTitle()
        todoStatsLabel.text = progressStatsText(completed, total)
        todoToggleLabel.isVisible = true
        todoBar.isVisible = true
        todoBarInner.isVisible = true
        if (FeatureFlags.debugChecklistUiEnabled()) {
            isTodoExpanded = true
        }
        renderProgressItems(items)
        updateTodoExpandedState()
        updateTodoFilesDividerVisibility()
        contextMenuStack.revalidate()
        contextMenuStack.repaint()
    }

    /**
     * This helper and the three after it pick the task-list or plan variant of each string
     * according to progressMode.
     */
    private fun progressTitle(): String {
        return when (progressMode) {
            InlineProgressMode.TASK_PROGRESS -> MyBundle.message("chat.todo.menu.title")
            InlineProgressMode.ACP_PLAN -> MyBundle.message("chat.plan.header")
        }
    }

    private fun progressStatsText(completed: Int, total: Int): String {
        return when (progressMode) {
            InlineProgressMode.TASK_PROGRESS -> MyBundle.message("chat.todo.stats", completed, total)
            InlineProgressMode.ACP_PLAN -> MyBundle.message("chat.plan.stats", completed, total)
        }
    }

    private fun progressShowTooltip(): String {
        return when (progressMode) {
            InlineProgressMode.TASK_PROGRESS -> MyBundle.message("chat.todo.menu.tooltip.show")
            InlineProgressMode.ACP_PLAN -> MyBundle.message("chat.plan.menu.tooltip.show")
        }
    }

    private fun progressHideTooltip(): String {
        return when (progressMode) {
            InlineProgressMode.TASK_PROGRESS -> MyBundle.message("chat.todo.menu.tooltip.hide")
            InlineProgressMode.ACP_PLAN -> MyBundle.message("chat.plan.menu.tooltip.hide")
        }
    }

    private fun TodoTrackingService.TodoItem.toInlineProgressItem(): InlineProgressItem {
        return InlineProgressItem(content = content, status = status)
    }

    /**
     * A plan entry becomes "order. content" plus a meta line built from lower-cased names with
     * underscores turned into spaces. For example, a status named IN_PROGRESS reads "in progress".
     * Priority is added to the meta only when its name is not MEDIUM.
     */
    private fun PlanEntryView.toInlineProgressItem(): InlineProgressItem {
        val statusText = status.name.lowercase().replace('_', ' ')
        val priorityText = priority.name.lowercase().replace('_', ' ')
        val meta = if (priority.name.equals("MEDIUM", ignoreCase = true)) {
            MyBundle.message("chat.plan.meta.status", statusText)
        } else {
            MyBundle.message("chat.plan.meta.statusPriority", statusText, priorityText)
        }
        return InlineProgressItem(
            content = "${order}. $content",
            status = mapPlanStatus(status.name),
            meta = meta
        )
    }

    /**
     * Matches the status name by substring, in this order. A name containing both "progress" and
     * "complete" therefore counts as in progress. "DONE" gives COMPLETED, "FAILED" gives
     * CANCELLED, and anything unmatched is PENDING.
     */
    private fun mapPlanStatus(status: String): TodoTrackingService.TodoStatus {
        return when {
            status.contains("progress", ignoreCase = true) -> TodoTrackingService.TodoStatus.IN_PROGRESS
            status.contains("complete", ignoreCase = true) || status.contains("done", ignoreCase = true) -> TodoTrackingService.TodoStatus.COMPLETED
            status.contains("cancel", ignoreCase = true) || status.contains("skip", ignoreCase = true) || status.contains("fail", ignoreCase = true) -> TodoTrackingService.TodoStatus.CANCELLED
            else -> TodoTrackingService.TodoStatus.PENDING
        }
    }

    /**
     * Opens one diff per latest tracker change, or shows an info dialog when there are none. It
     * never uses the sample list.
     */
    private fun handleViewAllChanges() {
        val changes = changeTracker.latestChanges(chatIndex)
        if (changes.isEmpty()) {
            Messages.showInfoMessage(
                project,
                MyBundle.message("chat.changeSummary.viewAll.noneBody"),
                MyBundle.message("chat.changeSummary.viewAll.noneTitle")
            )
            return
        }
        changes.forEach { openDiffForChange(it) }
    }

    /**
     * Serializes the summary behind the shared prefix, appends it to the conversation as a system
     * message, then calls onHistoryChanged. Missing stats fall back to the change list: two
     * changes of +5/-1 and +3/-0 give files 2, added 8, removed 1. If the last message already has
     * identical content, nothing is added.
     */
    private fun persistChangeSummarySnapshot(
        stats: AgentChangeTracker.Stats?,
        changes: List<AgentChangeTracker.ChangeSnapshot>
    ) {
        val payload = ChangeSummaryPayload(
            files = stats?.files ?: changes.size,
            added = stats?.added ?: changes.sumOf { it.added },
            removed = stats?.removed ?: changes.sumOf { it.removed },
            items = changes.map { change ->
                ChangeSummaryItem(change.path, change.added, change.removed)
            }
        )
        val json = gson.toJson(payload)
        val content = changeSummaryPrefix + json
        val convo = currentConversation()
        if (convo.lastOrNull()?.content == content) return
        convo.add(ChatMessage(ChatRole.SYSTEM, content))
        onHistoryChanged()
    }

    /**
     * Finds bubbles by the changeSummary client property set in createChangeSummaryBubble, and
     * removes them.
     */
    private fun removeExistingChangeSummaryBubbles() {
        val existing = messageContainer.components
            .filterIsInstance<JComponent>()
            .filter { it.getClientProperty("changeSummary") == true }
        existing.forEach { messageContainer.remove(it) }
    }

    /**
     * Builds a standalone summary bubble: the same header layout as the bar, a row per change, and
     * its own undo/redo and review buttons. Review acts on the change list captured at build time
     * and is disabled when that list is empty.
     */
    private fun createChangeSummaryBubble(
        stats: AgentChangeTracker.Stats?,
        changes: List<AgentChangeTracker.ChangeSnapshot>
    ): JComponent {
        // Read once, when the bubble is built. The bubble is rebuilt after every undo or redo,
        // which keeps the label current.
        val redoAvailable = changeTracker.hasRedo(chatIndex)
        val filesText = if (stats == null) {
            MyBundle.message("chat.changeSummary.pendingChanges")
        } else {
            MyBundle.message("chat.changeSummary.filesChanged", stats.files)
        }
        val summaryRow = JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.X_AXIS)
        }
        val files = JBLabel(filesText).apply {
            foreground = JBColor(0xE0E0E0, 0xE0E0E0)
            font = font.deriveFont(font.style or Font.BOLD)
            alignmentY = java.awt.Component.CENTER_ALIGNMENT
        }
        val added = JBLabel(if (stats != null) "+${stats.added}" else "").apply {
            foreground = JBColor(0x62C554, 0x7DE27A)
            alignmentY = java.awt.Component.CENTER_ALIGNMENT
        }
        val removed = JBLabel(if (stats != null) "-${stats.removed}" else "").apply {
            foreground = JBColor(0xD46864, 0xE57373)
            alignmentY = java.awt.Component.CENTER_ALIGNMENT
        }
        // As in the bar, the counts are blanked when exactly one file changed.
        if (stats != null && stats.files == 1) {
            added.text = ""
            removed.text = ""
        }
        listOf(files, added, removed).forEachIndexed { index, component ->
            summaryRow.add(component)
            when (index) {
                0 -> summaryRow.add(Box.createHorizontalStrut(JBUI.scale(8)))
                1 -> summaryRow.add(Box.createHorizontalStrut(JBUI.scale(3)))
            }
        }
        val fileListPanel = JBPanel<JBPanel<*>>(VerticalLayout(JBUI.scale(4))).apply {
            isOpaque = false
            border = JBUI.Borders.emptyTop(6)
        }
        if (changes.isNotEmpty()) {
            changes.forEach { change ->
                fileListPanel.add(buildChangedFileRow(change))
            }
            fileListPanel.isVisible = true
        } else {
            fileListPanel.isVisible = true
        }
        val undo = createInlineActionButton(
            text = MyBundle.message("chat.changeSummary.button.undo"),
            icon = AllIcons.Actions.Undo,
            tooltip = MyBundle.message("chat.changeSummary.tooltip.undo"),
            textColor = JBColor(0xE0E0E0, 0xD0D0D0),
            iconOnRight = true
        ) {
            handleUndoOrRedo()
            // handleUndoOrRedo already forces an append, and this is a second one. Each append
            // removes tagged bubbles first, so only one bubble remains.
            appendChangeSummaryBubbleToChat(force = true)
        }.also {
            // Local helper that applies the undo or redo variant to this button. It is called once
            // with the state read above.
            fun update(isRedo: Boolean) {
                it.text = if (isRedo) MyBundle.message("chat.changeSummary.button.redo") else MyBundle.message("chat.changeSummary.button.undo")
                it.icon = if (isRedo) AllIcons.Actions.Redo else AllIcons.Actions.Undo
                it.toolTipText =
                    if (isRedo) MyBundle.message("chat.changeSummary.tooltip.redo") else MyBundle.message("chat.changeSummary.tooltip.undo")
            }
            update(redoAvailable)
        }
        val button = createInlineActionButton(
            text = MyBundle.message("chat.changeSummary.button.review"),
            tooltip = MyBundle.message("chat.changeSummary.tooltip.review")
        ) {
            changes.forEach { openDiffForChange(it) }
        }.apply {
            isEnabled = changes.isNotEmpty()
        }
        val actions = JPanel(FlowLayout(FlowLayout.RIGHT, 0, 0)).apply {
            isOpaque = false
            add(undo)
            add(button)
        }
        val topRow = JPanel(BorderLayout()).apply {
            isOpaque = false
            add(summaryRow, BorderLayout.WEST)
            add(actions, BorderLayout.EAST)
        }
        val layout = BorderLayout()
        return object : JPanel(layout) {
            init {
                isOpaque = false
                border = JBUI.Borders.empty(8, 10)
                add(topRow, BorderLayout.NORTH)
                add(fileListPanel, BorderLayout.CENTER)
                // The tag that removeExistingChangeSummaryBubbles looks for.
                putClientProperty("changeSummary", true)
            }

            // Lets the bubble stretch to any width in the message container while capping its
            // height at the preferred height.
            override fun getMaximumSize(): Dimension {
                val pref = preferredSize
                return Dimension(Int.MAX_VALUE, pref.height)
            }
        }
    }

    /**
     * Redo takes priority whenever the tracker has one, so the same button alternates between the
     * two actions. A failure shows an error dialog with the tracker's reason and a title for the
     * action attempted. Success and nothing-to-undo show nothing. In every case the bar is
     * refreshed and the bubble is re-rendered with force.
     */
    private fun handleUndoOrRedo() {
        val redo = changeTracker.hasRedo(chatIndex)
        val result = if (redo) changeTracker.redoLast(chatIndex) else changeTracker.undoLast(chatIndex)
        when (result) {
            is AgentChangeTracker.UndoResult.Failed -> {
                Messages.showErrorDialog(
                    project,
                    result.reason,
                    if (redo) MyBundle.message("chat.changeSummary.dialog.redoFailed.title") else MyBundle.message("chat.changeSummary.dialog.undoFailed.title")
                )
            }
            is AgentChangeTracker.UndoResult.Completed -> {
                // nothing to show
            }
            AgentChangeTracker.UndoResult.NothingToUndo -> {}
        }
        refreshFromTracker()
        appendChangeSummaryBubbleToChat(force = true)
    }

    private enum class InlineProgressMode {
        TASK_PROGRESS,
        ACP_PLAN
    }

    private data class InlineProgressItem(
        val content: String,
        val status: TodoTrackingService.TodoStatus,
        val meta: String? = null
    )
}
