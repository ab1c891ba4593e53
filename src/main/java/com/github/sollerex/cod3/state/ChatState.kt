/*
 * Keeps chat history at application level and saves it to chat.xml through the IntelliJ
 * PersistentStateComponent contract. The platform calls getState to serialize the nested State
 * object and calls loadState to replace it with what was saved. The chats and lastOpenedChatId
 * properties read and write whichever State is current, so after a load they act on the loaded
 * object. Every nested data class gives each field a default, so each one can be built with no
 * arguments.
 */
package com.github.sollerex.cod3.state

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage

@State(
    name = "ChatState",
    storages = [Storage("chat.xml")]
)
class ChatState : PersistentStateComponent<ChatState.State> {

    data class State(
        var chats: MutableList<Chat> = mutableListOf(),
        var lastOpenedChatId: Int? = null
    )

    /**
     * loadState swaps out this whole object, so any reference held elsewhere to the old State or
     * its chats list is no longer the one that gets saved.
     */
    private var state = State()

    var chats: MutableList<Chat>
        get() = state.chats
        set(value) { state.chats = value }

    /**
     * Null until a value is set, or after loading a State that stored none.
     */
    var lastOpenedChatId: Int?
        get() = state.lastOpenedChatId
        set(value) { state.lastOpenedChatId = value }

    override fun getState() = state
    override fun loadState(state: State) { this.state = state }

    data class Chat(
        var id: Int = 0,
        var title: String = "",
        var agentMode: String? = null,
        var executionTarget: String? = null,
        var selectedAgentId: String? = null,
        var modelId: String? = null,
        var updatedAt: Long = 0L,
        var messages: MutableList<Message> = mutableListOf(),
        var agentWorkflows: MutableList<AgentWorkflow> = mutableListOf(),
    ) {
        data class Message(
            var role: String = "USER",
            var text: String = "",
            var attachments: List<Attachment> = listOf()
        )

        data class Attachment(
            var title: String = "",
            var content: String = "",
            var navigationPath: String? = null,
            var startOffset: Int? = null,
            var endOffset: Int? = null
        )

        data class AgentWorkflow(
            var insertAfterMessage: Int = 0,
            var finished: Boolean = false,
            var toolCalls: MutableList<AgentToolCall> = mutableListOf(),
            var startedAt: Long = 0L,
            var updatedAt: Long = 0L,
            var finishedAt: Long = 0L
        ) {
            data class AgentToolCall(
                var id: String = "",
                var title: String? = null,
                var name: String? = null,
                var statusText: String? = null,
                var kindText: String? = null,
                var arguments: Map<String, String> = emptyMap(),
                var output: List<String> = emptyList(),
                var createdAt: Long? = null,
                var updatedAt: Long? = null
            )
        }
    }

    companion object {
        /**
         * Looked up from the application service container on every read instead of being cached,
         * so it returns the instance the platform created and loaded.
         */
        val instance: ChatState
            get() = ApplicationManager.getApplication().getService(ChatState::class.java)
    }
}
