package com.github.sollerex.cod3.actions

import com.github.sollerex.cod3.MyBundle
import com.github.sollerex.cod3.TestHost
import com.github.sollerex.cod3.koog.KoogModelCatalog
import com.github.sollerex.cod3.onEdt
import com.github.sollerex.cod3.settings.PluginSettingsState
import com.github.sollerex.cod3.ui.LAST_QUICK_EDIT_KEY
import com.github.sollerex.cod3.waitFor
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.ui.EditorTextField
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Component
import java.awt.Container
import java.awt.event.MouseEvent
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.AbstractButton
import javax.swing.JLabel

/**
 * Job 9: a selection in a file's editor shows the floating toolbar of the "Cod3" group; its Edit
 * button opens the inline input, whose "Edit selection" request to the LLM stand-in gives a preview
 * that Reject drops and Accept writes; Add to Chat shows the selection (or its no-selection text).
 */
class EditorActionsTest {

    private val source = "fun main() {\n    val count = 1\n    println(count)\n}\n"

    @Test
    fun `edit selection from the floating toolbar previews the reply, Reject keeps the text, Accept writes it`() {
        TestHost.project
        PluginSettingsState.getInstance().apply {
            openAIApiUrl = TestHost.llmBaseUrl
            openAIApiKey = "test-key"
            koogModelId = "stand-in-chat"
            KoogModelCatalog.refreshModelsNow(this, remapToggles = true)
        }
        val editor = openEditor("Edit.kt")
        // Whole lines, as a line selection takes them: the indent of the first and the last line break.
        val start = source.indexOf("    val")
        val end = source.indexOf("}\n")

        val preview = requestEdit(editor, start, end, "rename count to total")
        assertEquals("    val total = 1\n    println(total)\n", preview)
        click(editor, MyBundle.message("inline.action.reject"))
        assertEquals(source, onEdt { editor.document.text })

        requestEdit(editor, start, end, "rename count to total")
        click(editor, MyBundle.message("inline.action.accept"))
        assertEquals(source.replace("count", "total"), onEdt { editor.document.text })
        assertEquals(null, onEdt { editor.getUserData(LAST_QUICK_EDIT_KEY) })
    }

    @Test
    fun `add to chat shows the selected text, or the no-selection message`() {
        val editor = openEditor("AddToChat.kt")
        val selected = "    val count = 1"
        onEdt { editor.selectionModel.setSelection(source.indexOf(selected), source.indexOf(selected) + selected.length) }
        toolbarButton(editor, MyBundle.message("action.addToChat.text")).let { onEdt { it.doClick() } }

        // Gone by the time the action runs, the selection is replaced by the placeholder text.
        onEdt { editor.selectionModel.removeSelection() }
        val action = ActionManager.getInstance().getAction("Cod3.AddToChatAction")!!
        val context = DataContext { id -> mapOf(CommonDataKeys.EDITOR.name to editor, CommonDataKeys.PROJECT.name to TestHost.project)[id] }
        onEdt { action.actionPerformed(AnActionEvent.createFromAnAction(action, null, ActionPlaces.UNKNOWN, context)) }

        // Headless, the stand-in's Messages writes the message to the log instead of a dialog.
        val log = Files.readString(PathManager.getLogDir().resolve("idea.log"))
        val title = MyBundle.message("action.addToChat.dialog.title")
        assertTrue(log.contains("Messages INFO [$title]: $selected"), log)
        assertTrue(log.contains("Messages INFO [$title]: ${MyBundle.message("action.addToChat.noSelection")}"), log)
    }

    /** Selects [start]..[end], clicks the toolbar's Edit, types [instruction] and submits it; the preview. */
    private fun requestEdit(editor: Editor, start: Int, end: Int, instruction: String): String {
        onEdt { editor.selectionModel.setSelection(start, end) }
        toolbarButton(editor, MyBundle.message("action.edit.text")).let { onEdt { it.doClick() } }
        onEdt {
            // The preset combo starts at "Edit selection".
            assertTrue(descendants(editor.contentComponent).any { (it as? AbstractButton)?.text == MyBundle.message("inline.preset.editSelection") })
            descendants(editor.contentComponent).filterIsInstance<EditorTextField>().single().text = instruction
        }
        // With no preview yet, Accept submits the input.
        click(editor, MyBundle.message("inline.action.accept"))
        waitFor("the preview") { editor.getUserData(LAST_QUICK_EDIT_KEY) != null }
        return onEdt { editor.getUserData(LAST_QUICK_EDIT_KEY)!!.updatedText }
    }

    private fun openEditor(name: String): Editor {
        val file = Files.writeString(Path.of(TestHost.project.basePath!!, name), source)
        val vf = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(file)!!
        return FileEditorManager.getInstance(TestHost.project).openTextEditor(OpenFileDescriptor(TestHost.project, vf, 0), false)!!
    }

    /** The floating toolbar's button for an action, once the toolbar shows it enabled. */
    private fun toolbarButton(editor: Editor, text: String): AbstractButton {
        var button: AbstractButton? = null
        waitFor("the floating toolbar's $text") {
            button = descendants(editor.component).filterIsInstance<AbstractButton>().firstOrNull { it.text == text && it.isVisible && it.isEnabled }
            button != null
        }
        return button!!
    }

    /** Clicks the inline panel's label with [text] the way the mouse does. */
    private fun click(editor: Editor, text: String) = onEdt {
        val label = descendants(editor.contentComponent).filterIsInstance<JLabel>().single { it.text == text }
        val target = label.parent
        val event = MouseEvent(target, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false)
        target.mouseListeners.forEach { it.mouseClicked(event) }
    }

    private fun descendants(root: Component): Sequence<Component> = sequence {
        yield(root)
        if (root is Container) root.components.forEach { yieldAll(descendants(it)) }
    }
}
