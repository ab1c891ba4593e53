package com.github.sollerex.cod3.ui.components.popup

import com.github.sollerex.cod3.MyBundle
import com.github.sollerex.cod3.util.IgnoreMatcher
import com.intellij.icons.AllIcons
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.EditorTextField
import com.intellij.ui.SearchTextField
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.Point
import java.awt.event.KeyEvent
import java.nio.charset.StandardCharsets
import java.nio.file.Paths
import javax.swing.DefaultListModel
import javax.swing.Icon
import javax.swing.JPanel
import javax.swing.ListSelectionModel
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min

/**
 * The '@' reference popup of the chat and inline inputs: a list of project files and folders.
 * Typed mentions open a list that the input field filters (the field keeps focus and passes
 * navigation keys through navigateFromEditor); the "+" button opens a list with its own search
 * field. At most one popup is open at a time.
 */
object TemplatePopupComponent {
    /**
     * One entry of the popup. The content is read only when the entry is picked.
     */
    class TemplateItem(
        val text: String,
        val icon: Icon?,
        val navigationPath: String?,
        private val contentProvider: () -> String,
    ) {
        fun resolveContent(): String = contentProvider()

        override fun toString(): String = text
    }

    /**
     * The list of the open popup and what picking an entry does. Set when a popup opens; the close
     * listeners clear it.
     */
    class Controller(
        val list: JBList<TemplateItem>,
        val listModel: DefaultListModel<TemplateItem>,
        val popup: Ref.ObjectRef<JBPopup?>,
        val project: Project,
        val onInsert: (TemplateItem) -> Unit,
        val externalFilter: Boolean,
        val root: VirtualFile?,
    )

    var activeController: Controller? = null

    private const val MAX_ITEMS = 50
    private const val MAX_SCANNED_FILES = 20_000
    private const val MAX_CONTENT_BYTES = 20_000
    private const val VISIBLE_ROWS = 10

    fun hasActivePopup(): Boolean {
        val controller = activeController ?: return false
        val popup = controller.popup.element ?: return false
        return popup.isVisible && !popup.isDisposed
    }

    fun isExternalFilterActive(): Boolean = hasActivePopup() && activeController?.externalFilter == true

    /**
     * Keys typed in the input while a filtered list is open: Up and Down move the selection, Enter
     * and Tab pick it, Escape closes the list. Returns true when the key was used here.
     */
    fun navigateFromEditor(keyCode: Int): Boolean {
        if (!hasActivePopup()) return false
        val controller = activeController ?: return false
        val list = controller.list
        return when (keyCode) {
            KeyEvent.VK_UP -> {
                moveSelection(list, -1)
                true
            }

            KeyEvent.VK_DOWN -> {
                moveSelection(list, 1)
                true
            }

            KeyEvent.VK_ENTER, KeyEvent.VK_TAB -> {
                activateSelection(list, controller.onInsert, controller.popup, controller.listModel)
                true
            }

            KeyEvent.VK_ESCAPE -> {
                cancelActivePopup()
                true
            }

            else -> false
        }
    }

    fun updateActiveList(query: String) {
        val controller = activeController ?: return
        fillModel(controller.listModel, collectItems(controller.project, controller.root, query))
        if (!controller.listModel.isEmpty) {
            controller.list.selectedIndex = 0
        }
    }

    fun cancelActivePopup() {
        val controller = activeController ?: return
        activeController = null
        controller.popup.element?.cancel()
        controller.popup.element = null
    }

    /**
     * Opens the reference list for [field]. With [isClip] the list has its own search field
     * (started from [query]); otherwise the text typed after the '@' at [atPos] filters it.
     * [root] is the folder to list, null for the project's base folder. [panel] is the chip panel
     * the pick ends up in; the caller adds the chip in [onSelect].
     */
    fun showGroupPopup(
        project: Project?,
        field: EditorTextField,
        panel: JPanel,
        query: String,
        atPos: Int,
        isClip: Boolean,
        root: VirtualFile?,
        onSelect: (TemplateItem) -> Unit,
    ) {
        if (project == null || project.isDisposed) return
        cancelActivePopup()
        val listModel = DefaultListModel<TemplateItem>()
        val list = JBList(listModel).apply {
            selectionMode = ListSelectionModel.SINGLE_SELECTION
            visibleRowCount = VISIBLE_ROWS
        }
        val popupRef = Ref.ObjectRef<JBPopup?>()
        val filterText = query.removePrefix("@")
        fillModel(listModel, collectItems(project, root, filterText))
        if (!listModel.isEmpty) list.selectedIndex = 0

        val popup = if (isClip) {
            createSearchablePopup(project, list, listModel, popupRef, onSelect, root, filterText)
        } else {
            createExternalFilterPopup(project, field, list, listModel, popupRef, onSelect)
        }
        popupRef.element = popup
        activeController = Controller(list, listModel, popupRef, project, onSelect, externalFilter = !isClip, root = root)
        // The list opens above the input, which sits at the bottom of the chat.
        val height = popup.content.preferredSize.height
        popup.show(RelativePoint(field, Point(0, -height - JBUI.scale(4))))
    }

    private fun createExternalFilterPopup(
        project: Project,
        field: EditorTextField,
        list: JBList<TemplateItem>,
        listModel: DefaultListModel<TemplateItem>,
        popupRef: Ref.ObjectRef<JBPopup?>,
        onSelect: (TemplateItem) -> Unit,
    ): JBPopup {
        list.cellRenderer = TemplateListCellRenderer()
        list.addKeyListener(TemplateListKeyListener(list, field, onSelect, popupRef, project, listModel))
        list.addMouseListener(TemplateListMouseListener(list, onSelect, popupRef, project, listModel))
        val scroll = JBScrollPane(list).apply {
            preferredSize = Dimension(JBUI.scale(360), list.preferredScrollableViewportSize.height + JBUI.scale(4))
        }
        // Not focusable, so typing stays in the input and filters the list from there.
        return JBPopupFactory.getInstance()
            .createComponentPopupBuilder(scroll, null)
            .setRequestFocus(false)
            .setFocusable(false)
            .setCancelOnClickOutside(true)
            .addListener(TemplatePopupListCloseListener())
            .createPopup()
    }

    private fun createSearchablePopup(
        project: Project,
        list: JBList<TemplateItem>,
        listModel: DefaultListModel<TemplateItem>,
        popupRef: Ref.ObjectRef<JBPopup?>,
        onSelect: (TemplateItem) -> Unit,
        root: VirtualFile?,
        initialQuery: String,
    ): JBPopup {
        val searchField = SearchTextField(false).apply { text = initialQuery }
        list.cellRenderer = SearchableListCellRenderer()
        list.addKeyListener(SearchableListTypingKeyListener(list, project, onSelect, popupRef, listModel, searchField))
        list.addMouseListener(SearchableListMouseListener(list, project, onSelect, popupRef, listModel, searchField))
        searchField.textEditor.addKeyListener(
            SearchableListNavKeyListener(list, project, onSelect, popupRef, listModel, searchField)
        )
        searchField.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = refilter()
            override fun removeUpdate(e: DocumentEvent) = refilter()
            override fun changedUpdate(e: DocumentEvent) = refilter()

            private fun refilter() {
                fillModel(listModel, collectItems(project, root, searchField.text))
                if (!listModel.isEmpty) list.selectedIndex = 0
            }
        })
        val content = JPanel(BorderLayout(0, JBUI.scale(4))).apply {
            border = JBUI.Borders.empty(4)
            add(searchField, BorderLayout.NORTH)
            add(JBScrollPane(list).apply {
                preferredSize = Dimension(JBUI.scale(360), list.preferredScrollableViewportSize.height + JBUI.scale(4))
            }, BorderLayout.CENTER)
        }
        return JBPopupFactory.getInstance()
            .createComponentPopupBuilder(content, searchField.textEditor)
            .setTitle(MyBundle.message("chat.reference.popup.title"))
            .setRequestFocus(true)
            .setFocusable(true)
            .setCancelOnClickOutside(true)
            .addListener(SearchableListCloseListener())
            .createPopup()
    }

    fun showSearchableListPopupActivateSelection(
        list: JBList<TemplateItem>,
        project: Project,
        onInsert: (TemplateItem) -> Unit,
        popup: Ref.ObjectRef<JBPopup?>,
        listModel: DefaultListModel<TemplateItem>,
        searchField: SearchTextField,
    ) {
        activateSelection(list, onInsert, popup, listModel)
    }

    /**
     * Keys pressed while the searchable list itself has focus: Up, Down, Enter and Tab act on the
     * list, Backspace edits the search text, Escape closes.
     */
    fun showSearchableListPopupHandleNav(
        list: JBList<TemplateItem>,
        project: Project,
        onInsert: (TemplateItem) -> Unit,
        popup: Ref.ObjectRef<JBPopup?>,
        listModel: DefaultListModel<TemplateItem>,
        searchField: SearchTextField,
        e: KeyEvent,
    ) {
        when (e.keyCode) {
            KeyEvent.VK_UP -> {
                moveSelection(list, -1)
                e.consume()
            }

            KeyEvent.VK_DOWN -> {
                moveSelection(list, 1)
                e.consume()
            }

            KeyEvent.VK_ENTER, KeyEvent.VK_TAB -> {
                activateSelection(list, onInsert, popup, listModel)
                e.consume()
            }

            KeyEvent.VK_BACK_SPACE -> {
                searchField.text = searchField.text.dropLast(1)
                e.consume()
            }

            KeyEvent.VK_ESCAPE -> {
                popup.element?.cancel()
                e.consume()
            }
        }
    }

    fun showListPopupWithExternalFilterActivateSelection(
        list: JBList<TemplateItem>,
        onInsert: (TemplateItem) -> Unit,
        popup: Ref.ObjectRef<JBPopup?>,
        project: Project,
        listModel: DefaultListModel<TemplateItem>,
    ) {
        activateSelection(list, onInsert, popup, listModel)
    }

    /**
     * Deletes the character before the caret in [field]; its document listener then refilters or,
     * once the '@' is gone, closes the list.
     */
    fun showListPopupWithExternalFilterApplyBackspace(field: EditorTextField) {
        val editor = field.editor ?: return
        val offset = editor.caretModel.offset
        if (offset <= 0) return
        WriteCommandAction.runWriteCommandAction(field.project) {
            editor.document.deleteString(offset - 1, offset)
            editor.caretModel.moveToOffset(offset - 1)
        }
    }

    /**
     * Types [ch] into [field] at the caret, as if the field had focus. Control characters are
     * ignored.
     */
    fun showListPopupWithExternalFilterApplyTypedChar(field: EditorTextField, ch: Char) {
        if (ch == KeyEvent.CHAR_UNDEFINED || ch < ' ' || Character.isISOControl(ch)) return
        val editor = field.editor ?: return
        val offset = editor.caretModel.offset
        WriteCommandAction.runWriteCommandAction(field.project) {
            editor.document.insertString(offset, ch.toString())
            editor.caretModel.moveToOffset(offset + 1)
        }
    }

    private fun moveSelection(list: JBList<TemplateItem>, delta: Int) {
        if (list.model.size == 0) return
        val index = min(max(list.selectedIndex + delta, 0), list.model.size - 1)
        list.selectedIndex = index
        list.ensureIndexIsVisible(index)
    }

    /**
     * Picks the selected entry, or the first one when nothing is selected; an empty list only
     * closes the popup.
     */
    private fun activateSelection(
        list: JBList<TemplateItem>,
        onInsert: (TemplateItem) -> Unit,
        popup: Ref.ObjectRef<JBPopup?>,
        listModel: DefaultListModel<TemplateItem>,
    ) {
        val item = list.selectedValue ?: if (listModel.isEmpty) null else listModel.getElementAt(0)
        popup.element?.cancel()
        popup.element = null
        activeController = null
        item?.let(onInsert)
    }

    private fun fillModel(listModel: DefaultListModel<TemplateItem>, items: List<TemplateItem>) {
        listModel.clear()
        items.forEach { listModel.addElement(it) }
    }

    /**
     * Files open in the editor come first, then files and folders under [root] (the project's base
     * folder when null) whose name contains [query], ignoring case. Ignored paths (.gitignore,
     * .cod3ignore and the defaults) are skipped.
     */
    private fun collectItems(project: Project, root: VirtualFile?, query: String): List<TemplateItem> {
        val needle = query.trim().lowercase()
        val base = root ?: project.basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }
        val ignoreMatcher = base?.let { runCatching { IgnoreMatcher(Paths.get(it.path)) }.getOrNull() }
        val seen = LinkedHashSet<String>()
        val result = mutableListOf<TemplateItem>()

        fun accept(file: VirtualFile) {
            if (result.size >= MAX_ITEMS) return
            if (needle.isNotEmpty() && !file.name.lowercase().contains(needle)) return
            if (!seen.add(file.path)) return
            result += toItem(file)
        }

        FileEditorManager.getInstance(project).openFiles
            .filter { it.isInLocalFileSystem && !it.isDirectory }
            .forEach { accept(it) }

        if (base != null) {
            // Breadth first, so shallow matches come before deep ones.
            val queue = ArrayDeque<VirtualFile>()
            queue.add(base)
            var scanned = 0
            while (queue.isNotEmpty() && result.size < MAX_ITEMS && scanned < MAX_SCANNED_FILES) {
                val dir = queue.removeFirst()
                val children = runCatching { dir.children.sortedWith(FolderItemNameComparator()) }.getOrDefault(emptyList())
                for (child in children) {
                    scanned++
                    if (child.name.startsWith(".")) continue
                    if (ignoreMatcher?.isIgnored(Paths.get(child.path)) == true) continue
                    accept(child)
                    if (child.isDirectory) queue.add(child)
                }
            }
        }
        return result
    }

    private fun toItem(file: VirtualFile): TemplateItem =
        if (file.isDirectory) {
            TemplateItem(file.name, AllIcons.Nodes.Folder, file.path) {
                val names = runCatching { file.children.sortedWith(FolderItemNameComparator()) }.getOrDefault(emptyList())
                    .joinToString("\n") { if (it.isDirectory) "${it.name}/" else it.name }
                "Directory: ${file.path}\n$names"
            }
        } else {
            TemplateItem(file.name, FileTypeManager.getInstance().getFileTypeByFile(file).icon ?: AllIcons.FileTypes.Any_type, file.path) {
                readContent(file)
            }
        }

    /**
     * At most MAX_CONTENT_BYTES of the file as UTF-8, ending with "\n…" when cut; files with a NUL
     * byte are described instead of read.
     */
    private fun readContent(file: VirtualFile): String {
        val bytes = runCatching { file.contentsToByteArray() }.getOrNull() ?: return "Unable to read file: ${file.path}"
        if (bytes.any { it == 0.toByte() }) return "Binary file attachment: ${file.path}"
        val truncated = bytes.size > MAX_CONTENT_BYTES
        val text = String(if (truncated) bytes.copyOf(MAX_CONTENT_BYTES) else bytes, StandardCharsets.UTF_8)
        return if (truncated) "$text\n…" else text
    }
}
