/*
 * Project-wide lookup from chat id to its ChatController, plus the active chat id and two handlers
 * installed from outside. register and unregister maintain the map, and unregistering the active
 * id clears it. ensureChatTab returns false and createEditorPanel returns null while no handler is
 * set. sendToActiveChat applies a non-blank model id first, then sends the text inline.
 */
package com.github.sollerex.cod3.toolWindow.chat.session

import com.github.sollerex.cod3.toolWindow.chat.model.ChatAttachment
import com.intellij.openapi.components.Service

import javax.swing.JComponent

@Service(Service.Level.PROJECT)
class ChatControllerRegistry {
    private val controllers = mutableMapOf<Int, ChatController>()
    private var activeChatId: Int? = null
    private var ensureChatTabHandler: (() -> Unit)? = null
    private var createEditorPanelHandler: ((Int) -> JComponent)? = null

    fun register(chatId: Int, controller: ChatController) {
        controllers[chatId] = controller
    }

    fun unregister(chatId: Int) {
        controllers.remove(chatId)
        if (activeChatId == chatId) {
            activeChatId = null
        }
    }

    fun setActive(chatId: Int) {
        activeChatId = chatId
    }

    fun setEnsureChatTabHandler(handler: (() -> Unit)?) {
        ensureChatTabHandler = handler
    }

    fun ensureChatTab(): Boolean {
        val handler = ensureChatTabHandler ?: return false
        handler()
        return true
    }

    fun setCreateEditorPanelHandler(handler: ((Int) -> JComponent)?) {
        createEditorPanelHandler = handler
    }

    fun createEditorPanel(chatId: Int): JComponent? = createEditorPanelHandler?.invoke(chatId)

    fun sendToActiveChat(text: String): Boolean {
        return sendToActiveChat(text, emptyList(), null)
    }

    fun sendToActiveChat(
        text: String,
        attachments: List<ChatAttachment>,
        modelId: String?,
    ): Boolean {
        // If no active id is set, or it is no longer registered, the first controller in insertion
        // order is used; with none registered, the call returns false.
        val controller = activeChatId?.let { controllers[it] } ?: controllers.values.firstOrNull()
        controller ?: return false
        modelId?.takeIf { it.isNotBlank() }?.let { controller.setInlineModel(it) }
        controller.sendInlineMessage(text, attachments)
        return true
    }
}
