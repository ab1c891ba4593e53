package com.github.sollerex.cod3.toolWindow.chat.session

import com.github.sollerex.cod3.MyBundle
import com.github.sollerex.cod3.acp.AcpAuthErrorParser
import com.github.sollerex.cod3.acp.AcpClientService
import com.github.sollerex.cod3.toolWindow.chat.model.AgentStreamUiState
import com.github.sollerex.cod3.toolWindow.chat.model.ChatAttachment
import com.github.sollerex.cod3.toolWindow.chat.model.ChatRole
import com.github.sollerex.cod3.toolWindow.chat.ui.ChatMessageContainer
import com.github.sollerex.cod3.toolWindow.chat.util.formatMessageWithAttachments
import com.github.sollerex.cod3.toolWindow.chat.util.appendAssistantBubble
import com.github.sollerex.cod3.toolWindow.chat.util.addChatBubble
import com.github.sollerex.cod3.toolWindow.chat.util.canScrollDown
import com.github.sollerex.cod3.toolWindow.chat.util.isScrollNearBottom
import com.github.sollerex.cod3.toolWindow.chat.util.refreshPanel
import com.github.sollerex.cod3.toolWindow.chat.util.scrollToBottom
import com.github.sollerex.cod3.ui.components.popup.ReferencePopupProvider
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.components.panels.VerticalLayout
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.Component
import java.awt.Cursor
import java.nio.file.Path
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.SwingUtilities

class ChatController(
    private val project: Project,
    private val chatIndex: Int,
    private val onHistoryChanged: () -> Unit,
) {
    private lateinit var messageContainer: ChatMessageContainer
    private lateinit var scroll: JScrollPane
    private lateinit var scrollOverlayPanel: JPanel
    private lateinit var scrollDownButton: JButton
    private lateinit var referencePopupProvider: ReferencePopupProvider
    private var acpAuthMessageBubble: JPanel? = null
    private var acpAuthPersistedMessage: String? = null

    /**
     * This runs before the button exists, so it returns quietly in that case. The button shows
     * only when the content overflows and the view is away from the bottom. Unchanged visibility
     * skips relayout.
     */
    private fun updateScrollDownButtonVisibility() {
        if (!::scrollDownButton.isInitialized) {
            return
        }
        val shouldShow = canScrollDown(scroll) && !isScrollNearBottom(scroll)
        if (scrollDownButton.isVisible == shouldShow) {
            return
        }
        scrollDownButton.isVisible = shouldShow
        if (::scrollOverlayPanel.isInitialized) {
            scrollOverlayPanel.revalidate()
            scrollOverlayPanel.repaint()
        }
    }

    private fun updateBudgetIndicator(pendingText: String = "", assistantPreviewText: String? = null) {
        contextStatusBar.updateBudgetIndicator(
            pendingText = pendingText,
            assistantPreviewText = assistantPreviewText,
        )
    }

    /**
     * Inline sends add no automatic context and leave the input editor text as it is.
     */
    internal fun sendInlineMessage(text: String, attachments: List<ChatAttachment>) {
        sendMessageInternal(text, attachments, includeAutoContext = false, clearInput = false)
    }

    internal fun setInlineModel(modelId: String?) {
        // A null or blank id is ignored, and reselecting the current model does nothing.
        val resolved = modelId?.takeIf { it.isNotBlank() } ?: return
        if (resolved == selectedModelId) {
            return
        }
        setModel(resolved)
    }

    private fun sendMessage(text: String): Boolean = messageDispatcher.sendMessage(text)

    private fun sendMessageInternal(
        text: String,
        explicitAttachments: List<ChatAttachment>,
        includeAutoContext: Boolean,
        clearInput: Boolean,
    ): Boolean {
        return messageDispatcher.sendMessageInternal(
            text = text,
            explicitAttachments = explicitAttachments,
            includeAutoContext = includeAutoContext,
            clearInput = clearInput,
        )
    }

    private fun clearInputEditor() {
        // The editor text is changed inside a write command queued on the EDT, so this can be
        // called from any thread.
        ApplicationManager.getApplication().invokeLater {
            WriteCommandAction.runWriteCommandAction(project) {
                referencePopupProvider.editorTextField.text = ""
            }
        }
    }

    private fun sendMessageViaAcp(
        userMessage: String,
        attachments: List<ChatAttachment>,
        agentCommandOverride: String? = null,
        workspaceRootOverride: Path? = null,
    ) {
        // The user turn is recorded before the prompt is sent. Each prompt gets a fresh stream
        // state.
        recordUserTurn(userMessage, attachments)
        val streamState = AgentStreamUiState()
        logDebug(
            "acp chat start text='${truncate(userMessage)}' attachments=${attachments.size} " +
                "agent=${agentCommandOverride ?: "default"}",
        )
        val service = project.service<AcpClientService>()
        prepareStreamingSession()
        val job = service.sendPrompt(
            userMessage = formatMessageWithAttachments(userMessage, attachments),
            chatIndex = chatIndex,
            agentCommandOverride = agentCommandOverride,
            workspaceRootOverride = workspaceRootOverride?.toString(),
            onEvent = { event ->
                onAcpStreamEvent(streamState, event)
            },
        )
        attachStreamingJob(job)
    }

    /**
     * ACP authentication failures are skipped here because showAcpAuthRequiredMessageIfNeeded
     * gives them their own bubble. A null or blank exception message falls back to the class name,
     * so a bare IllegalStateException shows "Request failed: IllegalStateException".
     */
    private fun showStreamFailureBubble(sourceTag: String, throwable: Throwable) {
        // Authentication failures from ACP get their own bubble.
        if (sourceTag.startsWith("acp", ignoreCase = true) &&
            AcpAuthErrorParser.findAuthenticationRequiredMessage(throwable) != null
        ) {
            return
        }
        val details = throwable.message?.trim()?.takeIf { it.isNotEmpty() }
            ?: throwable.javaClass.simpleName
        val prefix = if (sourceTag.startsWith("acp", ignoreCase = true)) "ACP request failed" else "Request failed"
        val text = "$prefix: $details"
        // Bubble and scroll changes must run on the Swing event thread.
        SwingUtilities.invokeLater {
            appendAssistantBubble(messageContainer, text)
            scrollToBottom(scroll)
        }
    }

    private fun showAcpAuthRequiredMessageIfNeeded(throwable: Throwable) {
        val details = AcpAuthErrorParser.findAuthenticationRequiredMessage(throwable) ?: return
        val redirectUrl = AcpAuthErrorParser.findAuthenticationRedirectUrl(throwable)
        val actionTitle = MyBundle.message("chat.dispatcher.acp.authAction.authenticate")
        val message = buildString {
            append(MyBundle.message("chat.dispatcher.acp.authRequired"))
            appendLine()
            appendLine()
            append(details)
            appendLine()
            appendLine()
            append(MyBundle.message("chat.dispatcher.acp.authHintRedirectAuto"))
        }.trim()
        // History keeps a markdown link to the redirect URL, while the bubble shows a button
        // instead.
        val persistedMessage = if (redirectUrl != null) {
            "$message\n\n[$actionTitle]($redirectUrl)"
        } else {
            message
        }
        val lastMessage = currentConversation().lastOrNull()

        // This skips a repeat when the last assistant turn already holds the same trimmed text, so
        // repeated failures don't stack identical messages.
        if (lastMessage != null &&
            lastMessage.role == ChatRole.ASSISTANT &&
            lastMessage.content.trim() == persistedMessage
        ) {
            return
        }
        SwingUtilities.invokeLater {
            appendAcpAuthRequiredBubble(message, redirectUrl)
            scrollToBottom(scroll)
        }
        // The exact persisted text is remembered so clearAcpAuthRequiredMessage can remove it from
        // history later. The history entry is written now, while the bubble is added later on the
        // EDT.
        acpAuthPersistedMessage = persistedMessage
        recordAssistantTurn(persistedMessage)
    }

    private fun appendAcpAuthRequiredBubble(message: String, authRedirectUrl: String?) {
        val text = AuthMessageTextPane().apply {
            // The font is one point smaller than the label font, with a floor of 10: a size of 13
            // gives 12, and 10.5 gives 10.
            val fontSize = (UIUtil.getLabelFont().size2D - 1f).coerceAtLeast(10f)
            val font = UIUtil.getLabelFont().deriveFont(fontSize)
            // Escaping first makes characters in the message show literally. Only the inserted
            // <br> tags act as markup.
            setBody(StringUtil.escapeXmlEntities(message).replace("\n", "<br>"), font)
            isOpaque = false
            alignmentX = Component.LEFT_ALIGNMENT
        }
        val button = JButton(MyBundle.message("chat.dispatcher.acp.authAction.authenticate")).apply {
            alignmentX = Component.LEFT_ALIGNMENT
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            addActionListener {
                // The button is disabled before the request so more clicks don't start another
                // authentication. The button itself is passed to onAuthenticateFinished.
                isEnabled = false
                // "__default__" means no explicit agent was selected.
                val selectedAgentOverride = normalizedSelectedChatAgentKey().takeIf { it != "__default__" }
                val service = project.service<AcpClientService>()
                service.authenticateAgent(
                    selectedAgentOverride,
                    worktreeRootOverride?.toString(),
                ) { error ->
                    onAuthenticateFinished(this, authRedirectUrl, error)
                }
            }
        }

        val content = JPanel(VerticalLayout(JBUI.scale(6))).apply {
            isOpaque = false
            add(text)
            add(button)
        }
        // At most one auth bubble is kept. The parent check handles a bubble that has already been
        // removed from the container.
        acpAuthMessageBubble?.let { bubble ->
            if (bubble.parent === messageContainer) {
                messageContainer.remove(bubble)
            }
        }
        acpAuthMessageBubble = addChatBubble(
            container = messageContainer,
            content = content,
            background = UIUtil.getPanelBackground(),
        )
    }

    private fun clearAcpAuthRequiredMessage() {
        acpAuthMessageBubble?.let { bubble ->
            if (bubble.parent === messageContainer) {
                messageContainer.remove(bubble)
                messageContainer.refreshPanel()
            }
        }
        acpAuthMessageBubble = null

        // Every matching turn is removed, not only the last one. Listeners are notified only if
        // something was actually removed.
        val persisted = acpAuthPersistedMessage?.trim().orEmpty()
        if (persisted.isNotEmpty()) {
            val removed = currentConversation()
                .removeIf { message ->
                    matchesPersistedMessage(persisted, message)
                }
            if (removed) {
                onHistoryChanged()
            }
        }
        // The remembered text is cleared even when nothing matched, so a later clear won't remove
        // an unrelated turn.
        acpAuthPersistedMessage = null
    }

    private fun appendAcpAuthSuccessMessage() {
        val successText = MyBundle.message("chat.dispatcher.acp.authSuccess")
        val lastMessage = currentConversation().lastOrNull()
        // This skips a duplicate success notice when the last assistant turn already says the same
        // thing.
        if (lastMessage != null &&
            lastMessage.role == ChatRole.ASSISTANT &&
            lastMessage.content.trim() == successText
        ) {
            return
        }
        appendAssistantBubble(messageContainer, successText)
        scrollToBottom(scroll)
        recordAssistantTurn(successText)
    }

}
