/*
 * Tests two UI pieces on their own. ToolRenderer draws tool call cards into a plain Swing panel on
 * the EDT. Cod3ToolWindowFactory.ellipsizeToWidth is measured with font metrics from an off-screen
 * image. Neither test needs a tool window.
 */
package com.github.sollerex.cod3.toolWindow.chat.render

import com.github.sollerex.cod3.TestHost
import com.github.sollerex.cod3.toolWindow.Cod3ToolWindowFactory
import com.github.sollerex.cod3.toolWindow.chat.model.ToolCallViewModel
import com.intellij.ui.components.JBPanel
import com.intellij.ui.components.panels.VerticalLayout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Font
import java.awt.image.BufferedImage
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.SwingUtilities

/** Tool call cards and the session titles that are cut to fit. */
class ToolRendererTest {

    @Test
    fun `a tool call gets one card that later updates change, and list output is filtered`() {
        val project = TestHost.project
        val lines = (1..20).map { "src/File$it.kt" }
        val call = ToolCallViewModel(
            id = "call-1",
            name = "list_directory",
            title = "Listing directory",
            statusText = "running",
            arguments = mapOf("path" to "src"),
            output = emptyList(),
        )
        SwingUtilities.invokeAndWait {
            val container = JPanel(VerticalLayout(0))
            val renderer = ToolRenderer(project, container, JScrollPane(container)) { null }
            renderer.render(call, isInitial = false)
            // The second render has the same call id but a new status and output. It changes the
            // existing card, so the container still holds one card.
            renderer.render(call.copy(statusText = "completed", output = listOf(lines.joinToString("\n"))), isInitial = true)
            assertEquals(1, container.componentCount)

            // The single output string is split into twenty items, one per line.
            val parsed = ToolRenderer.ParsedList.parse(listOf(lines.joinToString("\n")))!!
            assertEquals(lines, parsed.items)
            val content = JBPanel<JBPanel<*>>(VerticalLayout(0))
            // "file1" matches "File1" although the case differs. Each match becomes one row and
            // nothing else is added.
            buildListPanelRender(content, parsed, renderer, "file1")
            // File1 and File10 to File19.
            assertEquals(11, content.componentCount)
            // Output that is not a list gives null.
            assertNull(ToolRenderer.ParsedList.parse(listOf("one line of prose")))
        }
    }

    @Test
    fun `session titles are cut with an ellipsis to the width they get`() {
        // A 1 by 1 image is only there to supply a Graphics for FontMetrics.
        val graphics = BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics()
        val fm = graphics.getFontMetrics(Font(Font.DIALOG, Font.PLAIN, 13))
        val factory = Cod3ToolWindowFactory()
        val title = "Explain the streaming pipeline of the chat controller"
        // A title given exactly its own width comes back unchanged.
        assertEquals(title, factory.ellipsizeToWidth(title, fm, fm.stringWidth(title)))
        val cut = factory.ellipsizeToWidth(title, fm, 120)
        // The cut text must fit in 120 pixels, end with "…" and begin the same way as the title.
        assertTrue(cut.endsWith("…") && fm.stringWidth(cut) <= 120 && title.startsWith(cut.removeSuffix("…")), cut)
        graphics.dispose()
    }
}
