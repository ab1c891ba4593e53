package com.github.sollerex.cod3.toolWindow

import com.github.sollerex.cod3.MyBundle
import com.github.sollerex.cod3.TestHost
import com.github.sollerex.cod3.onEdt
import com.github.sollerex.cod3.settings.PluginSettingsState
import com.github.sollerex.cod3.state.ChatState
import com.github.sollerex.cod3.toolWindow.chat.session.ChatControllerRegistry
import com.github.sollerex.cod3.waitFor
import com.intellij.openapi.components.service
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.standin.StandInHost
import com.intellij.standin.StandInToolWindow
import com.intellij.standin.StateStore
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Job 2: the "Cod3" tool window made by the plug-in's factory starts a chat, sends it to the LLM
 * stand-in, names it, saves it in ChatState and opens it again in a new window, as after a restart.
 */
class ChatToolWindowTest {

    @Test
    fun `a chat is sent, answered, named, saved and opened again`() {
        val project = TestHost.project
        PluginSettingsState.getInstance().apply {
            openAIApiUrl = TestHost.llmBaseUrl
            openAIApiKey = "test-key"
            koogModelId = "gpt-4o-mini"
            preferredAgentMode = "CHAT"
        }
        // A first start: no saved chats (other tests in this JVM may have left some) and a new window.
        onEdt { ChatState.instance.chats.clear(); ChatState.instance.lastOpenedChatId = null }
        val toolWindow = StandInToolWindow("Cod3", project, ToolWindowAnchor.RIGHT, Cod3ToolWindowFactory())
        onEdt { toolWindow.show() }

        // A first start with no saved chats opens a new chat next to the list.
        val newTitle = MyBundle.message("toolWindow.chat.newTitle")
        assertEquals(listOf(MyBundle.message("toolWindow.sessions.tab"), newTitle), tabNames(toolWindow))
        val chatId = onEdt { ChatState.instance.lastOpenedChatId }!!

        val sent = onEdt { project.service<ChatControllerRegistry>().sendToActiveChat("hello stand-in") }
        assertTrue(sent)
        waitFor("the streamed reply and the title") {
            val chat = chat(chatId)
            chat.messages.size >= 2 && chat.title != newTitle
        }

        val chat = onEdt { chat(chatId).copy() }
        assertEquals(listOf("USER", "ASSISTANT"), chat.messages.take(2).map { it.role })
        assertEquals("hello stand-in", chat.messages[0].text)
        assertTrue(chat.messages[1].text.contains("hello"), chat.messages[1].text)
        assertNotEquals("", chat.title.trim())
        // The tab shows the generated title, cut with "…" when it is long.
        val tabName = tabNames(toolWindow).last()
        assertTrue(chat.title.startsWith(tabName.removeSuffix("…")), "$tabName / ${chat.title}")

        StandInHost.saveAll()
        val restored = ChatState().also { StateStore.load(it, null) }
        val restoredChat = restored.chats.single { it.id == chatId }
        assertEquals(chat.messages.map { it.text }, restoredChat.messages.map { it.text })
        assertEquals(chat.title, restoredChat.title)
        assertEquals(chatId, restored.lastOpenedChatId)

        // A new window (a new factory, as after a restart) opens the chat selected last.
        val reopened = StandInToolWindow("Cod3", project, ToolWindowAnchor.RIGHT, Cod3ToolWindowFactory())
        onEdt { reopened.show() }
        val names = tabNames(reopened)
        assertEquals(2, names.size, names.toString())
        assertEquals(onEdt { reopened.contentManager.selectedContent?.displayName }, names.last())
    }

    private fun chat(id: Int): ChatState.Chat = ChatState.instance.chats.single { it.id == id }

    private fun tabNames(toolWindow: ToolWindow): List<String> =
        onEdt { toolWindow.contentManager.contents.map { it.displayName.orEmpty() } }
}
