/*
 * Builds one project's Cod3 tool window: a fixed list of saved chats, an optional benchmark tab,
 * and a tab or editor view for each open chat. The install method creates these tabs and the title
 * actions, and hands the project's ChatControllerRegistry two callbacks. Through these, code
 * outside the window can ask for a chat tab or for an editor panel. Each opened chat gets a
 * ChatController that reads and writes the messages and agentWorkflows maps directly. The
 * controller reports changes back through callbacks, which run on the EDT and copy the data into
 * ChatState. The list is rebuilt when it is visible, or later through a dirty flag. The top-level
 * functions at the end convert between ChatState's stored records and the chat view models.
 */
package com.github.sollerex.cod3.toolWindow

import com.github.sollerex.cod3.MyBundle
import com.github.sollerex.cod3.benchmark.BenchmarkFeatureFlag
import com.github.sollerex.cod3.benchmark.BenchmarkPanel
import com.github.sollerex.cod3.settings.PluginSettingsState
import com.github.sollerex.cod3.state.ChatState
import com.github.sollerex.cod3.toolWindow.chat.editor.ChatEditorVirtualFile
import com.github.sollerex.cod3.toolWindow.chat.model.AgentWorkflowHistory
import com.github.sollerex.cod3.toolWindow.chat.model.ChatAttachment
import com.github.sollerex.cod3.toolWindow.chat.model.ChatMessage
import com.github.sollerex.cod3.toolWindow.chat.model.ChatRole
import com.github.sollerex.cod3.toolWindow.chat.model.ToolCallViewModel
import com.github.sollerex.cod3.toolWindow.chat.session.ChatController
import com.github.sollerex.cod3.toolWindow.chat.session.ChatControllerRegistry
import com.github.sollerex.cod3.ui.Icons
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.JBColor
import com.intellij.ui.components.IconLabelButton
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.panels.VerticalLayout
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentFactory
import com.intellij.ui.content.ContentManagerEvent
import com.intellij.ui.content.ContentManagerListener
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.FontMetrics
import java.awt.Rectangle
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.ScrollPaneConstants
import javax.swing.Scrollable
import javax.swing.SwingConstants
import javax.swing.SwingUtilities

/**
 * The "Cod3" tool window: a "Chats" tab listing the saved chats, and one closable tab per open
 * chat, each driven by its own ChatController. Chats are kept in the application-level ChatState,
 * so they are shared by all projects and restored after a restart; the chat that was selected last
 * opens again.
 *
 * A chat is shown in one place at a time: opening it in an editor tab closes its tool window tab,
 * and opening its tool window tab closes its editor tab.
 */
class Cod3ToolWindowFactory : ToolWindowFactory, DumbAware {
    /**
     * project, toolWindow and sessionsContent are set only by install; any method that runs before
     * install throws UninitializedPropertyAccessException.
     */
    private lateinit var project: Project
    private lateinit var toolWindow: ToolWindow
    private lateinit var sessionsContent: Content
    /**
     * The same logger is handed to every ChatController this window creates.
     */
    private val logger = Logger.getInstance(Cod3ToolWindowFactory::class.java)

    /**
     * The conversations and workflows by chat id, shared with every controller of this window.
     * Filled from ChatState when a chat is first opened.
     */
    private val messages = mutableMapOf<Int, MutableList<ChatMessage>>()
    /**
     * Follows the same scheme as messages. An entry is removed only by deleteChat, so closing a
     * tab keeps the history in memory, and createController's getOrPut reuses it when the chat is
     * reopened.
     */
    private val agentWorkflows = mutableMapOf<Int, MutableList<AgentWorkflowHistory>>()
    /**
     * Maps each chat to its tool window tab. chatIdOf searches this map alone, so the Chats and
     * benchmark tabs are never treated as chats.
     */
    private val chatContents = mutableMapOf<Int, Content>()
    /**
     * Controllers of tool window tabs are kept apart from those of editor views, so each view
     * disposes only its own controller.
     */
    private val tabControllers = mutableMapOf<Int, ChatController>()
    /**
     * Holds at most one controller per chat, because createEditorPanel disposes the previous
     * controller before storing a new one.
     */
    private val editorControllers = mutableMapOf<Int, ChatController>()
    /**
     * Caches one editor file per chat. openInEditor reuses it, and persistMeta updates its
     * selectedModelId.
     */
    private val editorFiles = mutableMapOf<Int, ChatEditorVirtualFile>()
    private val sessionsList = SessionListPanel().apply {
        border = JBUI.Borders.empty(8)
    }

    /**
     * Set when a chat changes while the list is hidden; the list is rebuilt when it is shown.
     */
    private var sessionsDirty = false

    /**
     * Read from ChatState.instance on every access rather than cached in a field.
     */
    private val chatState: ChatState
        get() = ChatState.instance

    /**
     * A project-level service, looked up on each access, so it can only be used after install has
     * set project.
     */
    private val registry: ChatControllerRegistry
        get() = project.service()

    /**
     * The host may use one factory for the tool windows of several projects, so each window gets
     * its own instance, which keeps that window's project, tabs and controllers.
     */
    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        // The receiving instance is never installed; only the fresh instance holds state.
        Cod3ToolWindowFactory().install(project, toolWindow)
    }

    private fun install(project: Project, toolWindow: ToolWindow) {
        this.project = project
        this.toolWindow = toolWindow

        // A horizontal scrollbar is never shown. Together with SessionListPanel tracking the
        // viewport width, this makes rows shorten their titles instead of scrolling.
        val sessionsScroll = JBScrollPane(sessionsList).apply {
            horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
            border = JBUI.Borders.empty()
        }
        // The Chats tab cannot be closed. Other code recognises it by identity (===) in
        // onSelectionChanged and markSessionsChanged.
        sessionsContent = ContentFactory.getInstance()
            .createContent(sessionsScroll, MyBundle.message("toolWindow.sessions.tab"), false)
            .apply { isCloseable = false }
        toolWindow.contentManager.addContent(sessionsContent)
        // Benchmark mode (settings, -Dcod3.benchmark.enabled or COD3_BENCHMARK_ENABLED) adds the
        // benchmark runner as a fixed tab; it is read when the window is created.
        if (BenchmarkFeatureFlag.isEnabled) {
            // The benchmark tab is not in chatContents, so selecting it changes neither
            // lastOpenedChatId nor the active chat.
            toolWindow.contentManager.addContent(
                ContentFactory.getInstance()
                    .createContent(BenchmarkPanel(project), MyBundle.message("toolWindow.benchmark.tab"), false)
                    .apply { isCloseable = false }
            )
        }
        // contentRemoved fires for every removal, including those made by openInEditor and
        // deleteChat. Cleanup for a closed tab therefore happens only in onChatTabRemoved.
        toolWindow.contentManager.addContentManagerListener(object : ContentManagerListener {
            override fun selectionChanged(event: ContentManagerEvent) {
                onSelectionChanged()
            }

            override fun contentRemoved(event: ContentManagerEvent) {
                onChatTabRemoved(event.content)
            }
        })

        // Title actions in display order: new chat, session list, open in editor, settings.
        toolWindow.setTitleActions(
            listOf(
                NewChatAction(),
                ShowSessionsAction(),
                OpenInEditorAction(),
                SettingsAction(
                    project,
                    MyBundle.message("toolWindow.action.settings.text"),
                    MyBundle.message("toolWindow.action.settings.description"),
                    Icons.settings,
                ),
            )
        )

        // Both closures capture this instance, so callers outside the window act on this window's
        // tabs and maps.
        registry.setEnsureChatTabHandler { ensureChatTab() }
        registry.setCreateEditorPanelHandler { chatId -> createEditorPanel(chatId) }

        // Builds the list before any chat opens, so the list is current even when no chat tab is
        // selected.
        refreshSessions()
        // The chat selected last time opens again; without one, a first start gets a new chat.
        val lastOpened = chatState.lastOpenedChatId?.takeIf { findChat(it) != null }
        when {
            // If chats exist but none was last opened, neither branch runs and no chat tab opens.
            lastOpened != null -> openChatTab(lastOpened)
            chatState.chats.isEmpty() -> newChat()
        }
    }

    /**
     * Selects the chat's tab, opening it first when needed.
     */
    fun openChatTab(chatId: Int) {
        // An id that ChatState does not know does nothing.
        val chat = findChat(chatId) ?: return
        val manager = toolWindow.contentManager
        // An already open tab is only selected; no second controller is created.
        chatContents[chatId]?.let {
            manager.setSelectedContent(it, true)
            return
        }
        // The editor view's controller is disposed and unregistered before the new controller
        // registers under the same chat id.
        closeEditorView(chatId)
        val controller = createController(chat)
        val panel = controller.createPanel()
        // Stored so that onChatTabRemoved can dispose this controller when the tab closes.
        tabControllers[chatId] = controller
        val content = ContentFactory.getInstance().createContent(panel, tabTitle(chat), false).apply {
            isCloseable = true
        }
        chatContents[chatId] = content
        manager.addContent(content)
        // Selecting the tab fires selectionChanged, which records lastOpenedChatId and makes the
        // chat active.
        manager.setSelectedContent(content, true)
    }

    /**
     * Cuts [text] so it fits [maxWidth] pixels in [fm], ending it with "…". Text that fits is
     * returned as it is.
     */
    fun ellipsizeToWidth(text: String, fm: FontMetrics, maxWidth: Int): String {
        if (fm.stringWidth(text) <= maxWidth) return text
        val ellipsis = "…"
        // Width left for text once the ellipsis is reserved.
        val available = maxWidth - fm.stringWidth(ellipsis)
        // If not even the ellipsis plus one character fits, only "…" is returned.
        if (available <= 0) return ellipsis
        // The longest prefix that fits, found by halving the range.
        var low = 0
        // Binary search over prefix lengths. low is always a length that fits (0 always does), and
        // mid rounds up so the loop ends. Example: 10 characters of 7 px each with 30 px
        // available. mid 5 (35 px) gives high 4, then low moves 2, 3, 4, and the result is 4
        // characters plus "…".
        var high = text.length
        while (low < high) {
            val mid = (low + high + 1) / 2
            if (fm.stringWidth(text.substring(0, mid)) <= available) low = mid else high = mid - 1
        }
        // Trailing spaces are dropped, so the ellipsis never follows a space and the result can be
        // shorter than the prefix that fits.
        return text.substring(0, low).trimEnd() + ellipsis
    }

    private fun newChat() {
        // The id is one past the highest existing id, starting at 1 for an empty list. Example:
        // ids 1, 2 and 5 give 6. After chat 6 is deleted, the next new chat gets 6 again.
        val chatId = (chatState.chats.maxOfOrNull { it.id } ?: 0) + 1
        val chat = ChatState.Chat(
            id = chatId,
            title = MyBundle.message("toolWindow.chat.newTitle"),
            updatedAt = System.currentTimeMillis(),
        )
        // The chat must be in ChatState before openChatTab, because openChatTab returns early when
        // findChat finds nothing.
        chatState.chats.add(chat)
        markSessionsChanged()
        openChatTab(chatId)
    }

    /**
     * Makes sure a chat tab is shown and its controller registered, for sends coming from outside
     * the tool window: the selected chat tab stays; otherwise the last chat opens, or a new one.
     */
    private fun ensureChatTab() {
        val selected = toolWindow.contentManager.selectedContent
        if (selected != null && chatIdOf(selected) != null) return
        // Fallback order: the last opened chat if it still exists, then the most recently added
        // open tab (mutableMapOf keeps insertion order), then the most recently updated chat. With
        // no chats at all, a new one is made.
        val chatId = chatState.lastOpenedChatId?.takeIf { findChat(it) != null }
            ?: chatContents.keys.lastOrNull()
            ?: chatState.chats.maxByOrNull { it.updatedAt }?.id
        if (chatId != null) openChatTab(chatId) else newChat()
    }

    private fun createEditorPanel(chatId: Int): JComponent {
        // If the chat is gone, the editor shows a notice label instead of a chat panel.
        val chat = findChat(chatId)
            ?: return JBLabel(MyBundle.message("chat.editor.unavailable")).apply { border = JBUI.Borders.empty(12) }
        // Disposes any earlier controller for this chat's editor before building a new one, so
        // only one editor controller stays live per chat.
        editorControllers.remove(chatId)?.dispose()
        val controller = createController(chat)
        editorControllers[chatId] = controller
        return controller.createPanel()
    }

    private fun openInEditor(chatId: Int) {
        val chat = findChat(chatId) ?: return
        // Closing the tab first unregisters its controller; the editor's panel registers its own.
        chatContents[chatId]?.let { toolWindow.contentManager.removeContent(it, true) }
        // The title and model are captured when the file is first created. A chat without a model
        // falls back to the plugin settings' koogModelId.
        val file = editorFiles.getOrPut(chatId) {
            ChatEditorVirtualFile(chatId, chat.title, chat.modelId ?: PluginSettingsState.getInstance().koogModelId)
        }
        FileEditorManager.getInstance(project).openFile(file, true)
    }

    private fun closeEditorView(chatId: Int) {
        // The editor file is closed before its controller is disposed. The registry is
        // unregistered only if an editor controller existed.
        editorFiles.remove(chatId)?.let { FileEditorManager.getInstance(project).closeFile(it) }
        editorControllers.remove(chatId)?.let { controller ->
            controller.dispose()
            registry.unregister(chatId)
        }
    }

    private fun createController(chat: ChatState.Chat): ChatController {
        val chatId = chat.id
        // ChatState is read only the first time a chat gets a controller. Later controllers get
        // the same in-memory lists, including anything not yet persisted.
        messages.getOrPut(chatId) { chat.messages.map { it.toChatMessage() }.toMutableList() }
        agentWorkflows.getOrPut(chatId) { chat.agentWorkflows.map { it.toHistory() }.toMutableList() }
        // The controller receives the whole maps, with chatId as chatIndex, and reads and writes
        // its own entry in them.
        val controller = ChatController(
            project = project,
            chatIndex = chatId,
            messages = messages,
            agentWorkflows = agentWorkflows,
            logger = logger,
            initialAgentMode = chat.agentMode,
            initialExecutionTarget = chat.executionTarget,
            initialSelectedChatAgent = chat.selectedAgentId,
            initialModelId = chat.modelId,
            onMetaChanged = { mode, target, agentKey, modelId ->
                onEdt { persistMeta(chatId, mode, target, agentKey, modelId) }
            },
            onHistoryChanged = { onEdt { persistHistory(chatId) } },
            onTitleGenerated = { title -> onEdt { applyTitle(chatId, title) } },
        )
        registry.register(chatId, controller)
        // The newest controller, in a tab or an editor, becomes the registry's active chat.
        registry.setActive(chatId)
        return controller
    }

    /**
     * Only the stored chat record is updated. The session list is not marked changed, because it
     * shows only the title and the time.
     */
    private fun persistMeta(chatId: Int, mode: String, target: String, agentKey: String, modelId: String) {
        val chat = findChat(chatId) ?: return
        chat.agentMode = mode
        chat.executionTarget = target
        chat.selectedAgentId = agentKey
        chat.modelId = modelId
        // Keeps the cached editor file's model in step with the chat.
        editorFiles[chatId]?.selectedModelId = modelId
    }

    private fun persistHistory(chatId: Int) {
        val chat = findChat(chatId) ?: return
        // Stored lists are rebuilt wholesale from the in-memory ones. A chat with no in-memory
        // entry is stored with empty lists.
        chat.messages = messages[chatId].orEmpty().map { it.toStateMessage() }.toMutableList()
        chat.agentWorkflows = agentWorkflows[chatId].orEmpty().map { it.toStateWorkflow() }.toMutableList()
        // Bumping updatedAt moves the chat up in the session list on its next rebuild.
        chat.updatedAt = System.currentTimeMillis()
        markSessionsChanged()
    }

    private fun applyTitle(chatId: Int, title: String) {
        val clean = title.trim()
        // A blank generated or typed title is ignored, so the current title stays.
        if (clean.isEmpty()) return
        val chat = findChat(chatId) ?: return
        chat.title = clean
        // The tab shows the title through tabTitle's shortening.
        chatContents[chatId]?.displayName = tabTitle(chat)
        markSessionsChanged()
    }

    private fun renameChat(chatId: Int) {
        val chat = findChat(chatId) ?: return
        // showInputDialog returns null on cancel, which leaves the title unchanged.
        val newTitle = Messages.showInputDialog(
            project,
            MyBundle.message("toolWindow.sessions.rename.message"),
            MyBundle.message("toolWindow.sessions.rename.title"),
            null,
            chat.title,
            null,
        ) ?: return
        applyTitle(chatId, newTitle)
    }

    private fun deleteChat(chatId: Int) {
        val chat = findChat(chatId) ?: return
        val answer = Messages.showYesNoDialog(
            project,
            MyBundle.message("toolWindow.sessions.delete.message", chat.title),
            MyBundle.message("toolWindow.sessions.delete.title"),
            Messages.getQuestionIcon(),
        )
        // Any answer other than YES, including closing the dialog, cancels the deletion.
        if (answer != Messages.YES) return
        // Removing the tab triggers onChatTabRemoved, which disposes the tab's controller. The
        // editor view is closed separately next.
        chatContents[chatId]?.let { toolWindow.contentManager.removeContent(it, true) }
        closeEditorView(chatId)
        chatState.chats.removeAll { it.id == chatId }
        // Cleared here as well, for chats that had no open tab.
        if (chatState.lastOpenedChatId == chatId) {
            chatState.lastOpenedChatId = null
        }
        // The only place where a chat's in-memory history is dropped.
        messages.remove(chatId)
        agentWorkflows.remove(chatId)
        markSessionsChanged()
    }

    private fun onSelectionChanged() {
        // Nothing happens when no tab is selected.
        val selected = toolWindow.contentManager.selectedContent ?: return
        val chatId = chatIdOf(selected)
        if (chatId != null) {
            chatState.lastOpenedChatId = chatId
            registry.setActive(chatId)
        } else if (selected === sessionsContent && sessionsDirty) {
            refreshSessions()
        }
    }

    /**
     * A closed tab's controller stops its reply and leaves the registry.
     */
    private fun onChatTabRemoved(content: Content) {
        val chatId = chatIdOf(content) ?: return
        // The tab is removed from chatContents first; after that, chatIdOf no longer finds this
        // chat.
        chatContents.remove(chatId)
        tabControllers.remove(chatId)?.dispose()
        registry.unregister(chatId)
        // A chat closed on purpose does not reopen on the next start.
        if (chatState.lastOpenedChatId == chatId) {
            chatState.lastOpenedChatId = null
        }
    }

    private fun markSessionsChanged() {
        // If the list is visible it is rebuilt now; otherwise the rebuild waits until it is
        // selected.
        if (toolWindow.contentManager.selectedContent === sessionsContent) {
            refreshSessions()
        } else {
            sessionsDirty = true
        }
    }

    /**
     * Rebuilds the list: the most recently updated chat first, ties by the higher id.
     */
    private fun refreshSessions() {
        // The flag is reset before rebuilding, so this rebuild covers every pending change.
        sessionsDirty = false
        sessionsList.removeAll()
        // associateBy keys the chats by id, keeping the last chat for each id. The entries are
        // then sorted newest-updated first.
        val entries = chatState.chats.associateBy { it.id }.entries
            .sortedWith(SessionsThenByDescendingComparator(compareByDescending { it.value.updatedAt }))
        // With no chats, only the empty-state label is added, because the forEach below adds
        // nothing.
        if (entries.isEmpty()) {
            sessionsList.add(JBLabel(MyBundle.message("toolWindow.sessions.empty")).apply {
                foreground = UIUtil.getLabelInfoForeground()
                horizontalAlignment = SwingConstants.CENTER
                border = JBUI.Borders.empty(16)
            })
        }
        entries.forEach { sessionsList.add(createSessionRow(it.value)) }
        // The container's children changed while it may be visible, so layout and painting must be
        // redone.
        sessionsList.revalidate()
        sessionsList.repaint()
    }

    private fun createSessionRow(chat: ChatState.Chat): SessionBubble {
        val chatId = chat.id
        // A blank title is shown as the default new-chat title, matching tabTitle.
        val title = chat.title.ifBlank { MyBundle.message("toolWindow.chat.newTitle") }
        val label = JLabel(title).apply {
            foreground = SESSION_TITLE_COLOR
            toolTipText = title
        }
        val timeLabel = JLabel(formatUpdatedAt(chat.updatedAt)).apply {
            foreground = SESSION_TIME_COLOR
            // The time label is one point smaller than the title.
            font = font.deriveFont(font.size2D - 1f)
        }
        val timeView = JPanel(BorderLayout()).apply {
            isOpaque = false
            add(timeLabel, BorderLayout.CENTER)
        }
        val renameButton = IconLabelButton(Icons.edit) { renameChat(chatId) }.apply {
            toolTipText = MyBundle.message("toolWindow.sessions.rename.tooltip")
        }
        val deleteButton = IconLabelButton(Icons.trash) { deleteChat(chatId) }.apply {
            toolTipText = MyBundle.message("toolWindow.sessions.delete.tooltip")
        }
        // The action needs the button and the button's handler needs the action. The lambda {
        // moreButton } reads the button only when the action runs, after it has been assigned.
        lateinit var moreButton: JComponent
        val moreAction = SessionMoreAction(
            { moreButton },
            this,
            chatId,
            title,
            MyBundle.message("toolWindow.sessions.more.tooltip"),
            Icons.more,
        )
        moreButton = IconLabelButton(Icons.more) { button -> perform(moreAction, button) }.apply {
            toolTipText = MyBundle.message("toolWindow.sessions.more.tooltip")
        }
        val actionsPanel = JPanel(FlowLayout(FlowLayout.RIGHT, JBUI.scale(4), 0)).apply {
            isOpaque = false
            add(renameButton)
            add(deleteButton)
            add(moreButton)
        }
        // Only one card is visible at a time, either the time or the action buttons; the time card
        // is shown first.
        val rightSlotLayout = CardLayout()
        val rightSlot = JPanel(rightSlotLayout).apply {
            isOpaque = false
            add(timeView, "time")
            add(actionsPanel, "actions")
        }
        rightSlotLayout.show(rightSlot, "time")
        return SessionBubble(
            label,
            rightSlot,
            timeLabel,
            timeView,
            actionsPanel,
            renameButton,
            deleteButton,
            moreButton,
            this,
            title,
            rightSlotLayout,
            chatId,
            BorderLayout(JBUI.scale(8), 0),
        )
    }

    /**
     * The event's data context comes from the clicked button, so the action sees the same context
     * as if it had been invoked from that component.
     */
    private fun perform(action: AnAction, source: JComponent) {
        val event = AnActionEvent.createFromAnAction(
            action,
            null,
            ActionPlaces.UNKNOWN,
            DataManager.getInstance().getDataContext(source),
        )
        action.actionPerformed(event)
    }

    /**
     * A linear scan of ChatState's chats; it returns null for deleted or unknown ids.
     */
    private fun findChat(chatId: Int): ChatState.Chat? = chatState.chats.firstOrNull { it.id == chatId }

    /**
     * Compares tabs by identity and scans only the open chat tabs.
     */
    private fun chatIdOf(content: Content): Int? = chatContents.entries.firstOrNull { it.value === content }?.key

    /**
     * null when nothing is selected or when the selected tab is not a chat.
     */
    private fun selectedChatId(): Int? = toolWindow.contentManager.selectedContent?.let { chatIdOf(it) }

    /**
     * Tab names are cut to TAB_TITLE_LENGTH characters; the session list shows the whole title.
     */
    private fun tabTitle(chat: ChatState.Chat): String {
        val title = chat.title.ifBlank { MyBundle.message("toolWindow.chat.newTitle") }
        // Example: a 30-character title keeps its first 28 characters, minus trailing spaces,
        // followed by "…".
        return if (title.length <= TAB_TITLE_LENGTH) title else title.take(TAB_TITLE_LENGTH).trimEnd() + "…"
    }

    /**
     * Today's chats show the time ("14:05"), this year's the day ("3 Mar"), older ones the year too.
     * A chat never updated shows nothing.
     */
    private fun formatUpdatedAt(updatedAt: Long): String {
        // 0, the value of a chat that was never updated, and negative values show nothing.
        if (updatedAt <= 0L) return ""
        val zone = ZoneId.systemDefault()
        val time = Instant.ofEpochMilli(updatedAt).atZone(zone)
        val today = LocalDate.now(zone)
        val pattern = when {
            // "Today" is judged in the system time zone, the same zone used to convert the
            // timestamp.
            time.toLocalDate() == today -> "HH:mm"
            time.year == today.year -> "d MMM"
            else -> "d MMM yyyy"
        }
        // ofPattern uses the default locale, so month names follow it.
        return time.format(DateTimeFormatter.ofPattern(pattern))
    }

    private fun onEdt(block: () -> Unit) {
        // Runs the block at once on the EDT, and otherwise queues it there. Controller callbacks
        // therefore touch Swing and ChatState only on that thread.
        if (SwingUtilities.isEventDispatchThread()) block() else SwingUtilities.invokeLater(block)
    }

    private inner class NewChatAction : DumbAwareAction(
        MyBundle.message("toolWindow.action.newChat.text"),
        MyBundle.message("toolWindow.action.newChat.description"),
        Icons.newChat,
    ) {
        override fun actionPerformed(e: AnActionEvent) {
            newChat()
        }
    }

    private inner class ShowSessionsAction : DumbAwareAction(
        MyBundle.message("toolWindow.action.sessions.text"),
        MyBundle.message("toolWindow.action.sessions.description"),
        Icons.history,
    ) {
        override fun actionPerformed(e: AnActionEvent) {
            // Selecting the list fires selectionChanged, which rebuilds the list if it is dirty.
            toolWindow.contentManager.setSelectedContent(sessionsContent, true)
        }
    }

    /**
     * Enabled while a chat tab is selected.
     */
    private inner class OpenInEditorAction : DumbAwareAction(
        MyBundle.message("toolWindow.action.openInEditor.text"),
        MyBundle.message("toolWindow.action.openInEditor.description"),
        Icons.openInEditor,
    ) {
        override fun actionPerformed(e: AnActionEvent) {
            selectedChatId()?.let { openInEditor(it) }
        }

        override fun update(e: AnActionEvent) {
            // Disabled on the Chats and benchmark tabs and when nothing is selected.
            e.presentation.isEnabled = selectedChatId() != null
        }

        /**
         * update reads the content manager's selection, so it runs on the EDT.
         */
        override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT
    }

    private companion object {
        /**
         * Limit in characters, not pixels, used by tabTitle.
         */
        const val TAB_TITLE_LENGTH = 28

        /**
         * SessionBubble paints the same dark row in light and dark themes, so its texts are light
         * in both.
         */
        val SESSION_TITLE_COLOR = JBColor.namedColor("Cod3.Chat.Session.Foreground", JBColor(0xDFE1E5, 0xDFE1E5))
        /**
         * The same colour is given for light and dark themes, unless the theme defines the named
         * key.
         */
        val SESSION_TIME_COLOR = JBColor.namedColor("Cod3.Chat.Session.InfoForeground", JBColor(0x9DA0A8, 0x9DA0A8))
    }
}

/**
 * The session rows, one under the other. It always takes the viewport's width, so the rows
 * shorten their titles to fit instead of running past the right edge.
 */
private class SessionListPanel : JPanel(VerticalLayout(JBUI.scale(8))), Scrollable {
    /**
     * The viewport starts at the panel's preferred size.
     */
    override fun getPreferredScrollableViewportSize(): Dimension = preferredSize

    override fun getScrollableUnitIncrement(visibleRect: Rectangle, orientation: Int, direction: Int): Int =
        JBUI.scale(16)

    /**
     * One page of scrolling equals the visible height, and is never 0 even for an empty rectangle.
     */
    override fun getScrollableBlockIncrement(visibleRect: Rectangle, orientation: Int, direction: Int): Int =
        visibleRect.height.coerceAtLeast(1)

    override fun getScrollableTracksViewportWidth(): Boolean = true

    /**
     * The panel keeps its preferred height, so a long list scrolls vertically.
     */
    override fun getScrollableTracksViewportHeight(): Boolean = false
}

private fun ChatState.Chat.Message.toChatMessage(): ChatMessage =
    ChatMessage(
        role = ChatRole.entries.firstOrNull { it.name == role } ?: ChatRole.USER,
        content = text,
        attachments = attachments.map { it.toChatAttachment() },
    )

/**
 * Icons are not stored; an attachment with a path gets its file type's icon back.
 */
private fun ChatState.Chat.Attachment.toChatAttachment(): ChatAttachment =
    ChatAttachment(
        title = title,
        content = content,
        icon = navigationPath?.let { FileTypeManager.getInstance().getFileTypeByFileName(File(it).name).icon },
        navigationPath = navigationPath,
        startOffset = startOffset,
        endOffset = endOffset,
    )

private fun ChatMessage.toStateMessage(): ChatState.Chat.Message =
    ChatState.Chat.Message(
        role = role.name,
        text = content,
        attachments = attachments.map {
            // The icon is not stored; toChatAttachment rebuilds it from the path.
            ChatState.Chat.Attachment(
                title = it.title,
                content = it.content,
                navigationPath = it.navigationPath,
                startOffset = it.startOffset,
                endOffset = it.endOffset,
            )
        },
    )

/**
 * A stored finish time of 0 means the workflow had not finished.
 */
private fun ChatState.Chat.AgentWorkflow.toHistory(): AgentWorkflowHistory =
    AgentWorkflowHistory(
        insertAfterMessage = insertAfterMessage,
        toolCalls = toolCalls.map {
            ToolCallViewModel(
                id = it.id,
                name = it.name,
                title = it.title,
                statusText = it.statusText,
                arguments = it.arguments,
                output = it.output,
                createdAt = it.createdAt,
                updatedAt = it.updatedAt,
            )
        }.toMutableList(),
        finished = finished,
        startedAt = startedAt,
        updatedAt = maxOf(startedAt, updatedAt),
        finishedAt = finishedAt.takeIf { it > 0L },
    )

private fun AgentWorkflowHistory.toStateWorkflow(): ChatState.Chat.AgentWorkflow =
    ChatState.Chat.AgentWorkflow(
        insertAfterMessage = insertAfterMessage,
        finished = finished,
        toolCalls = toolCalls.map {
            ChatState.Chat.AgentWorkflow.AgentToolCall(
                id = it.id,
                title = it.title,
                name = it.name,
                statusText = it.statusText,
                arguments = it.arguments,
                output = it.output,
                createdAt = it.createdAt,
                updatedAt = it.updatedAt,
            )
        }.toMutableList(),
        startedAt = startedAt,
        updatedAt = updatedAt,
        finishedAt = finishedAt ?: 0L,
    )
