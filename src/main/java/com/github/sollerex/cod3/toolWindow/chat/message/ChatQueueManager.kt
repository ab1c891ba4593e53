/*
 * Holds chat messages that wait while the chat is busy, and shows them as a panel of rows with
 * send-next, remove and menu actions. The deque is passed in and shared with the caller.
 * enqueueMessage appends to its tail, dispatchNextQueuedMessage drains it from the head through
 * the sendQueuedMessage callback, and the row actions reorder or delete entries by id. Every
 * change calls refreshQueuedMessagesUi, which later rebuilds all rows on the Swing event thread.
 * createPanel must run first, because until it sets the panel fields every refresh does nothing.
 */
package com.github.sollerex.cod3.toolWindow.chat.message

import com.github.sollerex.cod3.MyBundle
import com.github.sollerex.cod3.features.FeatureFlags
import com.github.sollerex.cod3.toolWindow.chat.model.ChatAttachment
import com.github.sollerex.cod3.toolWindow.chat.model.QueuedMessage
import com.github.sollerex.cod3.toolWindow.chat.ui.TwoLineEllipsisLabel
import com.intellij.icons.AllIcons
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.registry.RegistryValue
import com.intellij.openapi.util.registry.RegistryValueListener
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBPanel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.AlphaComposite
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.util.ArrayDeque
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.ScrollPaneConstants
import javax.swing.SwingUtilities

/**
 * Dispatch is driven by the callbacks: sendQueuedMessage returns false when a message was not
 * sent, and isBusy is polled before and after each send to decide whether to keep draining.
 */
class ChatQueueManager(
    private val project: Project,
    private val pendingMessages: ArrayDeque<QueuedMessage>,
    private val sendQueuedMessage: (QueuedMessage) -> Boolean,
    private val isBusy: () -> Boolean,
    private val clearInputEditor: () -> Unit,
    private val logDebug: (String) -> Unit,
) {

    /**
     * These panels stay null until createPanel runs, and refreshQueuedMessagesUi treats all three
     * being set as the sign that the UI exists.
     */
    private var queuedMessagesContainer: JPanel? = null
    private var queuedMessagesListPanel: JPanel? = null
    private var queuedMessagesOuterContainer: JPanel? = null

    /**
     * Each color reads a theme key first and falls back to the given light and dark values.
     */
    private val queuedSeparatorColor: Color = JBColor.namedColor("Cod3.Chat.Queue.Separator", JBColor(0x333840, 0x333840))
    private val queuedTextColor: Color = JBColor.namedColor("Cod3.Chat.Queue.Text", JBColor(0xB8BDC7, 0xAEB4BE))
    private val queuedSteerFillColor: Color = JBColor.namedColor("Cod3.Chat.Queue.SteerFill", JBColor(0x3C414A, 0x3A3F48))

    /**
     * Keeps the registry listeners from being added a second time if createPanel is called again.
     */
    private var debugRegistryListenersInstalled = false

    /**
     * Nests the list panel in a vertical-only scroll pane, that in a container, and that in a
     * padded outer panel, which is returned hidden.
     */
    fun createPanel(): JComponent {
        queuedMessagesListPanel = object : JBPanel<JBPanel<*>>(GridBagLayout()) {
            // Width is unbounded but height is capped at the preferred height, so a parent that
            // honors maximum size cannot stretch the list taller than its rows.
            override fun getMaximumSize(): Dimension {
                val pref = preferredSize
                return Dimension(Int.MAX_VALUE, pref.height)
            }
        }.apply {
            isOpaque = false
            border = JBUI.Borders.empty(2, 8, 0, 4)
        }

        queuedMessagesContainer = JBPanel<JBPanel<*>>(BorderLayout()).apply {
            isOpaque = false
            add(JScrollPane(queuedMessagesListPanel!!).apply {
                isOpaque = false
                viewport.isOpaque = false
                border = JBUI.Borders.empty(2, 0, 0, 0)
                verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
                // Horizontal scrolling is off, so rows must fit the viewport width.
                horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
                viewportBorder = null
            }, BorderLayout.CENTER)
        }

        queuedMessagesOuterContainer = JPanel(BorderLayout()).apply {
            isOpaque = false
            border = JBUI.Borders.empty(0, 4, 0, 4)
            add(queuedMessagesContainer!!, BorderLayout.CENTER)
            isVisible = false
        }

        // Listeners go in first, then one refresh so an already non-empty deque shows at once.
        installDebugRegistryListeners()
        refreshQueuedMessagesUi()
        return queuedMessagesOuterContainer!!
    }

    /**
     * Returns false only when the trimmed text is empty and there are no attachments; for example
     * "   " with no attachments is rejected and the input is left as it is. Each attachment is
     * stored as its own copy, so the queued entry does not share instances with the caller's list.
     */
    fun enqueueMessage(text: String, attachments: List<ChatAttachment>, includeAutoContext: Boolean, clearInput: Boolean): Boolean {
        val normalized = text.trim()
        if (normalized.isEmpty() && attachments.isEmpty()) return false // nothing to send
        pendingMessages.addLast(
            QueuedMessage(
                text = normalized,
                attachments = attachments.map { it.copy() },
                includeAutoContext = includeAutoContext,
            )
        )
        refreshQueuedMessagesUi()
        if (clearInput) {
            clearInputEditor()
        }
        logDebug("queued message len=${normalized.length} attachments=${attachments.size} pending=${pendingMessages.size}")
        return true
    }

    /**
     * Pops from the head until a send leaves the chat busy or the deque empties. A false from
     * sendQueuedMessage skips that message, and a true that starts no job moves on to the next
     * one. Example: with [A, B, C], A returns false and B returns true and makes isBusy true, so C
     * stays queued.
     */
    fun dispatchNextQueuedMessage() {
        if (project.isDisposed) return
        if (isBusy()) return
        while (!isBusy()) {
            if (pendingMessages.isEmpty()) return
            val queued = pendingMessages.removeFirst()
            // Refreshing before the send removes the row even when the send starts a job and the
            // loop returns.
            refreshQueuedMessagesUi()
            if (!sendQueuedMessage(queued)) {
                logDebug("skipped queued message len=${queued.text.length}; remaining=${pendingMessages.size}")
                continue
            }
            if (isBusy()) {
                logDebug("dispatched queued message; remaining=${pendingMessages.size}")
                return
            } else {
                logDebug("processed queued message without starting job; remaining=${pendingMessages.size}")
            }
        }
    }

    /**
     * Returns at once before createPanel. Otherwise it posts the rebuild to the event thread and
     * checks the fields again there, since that work runs later.
     */
    private fun refreshQueuedMessagesUi() {
        if (queuedMessagesContainer == null || queuedMessagesListPanel == null || queuedMessagesOuterContainer == null) return
        SwingUtilities.invokeLater {
            if (queuedMessagesContainer == null || queuedMessagesListPanel == null || queuedMessagesOuterContainer == null) return@invokeLater

            queuedMessagesListPanel!!.removeAll()

            // Sample rows are shown only when the debug queue UI is enabled and nothing is queued
            val renderQueue = if (FeatureFlags.debugQueueUiEnabled() && pendingMessages.isEmpty()) {
                debugTemplateQueue()
            } else {
                emptyList()
            }.ifEmpty { pendingMessages.toList() }
            val rowCount = renderQueue.size

            // The constraints added below are GridBagConstraints, so GridBagLayout is put back if
            // something replaced it.
            if (queuedMessagesListPanel!!.layout !is GridBagLayout) {
                queuedMessagesListPanel!!.layout = GridBagLayout()
            }

            // Dividers take grid rows too, so n messages use 2n-1 rows; for example, 3 messages
            // fill rows 0 to 4.
            var row = 0
            renderQueue.forEachIndexed { index, queued ->
                queuedMessagesListPanel!!.add(buildQueuedMessageRow(index, rowCount, queued), queuedGridConstraints(row++))
                if (index != rowCount - 1) {
                    queuedMessagesListPanel!!.add(buildQueuedDivider(), queuedGridConstraints(row++))
                }
            }

            // A visibility change alters the parent's layout, so the parent is revalidated and
            // repainted as well.
            queuedMessagesOuterContainer!!.isVisible = renderQueue.isNotEmpty()
            queuedMessagesOuterContainer!!.revalidate()
            queuedMessagesOuterContainer!!.repaint()
            queuedMessagesOuterContainer!!.parent?.revalidate()
            queuedMessagesOuterContainer!!.parent?.repaint()
        }
    }

    /**
     * The project is passed as the parent disposable, so both listeners are removed when the
     * project is disposed. A change to either key only triggers a refresh.
     */
    private fun installDebugRegistryListeners() {
        if (debugRegistryListenersInstalled) return
        debugRegistryListenersInstalled = true
        val listener = object : RegistryValueListener {
            override fun afterValueChanged(value: RegistryValue) {
                refreshQueuedMessagesUi()
            }
        }
        Registry.get("cod3.debug.ui.queues").addListener(listener, project)
        Registry.get("cod3.debug.ui.queue").addListener(listener, project)
    }

    /**
     * These samples are never added to the deque. Because they only show while it is empty, their
     * buttons find no matching id and change nothing.
     */
    private fun debugTemplateQueue(): List<QueuedMessage> = listOf(
        QueuedMessage(text = "Refactor chat renderer to split markdown and tool events.", attachments = emptyList(), includeAutoContext = true),
        QueuedMessage(text = "Generate tests for queue reordering and removal edge cases.", attachments = emptyList(), includeAutoContext = false),
        QueuedMessage(text = "Summarize pending API changes for release notes.", attachments = listOf(ChatAttachment("CHANGELOG.md", "Release draft context", null, null, null, null)), includeAutoContext = false),
    )

    /**
     * The line is one scaled pixel high, and the border's left and right insets shorten it.
     */
    private fun buildQueuedDivider(): JComponent {
        return object : JComponent() {
            init {
                isOpaque = false
                val h = JBUI.scale(1)
                preferredSize = Dimension(0, h)
                minimumSize = Dimension(0, h)
                maximumSize = Dimension(Int.MAX_VALUE, h)
                border = JBUI.Borders.empty(0, JBUI.scale(4), 0, JBUI.scale(10))
            }

            override fun paintComponent(g: Graphics) {
                val g2 = g.create() as Graphics2D
                try {
                    // Drawn at 22% opacity over whatever lies beneath.
                    g2.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.22f)
                    g2.color = queuedSeparatorColor
                    val y = height / 2
                    val ins = insets
                    g2.drawLine(ins.left, y, width - ins.right - 1, y)
                } finally {
                    g2.dispose()
                }
            }
        }
    }

    /**
     * The index decides the send button: index 0 is already next, so its button is disabled and
     * its menu omits "send next".
     */
    private fun buildQueuedMessageRow(index: Int, total: Int, queued: QueuedMessage): JComponent {
        return object : JPanel(BorderLayout(JBUI.scale(8), 0)) {
            init {
                isOpaque = false
                border = JBUI.Borders.empty(2, 0)
            }

            override fun getMaximumSize(): Dimension {
                val pref = preferredSize
                return Dimension(Int.MAX_VALUE, pref.height)
            }
        }.apply {
            val preview = queuedMessagePreview(queued)
            val label = TwoLineEllipsisLabel(preview).apply {
                foreground = queuedTextColor
                // One point smaller than the label font but never below 10; for example, 13
                // becomes 12 and 10.5 becomes 10.
                font = UIUtil.getLabelFont().deriveFont((UIUtil.getLabelFont().size2D - 1f).coerceAtLeast(10f))
                // The tooltip shows the whole text, while the preview collapses whitespace and may
                // be cut short.
                toolTipText = queued.text
            }

            val actions = JPanel().apply {
                isOpaque = false
                layout = BoxLayout(this, BoxLayout.X_AXIS)
                alignmentY = Component.CENTER_ALIGNMENT
            }

            val sendBtn = createQueueActionButton(
                text = MyBundle.message("chat.queue.button.send"),
                tooltip = if (index > 0) MyBundle.message("chat.queue.tooltip.sendNext") else MyBundle.message("chat.queue.tooltip.alreadyNext"),
                filled = true,
                onClick = { if (index > 0) moveQueuedMessageToFront(queued.id) }
            ).apply { isEnabled = index > 0 }

            actions.add(sendBtn)
            actions.add(Box.createHorizontalStrut(JBUI.scale(6)))
            actions.add(createQueueActionButton(
                icon = AllIcons.Actions.GC,
                tooltip = MyBundle.message("chat.queue.tooltip.remove"),
                onClick = { removeQueuedMessage(queued.id) }
            ))
            actions.add(Box.createHorizontalStrut(JBUI.scale(4)))
            actions.add(createQueueActionButton(
                icon = AllIcons.Actions.More,
                tooltip = MyBundle.message("chat.queue.tooltip.more"),
                onClick = { anchor ->
                    showQueuedMessageMenu(anchor, queued.id, index > 0)
                }
            ))

            add(label, BorderLayout.CENTER)
            add(actions, BorderLayout.EAST)
        }
    }

    private fun showQueuedMessageMenu(source: JComponent, messageId: String, canSteer: Boolean) {
        val menu = JPopupMenu()
        if (canSteer) {
            menu.add(JMenuItem(MyBundle.message("chat.queue.menu.sendNext")).apply {
                addActionListener { moveQueuedMessageToFront(messageId) }
            })
        }
        menu.add(JMenuItem(MyBundle.message("chat.queue.menu.remove")).apply {
            addActionListener { removeQueuedMessage(messageId) }
        })
        menu.show(source, 0, source.height)
    }

    private fun createQueueActionButton(
        text: String? = null,
        icon: Icon? = null,
        tooltip: String? = null,
        filled: Boolean = false,
        onClick: (JComponent) -> Unit,
    ): JButton {
        val iconOnly = icon != null && text.isNullOrBlank()
        val targetHeight = JBUI.scale(20)
        return object : JButton(text ?: "") {
            init {
                this.icon = icon
                toolTipText = tooltip
                isFocusPainted = false
                border = JBUI.Borders.empty(0, 8)
                font = UIUtil.getButtonFont().deriveFont(if (iconOnly) 11f else 10f)
                isContentAreaFilled = false
                isBorderPainted = false
                isOpaque = false
                // Keeps the natural width that Swing computes from text, icon and border, and
                // fixes only the height.
                preferredSize = Dimension(preferredSize.width, targetHeight)
                // Icon-only buttons get a wider minimum, 24 rather than 20, and a larger font, 11
                // rather than 10.
                minimumSize = Dimension(JBUI.scale(if (iconOnly) 24 else 20), targetHeight)
                this.alignmentY = Component.CENTER_ALIGNMENT
                this.foreground = queuedTextColor
                // Passes the button itself, so the menu button's popup can be anchored under it.
                addActionListener { onClick(this) }
            }

            override fun paintComponent(g: Graphics) {
                val g2 = g.create() as Graphics2D
                try {
                    // Only enabled filled buttons get the oval, so the disabled send button in the
                    // first row has none. The oval is drawn before super so the label paints on
                    // top of it.
                    if (filled && isEnabled) {
                        g2.color = queuedSteerFillColor
                        g2.fillOval(0, 0, width, height)
                    }
                    super.paintComponent(g2)
                } finally {
                    g2.dispose()
                }
            }
        }
    }

    /**
     * Uses the text if it is not blank, otherwise a placeholder. Whitespace runs are collapsed and
     * an attachment count is added; for example "fix\n  bug" with 2 attachments becomes "fix bug ·
     * 2 attachments".
     */
    private fun queuedMessagePreview(queued: QueuedMessage): String {
        val raw = when {
            queued.text.isNotBlank() -> queued.text
            queued.attachments.isNotEmpty() -> "Queued message with attachments"
            else -> "Queued message"
        }
        val compact = raw.replace(Regex("\\s+"), " ").trim()
        if (queued.attachments.isEmpty()) return compact
        val attSuffix = if (queued.attachments.size == 1) " · 1 attachment" else " · ${queued.attachments.size} attachments"
        return compact + attSuffix
    }

    /**
     * Takes out the first entry with this id and puts it back at the head. An unknown id changes
     * nothing and causes no refresh. Nothing is sent here, so the message waits for the next
     * dispatch.
     */
    private fun moveQueuedMessageToFront(messageId: String) {
        val iterator = pendingMessages.iterator()
        var picked: QueuedMessage? = null
        while (iterator.hasNext()) {
            val candidate = iterator.next()
            if (candidate.id == messageId) {
                picked = candidate
                iterator.remove()
                break
            }
        }
        if (picked == null) return
        pendingMessages.addFirst(picked)
        refreshQueuedMessagesUi()
    }

    /**
     * Removes only the first entry with this id, and refreshes only if one was found.
     */
    private fun removeQueuedMessage(messageId: String) {
        val iterator = pendingMessages.iterator()
        var removed = false
        while (iterator.hasNext()) {
            val candidate = iterator.next()
            if (candidate.id == messageId) {
                iterator.remove()
                removed = true
                break
            }
        }
        if (removed) {
            refreshQueuedMessagesUi()
        }
    }

    /**
     * Builds a single column in which each row spans the full width with weightx 1. weighty and
     * fill can be overridden, but every call here uses the defaults.
     */
    private fun queuedGridConstraints(
        row: Int,
        weighty: Double = 0.0,
        fill: Int = GridBagConstraints.HORIZONTAL,
    ): GridBagConstraints = GridBagConstraints().apply {
        gridx = 0
        gridy = row
        weightx = 1.0
        this.weighty = weighty
        this.fill = fill
        anchor = GridBagConstraints.NORTHWEST
        insets = Insets(0, 0, 0, 0)
    }
}
