package com.github.sollerex.cod3.toolWindow

import com.github.sollerex.cod3.TestHost
import com.github.sollerex.cod3.markdown.MarkdownRenderer
import com.github.sollerex.cod3.markdown.MessageBlock
import com.github.sollerex.cod3.onEdt
import com.github.sollerex.cod3.settings.PluginSettingsState
import com.github.sollerex.cod3.state.ChatState
import com.github.sollerex.cod3.toolWindow.chat.model.ChatAttachment
import com.github.sollerex.cod3.toolWindow.chat.session.ChatControllerRegistry
import com.github.sollerex.cod3.toolWindow.chat.util.formatMessageWithAttachments
import com.github.sollerex.cod3.util.MarkdownFixUtils
import com.github.sollerex.cod3.waitFor
import com.intellij.openapi.components.service
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.standin.StandInToolWindow
import com.intellij.ui.components.IconLabelButton
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Component
import java.awt.Container
import java.awt.event.MouseEvent
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.text.JTextComponent
import kotlin.concurrent.thread

/**
 * Job 3: the rules a chat rests on, in the chat tab the factory opens: a message sent while a reply
 * streams waits and goes after it; Stop ends a reply; a provider that can't be reached shows the
 * request's error and the chat answers again afterwards; attachments reach the model as file tags.
 */
class ChatRulesTest {

    @Test
    fun `attachments are sent as well-formed file tags`() {
        val payload = formatMessageWithAttachments(
            "explain",
            listOf(ChatAttachment("Main.kt", "fun main() {}", null, "/p/Main.kt", 0, 13)),
        )
        assertTrue(payload.contains("<file path=\"/p/Main.kt\" range=0-13>\n```\nfun main() {}\n```\n</file>"), payload)
    }

    @Test
    fun `assistant text keeps code indentation, inline bold and bold list items`() {
        val reply = "Run:\n\n```python\ndef one():\n    return 1  # one\n```\n\nThis is **important** text.\n\n- **Bold** item"
        val fixed = MarkdownFixUtils.fixAll(reply)
        listOf("def one():\n    return 1  # one\n", "This is **important** text.", "\n- **Bold** item").forEach { assertTrue(it in fixed, fixed) }
    }

    @Test
    fun `assistant markdown keeps headings and a single hash, and closes a code block the fix adds`() {
        val html = MarkdownRenderer().render(MarkdownFixUtils.fixAll("## Title\n\nC# is nice, see issue # 5.\n\n| # | Name |\n|---|---|\n| 1 | a |"))
            .filterIsInstance<MessageBlock.Text>().joinToString("") { it.htmlBody }
        assertTrue("<h2" in html && "<h1" !in html, html)
        listOf("C# is nice, see issue # 5.", "<table").forEach { assertTrue(it in html, html) }

        val blocks = MarkdownRenderer().render(MarkdownFixUtils.fixAll("Use kotlin{\"port\": 8080} here.\n\nThen restart."))
        val code = blocks.filterIsInstance<MessageBlock.Code>()
        assertTrue(code.any { "8080" in it.code } && code.none { "restart" in it.code }, blocks.toString())
    }

    @Test
    fun `queue while busy, stop, and an unreachable provider`() {
        val settings = PluginSettingsState.getInstance().apply {
            openAIApiUrl = TestHost.llmBaseUrl
            openAIApiKey = "test-key"
            koogModelId = "gpt-4o-mini"
            preferredAgentMode = "CHAT"
        }
        // A window of its own over an empty chat list, so it starts a new chat; the list is put back after.
        val state = ChatState.instance
        val saved = onEdt { state.chats.toList() to state.lastOpenedChatId }
        onEdt { state.chats.clear(); state.lastOpenedChatId = null }
        val toolWindow = StandInToolWindow("Cod3", TestHost.project, ToolWindowAnchor.RIGHT, Cod3ToolWindowFactory())
        onEdt { toolWindow.show() }
        try {
            rules(toolWindow.contentManager.selectedContent!!.component, settings)
        } finally {
            onEdt {
                toolWindow.contentManager.contents.filter { it.isCloseable }.forEach { toolWindow.contentManager.removeContent(it, true) }
                state.chats.clear()
                state.chats.addAll(saved.first)
                state.lastOpenedChatId = saved.second
            }
        }
    }

    private fun rules(panel: JComponent, settings: PluginSettingsState) {
        val registry = TestHost.project.service<ChatControllerRegistry>()
        val chatId = onEdt { ChatState.instance.lastOpenedChatId }!!

        // The second message is sent while the first reply streams: it waits, then goes after it.
        val start = messages(chatId).size
        onEdt {
            registry.sendToActiveChat("first of two")
            registry.sendToActiveChat("second of two")
        }
        waitFor("both replies") { messages(chatId).size >= start + 4 }
        val queued = messages(chatId).drop(start)
        assertEquals(listOf("USER", "ASSISTANT", "USER", "ASSISTANT"), queued.map { it.role })
        assertEquals(listOf("first of two", "second of two"), listOf(queued[0].text, queued[2].text))
        assertTrue(queued[3].text.contains("second"), queued[3].text)

        // Stop ends the reply at once: no answer is recorded and the chat says so. The provider here
        // takes the request and answers nothing, so the reply is still under way when Stop is pressed.
        val stop = onEdt { components(panel).filterIsInstance<IconLabelButton>().first { it.toolTipText == "Interrupt" } }
        waitFor("the chat to be idle") { onEdt { !stop.isVisible } }
        val silent = ServerSocket(0)
        val held = CopyOnWriteArrayList<Socket>()
        thread(isDaemon = true) { runCatching { while (true) held += silent.accept() } }
        try {
            settings.openAIApiUrl = "http://127.0.0.1:${silent.localPort}/v1/"
            onEdt { registry.sendToActiveChat("a reply to stop") }
            waitFor("the request to reach the provider") { held.isNotEmpty() }
            onEdt {
                stop.setSize(24, 24)
                val release = MouseEvent(stop, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1)
                stop.mouseListeners.forEach { it.mouseReleased(release) }
            }
            waitFor("the interrupted notice") { texts(panel).any { it.contains("Request interrupted.") } }
            waitFor("the chat to be idle") { onEdt { !stop.isVisible } }
            assertEquals("a reply to stop", messages(chatId).last().text)
        } finally {
            silent.close()
            held.forEach { it.close() }
        }

        // A provider on a closed port: the request's own error is shown, and the chat still answers.
        settings.openAIApiUrl = "http://127.0.0.1:1/v1/"
        onEdt { registry.sendToActiveChat("nobody listens") }
        waitFor("the request error") { texts(panel).any { it.contains("Request failed:") } }
        settings.openAIApiUrl = TestHost.llmBaseUrl
        onEdt { registry.sendToActiveChat("answer again") }
        waitFor("a reply after the failure") { messages(chatId).last().role == "ASSISTANT" }
        assertEquals(listOf("nobody listens", "answer again"), messages(chatId).takeLast(3).dropLast(1).map { it.text })
        assertTrue(messages(chatId).last().text.contains("again"))

        // A word that only contains a trigger ("go" in "algorithm") leaves the chat in chat mode.
        onEdt { registry.sendToActiveChat("explain the algorithm") }
        assertEquals("CHAT", settings.preferredAgentMode)
        waitFor("the reply about the algorithm") { messages(chatId).last().let { it.role == "ASSISTANT" && it.text.contains("algorithm") } }
    }

    private fun messages(chatId: Int): List<ChatState.Chat.Message> =
        onEdt { ChatState.instance.chats.single { it.id == chatId }.messages.toList() }

    private fun components(c: Component): Sequence<Component> =
        sequenceOf(c) + ((c as? Container)?.components?.asSequence()?.flatMap { components(it) } ?: emptySequence())

    private fun texts(panel: JComponent): List<String> = onEdt {
        components(panel).filterIsInstance<JTextComponent>().map { it.document.getText(0, it.document.length) }.toList()
    }
}
