// Stand-in for the IntelliJ Platform (the host, which can't be had here): the FileEditorManager of a project: a tab pane with
// one tab per open file (icon from the plugin.xml fileIconProvider extensions, a close button), each
// showing the file's FileEditors.
package com.intellij.openapi.fileEditor.impl

import com.intellij.ide.FileIconProvider
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.standin.StandInHost
import java.awt.CardLayout
import java.awt.Cursor
import java.awt.FlowLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTabbedPane
import javax.swing.SwingConstants
import javax.swing.SwingUtilities

class FileEditorManagerImpl internal constructor(private val project: Project) : FileEditorManager() {

    private class Opened(val file: VirtualFile, val editors: List<FileEditor>, val content: JComponent)

    private val opened = CopyOnWriteArrayList<Opened>()

    @Volatile
    private var selected: Opened? = null

    private val tabs = JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT)
    private val cards = CardLayout()

    override val component: JComponent = JPanel(cards).apply {
        add(JLabel("No file is open", SwingConstants.CENTER), EMPTY)
        add(tabs, TABS)
    }

    private val providers: List<FileEditorProvider> by lazy { extensions("fileEditorProvider") }
    private val iconProviders: List<FileIconProvider> by lazy { extensions("fileIconProvider") }

    init {
        tabs.addChangeListener { selectionChanged() }
        val listener = LocalFileSystem.Listener { file, kind, _ ->
            if (kind == LocalFileSystem.ChangeKind.DELETED) SwingUtilities.invokeLater { closeFile(file) }
        }
        LocalFileSystem.getInstance().addListener(listener, project)
    }

    override fun openFile(file: VirtualFile, focusEditor: Boolean): Array<FileEditor> =
        onEdt { open(file, focusEditor)?.editors?.toTypedArray() } ?: emptyArray()

    override fun openTextEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): Editor? = onEdt {
        val entry = open(descriptor.file, focusEditor) ?: return@onEdt null
        val textEditor = entry.editors.firstOrNull { it is TextEditor } as TextEditor? ?: return@onEdt null
        (entry.content as? JTabbedPane)?.let { inner ->
            inner.selectedIndex = entry.editors.indexOf(textEditor)
        }
        val editor = textEditor.getEditor()
        val offset = when {
            descriptor.offset >= 0 -> descriptor.offset
            descriptor.line >= 0 -> editor.logicalPositionToOffset(LogicalPosition(descriptor.line, descriptor.column.coerceAtLeast(0)))
            else -> -1
        }
        if (offset >= 0) {
            editor.caretModel.moveToOffset(offset.coerceIn(0, editor.document.textLength))
            editor.scrollingModel.scrollToCaret(ScrollType.CENTER)
        }
        editor
    }

    override val selectedTextEditor: Editor?
        get() {
            val entry = selected ?: return null
            val inner = entry.content as? JTabbedPane
            val current = inner?.let { entry.editors.getOrNull(it.selectedIndex) }
            return ((current as? TextEditor) ?: entry.editors.firstOrNull { it is TextEditor } as TextEditor?)?.getEditor()
        }

    /**
     * Gives at most one file in this stub, since it has a single tab pane. The platform's
     * FileEditorManager can give one selected file for each split editor window.
     */
    override val selectedFiles: Array<VirtualFile> get() = listOfNotNull(selected?.file).toTypedArray()

    override val openFiles: Array<VirtualFile> get() = opened.map { it.file }.toTypedArray()

    override fun isFileOpen(file: VirtualFile): Boolean = opened.any { it.file == file }

    override fun getEditors(file: VirtualFile): Array<FileEditor> =
        opened.firstOrNull { it.file == file }?.editors?.toTypedArray() ?: emptyArray()

    override fun closeFile(file: VirtualFile) {
        onEdt {
            val entry = opened.firstOrNull { it.file == file } ?: return@onEdt
            opened.remove(entry)
            val index = tabs.indexOfComponent(entry.content)
            if (index >= 0) tabs.removeTabAt(index)
            for (editor in entry.editors) Disposer.dispose(editor)
            if (opened.isEmpty()) {
                selected = null
                cards.show(component, EMPTY)
            }
        }
    }

    internal fun closeAll() {
        opened.map { it.file }.forEach { closeFile(it) }
    }

    private fun open(file: VirtualFile, focus: Boolean): Opened? {
        val entry = opened.firstOrNull { it.file == file } ?: create(file) ?: return null
        tabs.selectedComponent = entry.content
        selected = entry
        if (focus) {
            val target = (entry.editors.firstOrNull { it is TextEditor } ?: entry.editors.first()).getPreferredFocusedComponent()
            SwingUtilities.invokeLater { target?.requestFocusInWindow() }
        }
        return entry
    }

    private fun create(file: VirtualFile): Opened? {
        val accepting = providers.filter { provider ->
            try {
                provider.accept(project, file)
            } catch (t: Throwable) {
                LOG.warn("File editor provider ${provider.getEditorTypeId()} failed on ${file.path}", t)
                false
            }
        }
        val hideDefault = accepting.any { it.getPolicy() == FileEditorPolicy.HIDE_DEFAULT_EDITOR }
        val textEditor = if (hideDefault) null else textEditorFor(file)
        val editors = listOfNotNull(textEditor) + accepting.mapNotNull { make(it, file) }
        if (editors.isEmpty()) return null

        val content: JComponent = if (editors.size == 1) {
            editors[0].getComponent()
        } else {
            JTabbedPane(JTabbedPane.BOTTOM).apply { editors.forEach { addTab(it.getName(), it.getComponent()) } }
        }
        val entry = Opened(file, editors, content)
        opened += entry
        tabs.addTab(file.name, content)
        tabs.setTabComponentAt(tabs.indexOfComponent(content), tabHeader(entry))
        tabs.setToolTipTextAt(tabs.indexOfComponent(content), file.presentableUrl)
        cards.show(component, TABS)
        return entry
    }

    private fun textEditorFor(file: VirtualFile): TextEditor? {
        val document = FileDocumentManager.getInstance().getDocument(file) ?: return null
        val factory = EditorFactory.getInstance()
        val editor = if (file.isWritable) factory.createEditor(document, project) else factory.createViewer(document, project)
        return TextEditorImpl(file, editor as EditorImpl)
    }

    private fun make(provider: FileEditorProvider, file: VirtualFile): FileEditor? = try {
        provider.createEditor(project, file)
    } catch (t: Throwable) {
        LOG.warn("File editor provider ${provider.getEditorTypeId()} can't make an editor for ${file.path}", t)
        null
    }

    private fun tabHeader(entry: Opened): JComponent {
        val title = JLabel(entry.file.name, iconFor(entry.file), SwingConstants.LEFT)
        val close = JLabel("\u00D7").apply {
            cursor = Cursor(Cursor.HAND_CURSOR)
            toolTipText = "Close"
            border = BorderFactory.createEmptyBorder(0, 4, 0, 0)
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) = closeFile(entry.file)
            })
        }
        return JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
            isOpaque = false
            add(title)
            add(close)
            // Clicks on the title select the tab (the header would swallow them otherwise).
            title.addMouseListener(object : MouseAdapter() {
                override fun mousePressed(e: MouseEvent) {
                    tabs.selectedComponent = entry.content
                }
            })
        }
    }

    private fun iconFor(file: VirtualFile): Icon? {
        for (provider in iconProviders) {
            val icon = try {
                provider.getIcon(file, 0, project)
            } catch (t: Throwable) {
                null
            }
            if (icon != null) return icon
        }
        return file.fileType.icon
    }

    private fun selectionChanged() {
        val now = opened.firstOrNull { it.content === tabs.selectedComponent }
        val before = selected
        if (now === before) return
        before?.editors?.forEach { runCatching { it.deselectNotify() } }
        selected = now
        now?.editors?.forEach { runCatching { it.selectNotify() } }
    }

    private fun <T : Any> extensions(tag: String): List<T> = try {
        StandInHost.plugin.extensions(tag).mapNotNull { ext ->
            val className = ext["implementation"] ?: return@mapNotNull null
            try {
                StandInHost.instantiate<T>(className, project)
            } catch (t: Throwable) {
                LOG.warn("Can't create $tag $className", t)
                null
            }
        }
    } catch (t: Throwable) {
        LOG.warn("Can't read the $tag extensions", t)
        emptyList()
    }

    private fun <T> onEdt(body: () -> T): T {
        if (SwingUtilities.isEventDispatchThread()) return body()
        var result: Result<T>? = null
        SwingUtilities.invokeAndWait { result = runCatching(body) }
        return result!!.getOrThrow()
    }

    companion object {
        private val LOG = Logger.getInstance(FileEditorManagerImpl::class.java)
        private const val EMPTY = "empty"
        private const val TABS = "tabs"
    }
}
