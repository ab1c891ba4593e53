/*
 * Decides whether an agent tool call may run, based on the agent mode. Chat mode refuses, auto
 * mode allows, and confirm mode asks the user. On the UI dispatch thread it asks with a modal
 * yes/no dialog. From any other thread it posts an inline bubble with Allow and Decline buttons
 * through invokeLater, then blocks the caller on a CompletableFuture for up to 20 seconds. The
 * bubble goes into the current agent flow panel when that panel accepts it, otherwise into the
 * chat message container as a rounded standalone panel; the first button click completes the
 * future and removes the bubble.
 */
package com.github.sollerex.cod3.toolWindow.chat.message

import com.github.sollerex.cod3.MyBundle
import com.github.sollerex.cod3.toolWindow.chat.model.AgentMode
import com.github.sollerex.cod3.toolWindow.chat.ui.AgentFlowPanel
import com.github.sollerex.cod3.toolWindow.chat.ui.ChatMessageContainer
import com.github.sollerex.cod3.toolWindow.chat.util.refreshPanel
import com.github.sollerex.cod3.toolWindow.chat.util.scrollToBottom
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil

import java.awt.BorderLayout
import java.awt.Component
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.SwingUtilities

/**
 * currentAgentFlowPanel is a supplier called each time a bubble is built, so it sees whichever
 * panel is current at that moment; logDebug receives every tool-info note and approval result.
 */
class ChatToolApprovalHandler(
    private val project: Project,
    private val logger: Logger,
    private val messageContainer: ChatMessageContainer,
    private val scroll: JScrollPane,
    private val currentAgentFlowPanel: () -> AgentFlowPanel?,
    private val logDebug: (String) -> Unit,
) {
    /**
     * A null toolName becomes a generic localized label, which is then used in messages and in the
     * danger check. Returns true in AGENT_AUTO, false in CHAT, and in AGENT_CONFIRM only when the
     * user approves.
     */
    fun shouldExecuteTool(agentMode: AgentMode, toolName: String?, args: Map<String, String>?): Boolean {
        val name = toolName ?: MyBundle.message("chat.toolApproval.genericTool")
        val dangerous = isDangerousTool(name)
        return when (agentMode) {
            AgentMode.CHAT -> {
                appendToolInfo(MyBundle.message("chat.toolApproval.info.skippedInChatMode", name))
                false
            }

            AgentMode.AGENT_CONFIRM -> {
                val promptText = buildApprovalPrompt(name, args)
                val app = ApplicationManager.getApplication()
                // The inline path blocks on a future that only a UI-thread runnable can complete.
                // On the dispatch thread it would wait out the full timeout and decline, so there
                // the modal dialog is used instead.
                val inline = !app.isDispatchThread
                val approved = if (inline) {
                    requestInlineToolApproval(name, args, dangerous)
                } else {
                    showApprovalDialog(promptText)
                }
                // Only the dialog path notes a decline here; the inline path logs its own result,
                // including timeouts.
                if (!approved && !inline) {
                    appendToolInfo(MyBundle.message("chat.toolApproval.info.declined", name))
                }
                approved
            }

            AgentMode.AGENT_AUTO -> true
        }
    }

    /**
     * Nothing is added to the chat UI; the text only goes to the debug callback with a
     * "tool-info:" prefix.
     */
    private fun appendToolInfo(text: String) {
        logDebug("tool-info: $text")
    }

    private fun showApprovalDialog(prompt: String): Boolean {
        val app = ApplicationManager.getApplication()
        val showDialog = {
            Messages.showYesNoDialog(
                project,
                prompt,
                MyBundle.message("chat.toolApproval.dialog.title"),
                Messages.getYesButton(),
                Messages.getNoButton(),
                null
            )
        }
        // When called from shouldExecuteTool this is always the dispatch thread. The other branch
        // supports callers on background threads.
        val choice =
            if (app.isDispatchThread) showDialog() else {
                // Stays NO if the dialog never sets it, so an undelivered answer counts as a
                // refusal.
                var selection = Messages.NO
                // ModalityState.any() lets the dialog open even while another modal dialog is
                // showing.
                app.invokeAndWait({ selection = showDialog() }, ModalityState.any())
                selection
            }
        logDebug("approval dialog result=${choice == Messages.YES}")
        return choice == Messages.YES
    }

    private fun buildApprovalPrompt(toolName: String, args: Map<String, String>?): String {
        // Each entry becomes one "key: value" line, e.g. {path=a.txt, mode=w} gives "path:
        // a.txt\nmode: w". A null map or an empty map gives no arguments section.
        val detail = args?.entries?.joinToString("\n") { formatEntry(it) }?.takeIf { it.isNotBlank() }
        return buildString {
            appendLine(MyBundle.message("chat.toolApproval.prompt.request", toolName))
            detail?.let {
                appendLine()
                appendLine(MyBundle.message("chat.toolApproval.prompt.arguments"))
                appendLine(it)
            }
            appendLine()
            append(MyBundle.message("chat.toolApproval.prompt.allowExecution"))
        }
    }

    /**
     * Case-insensitive match against five fixed names. The result only adds a suffix to the inline
     * header; it does not change whether approval is requested.
     */
    private fun isDangerousTool(toolName: String): Boolean {
        return toolName.equals("run_command", ignoreCase = true) ||
                toolName.equals("write_file", ignoreCase = true) ||
                toolName.equals("edit_file", ignoreCase = true) ||
                toolName.equals("multi_edit_file", ignoreCase = true) ||
                toolName.equals("view_file", ignoreCase = true)
    }

    private fun requestInlineToolApproval(toolName: String, args: Map<String, String>?, danger: Boolean): Boolean {
        val future = CompletableFuture<Boolean>()
        ApplicationManager.getApplication().invokeLater {
            val bubble = JPanel().apply {
                border = JBUI.Borders.empty(6)
                isOpaque = false
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
                alignmentX = Component.LEFT_ALIGNMENT
            }
            // The tool name is placed inside an HTML label, so it is escaped to keep markup
            // characters from being rendered.
            val safeTool = StringUtil.escapeXmlEntities(toolName)
            val riskLabel = if (danger) MyBundle.message("chat.toolApproval.inline.requiresApprovalSuffix") else ""
            val header = JBLabel("<html>${MyBundle.message("chat.toolApproval.inline.requestHtml", safeTool, riskLabel)}</html>")
            header.foreground = UIUtil.getLabelForeground()
            header.alignmentX = Component.LEFT_ALIGNMENT
            bubble.add(header)
            args?.takeIf { it.isNotEmpty() }?.let {
                val detailsHtml = formatArgumentsHtml(it)
                val details = JBLabel("<html>$detailsHtml</html>")
                details.border = JBUI.Borders.emptyTop(4)
                details.foreground = UIUtil.getLabelInfoForeground()
                details.alignmentX = Component.LEFT_ALIGNMENT
                bubble.add(details)
            }

            val buttonsPanel = JPanel(BorderLayout()).apply {
                isOpaque = false
            }
            val approveButton = JButton(MyBundle.message("chat.toolApproval.button.allow")).apply {
                isOpaque = false
                // Uses the theme's focus colour when it is defined, otherwise a fixed light or
                // dark blue.
                putClientProperty("JButton.backgroundColor", JBColor.namedColor("UI.focusColor", JBColor(0x3574F0, 0x548AF7)))
            }
            val declineButton = JButton(MyBundle.message("chat.toolApproval.button.decline")).apply {
                isOpaque = false
                putClientProperty("JButton.backgroundColor", background)
            }
            val buttonsRow = JPanel(FlowLayout(FlowLayout.RIGHT, 0, 0)).apply {
                isOpaque = false
                add(approveButton)
                add(Box.createHorizontalStrut(6))
                add(declineButton)
            }
            buttonsPanel.add(buttonsRow, BorderLayout.SOUTH)
            buttonsPanel.alignmentX = Component.LEFT_ALIGNMENT
            bubble.add(buttonsPanel)

            val container = this@ChatToolApprovalHandler
            container.currentAgentFlowPanel()?.let { panel ->
                panel.setWorking()
                // addEntry may return null. In that case control falls through to the standalone
                // bubble below.
                val entry = panel.addEntry(bubble)
                if (entry != null) {
                    approveButton.addActionListener { complete(future, approveButton, declineButton, buttonsPanel, entry, this, true) }
                    declineButton.addActionListener { complete(future, approveButton, declineButton, buttonsPanel, entry, this, false) }
                    // Skips the standalone bubble, so each request is shown in only one place.
                    return@invokeLater
                }
            }
            // No agent flow panel available: show the request as a standalone bubble in the chat.
            val holder = object : JPanel(BorderLayout()) {
                init {
                    isOpaque = false
                    border = JBUI.Borders.empty(6, 6, 0, 0)
                    add(bubble, BorderLayout.CENTER)
                    alignmentX = Component.LEFT_ALIGNMENT
                }

                // The holder is non-opaque, so this rounded fill is its only background; the
                // children are painted over it afterwards.
                override fun paintComponent(g: Graphics) {
                    val g2 = g.create() as Graphics2D
                    try {
                        g2.color = JBColor(0xEBF0FF, 0x353944)
                        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                        g2.fillRoundRect(0, 0, width, height, 24, 24)
                    } finally {
                        g2.dispose()
                    }
                    super.paintComponent(g)
                }
            }
            container.messageContainer.add(holder)
            container.messageContainer.refreshPanel()
            scrollToBottom(container.scroll)
            // The whole holder is passed as the container, so completing removes the rounded panel
            // and not only the inner bubble.
            approveButton.addActionListener { complete(future, approveButton, declineButton, buttonsPanel, holder, this, true) }
            declineButton.addActionListener { complete(future, approveButton, declineButton, buttonsPanel, holder, this, false) }
        }

        return try {
            // Any click within 20 seconds returns its choice. A timeout, an interrupt or any other
            // failure is treated as a decline.
            val approved = future.get(20, TimeUnit.SECONDS)
            logDebug("inline approval result=$approved for $toolName")
            approved
        } catch (e: InterruptedException) {
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt()
            false
        } catch (e: TimeoutException) {
            logger.warn("Inline approval timeout for $toolName")
            false
        } catch (e: Exception) {
            logger.warn("Tool approval bubble failed for $toolName", e)
            false
        }
    }

    private fun formatArgumentsHtml(args: Map<String, String>): String {
        return buildString {
            append("<b>${MyBundle.message("chat.toolApproval.prompt.arguments")}</b><br/>")
            append(args.entries.joinToString("<br/>") { formatArgumentEntry(it) })
        }
    }

    private fun formatEntry(entry: Map.Entry<String, String>): String {
        return "${entry.key}: ${entry.value}"
    }

    private fun complete(
        future: CompletableFuture<Boolean>,
        approve: JButton,
        decline: JButton,
        buttonsPanel: JPanel,
        container: JComponent,
        owner: ChatToolApprovalHandler,
        value: Boolean
    ) {
        // A second click that arrives after the first has completed the future does nothing.
        if (future.isDone) return
        approve.isEnabled = false
        decline.isEnabled = false
        buttonsPanel.isVisible = false
        // Removal is deferred to a later UI event, so the component is not removed while its own
        // button's action is still running.
        SwingUtilities.invokeLater {
            val parent = container.parent
            if (parent != null) {
                parent.remove(container)
            }
            owner.messageContainer.refreshPanel()
            scrollToBottom(owner.scroll)
        }
        // Completing the future releases the thread blocked in requestInlineToolApproval with this
        // choice.
        future.complete(value)
    }

    private fun formatArgumentEntry(entry: Map.Entry<String, String>): String {
        // Both key and value are escaped because they go into an HTML label, unlike the plain
        // "key: value" text that formatEntry builds for the dialog.
        val key = StringUtil.escapeXmlEntities(entry.key)
        val value = StringUtil.escapeXmlEntities(entry.value)
        return "<code>$key</code>: $value"
    }
}
