// Stand-in for the IntelliJ Platform (the host, which can't be had here): the Settings dialog, showing the plug-in's configurables.
package com.intellij.openapi.options.newEditor

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableProvider
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.project.Project
import com.intellij.standin.StandInHost
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Cursor
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.KeyboardFocusManager
import java.awt.Rectangle
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.PrintWriter
import java.io.StringWriter
import javax.swing.AbstractAction
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTextArea
import javax.swing.JTree
import javax.swing.JViewport
import javax.swing.KeyStroke
import javax.swing.Scrollable
import javax.swing.SwingConstants
import javax.swing.Timer
import javax.swing.WindowConstants
import javax.swing.border.EmptyBorder
import javax.swing.border.MatteBorder
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeCellRenderer
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreePath
import javax.swing.tree.TreeSelectionModel

/**
 * The Settings dialog: a tree of pages on the left, the selected page on the right, and OK /
 * Cancel / Apply / Reset below.
 *
 * The pages come from the plug-in's `applicationConfigurable` (and `projectConfigurable`)
 * extensions in plugin.xml: `instance` names a Configurable class, `provider` a
 * ConfigurableProvider class (used only when it can create a page). A Configurable.Composite
 * contributes its getConfigurables() as children; an extension whose `parentId` (or `groupId`)
 * names a page's id becomes that page's child, unless a page with its id is already there. Pages
 * are built fresh each time the dialog opens.
 *
 * A page's createComponent() runs when it is first selected, followed by reset(). Apply applies
 * every opened page whose isModified() is true (a ConfigurationException shows its message and
 * selects that page), then saves the host's persistent state. OK applies and closes; Cancel closes.
 * Closing calls disposeUIResources() on every opened page.
 */
class SettingsDialog(private val project: Project?, private val idToSelect: String?) {
    private class Page(val id: String, val configurable: Configurable, val children: MutableList<Page> = mutableListOf()) {
        var component: JComponent? = null
        var created = false
        override fun toString(): String = runCatching { configurable.getDisplayName() }.getOrDefault(id)
    }

    private val roots: List<Page> = loadPages()
    private val opened = linkedSetOf<Page>()
    private val content = JPanel(BorderLayout())
    private val applyButton = JButton("Apply")
    private val resetButton = JButton("Reset")
    private var selected: Page? = null
    private lateinit var tree: JTree
    private lateinit var dialog: JDialog

    /** Shows the dialog modally and returns when it is closed. */
    fun showDialog() {
        val owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
        dialog = JDialog(owner, "Settings", Dialog.ModalityType.APPLICATION_MODAL)
        dialog.defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE

        val rootNode = DefaultMutableTreeNode()
        roots.forEach { rootNode.add(treeNode(it)) }
        tree = JTree(DefaultTreeModel(rootNode))
        tree.isRootVisible = false
        tree.showsRootHandles = true
        tree.selectionModel.selectionMode = TreeSelectionModel.SINGLE_TREE_SELECTION
        tree.cellRenderer = DefaultTreeCellRenderer().apply {
            leafIcon = null
            openIcon = null
            closedIcon = null
        }
        tree.border = EmptyBorder(6, 6, 6, 6)
        for (row in 0 until Int.MAX_VALUE) {
            if (row >= tree.rowCount) break
            tree.expandRow(row)
        }
        tree.addTreeSelectionListener { e ->
            val page = (e.path?.lastPathComponent as? DefaultMutableTreeNode)?.userObject as? Page
            if (page != null) showPage(page)
        }

        // The left side holds only the page tree. IntelliJ's Settings dialog also has a search
        // field above it that filters the pages.
        val split = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, JScrollPane(tree).apply { border = null }, content)
        split.dividerLocation = 230
        split.border = null

        val ok = JButton("OK")
        ok.addActionListener { if (applyAll()) close() }
        val cancel = JButton("Cancel")
        cancel.addActionListener { close() }
        applyButton.addActionListener { applyAll() }
        resetButton.addActionListener { selected?.let(::resetPage) }
        val buttons = JPanel(FlowLayout(FlowLayout.RIGHT, 6, 6))
        buttons.add(resetButton)
        buttons.add(ok)
        buttons.add(cancel)
        buttons.add(applyButton)
        buttons.border = MatteBorder(1, 0, 0, 0, Color(0xD0, 0xD3, 0xD8))

        val root = JPanel(BorderLayout())
        root.add(split, BorderLayout.CENTER)
        root.add(buttons, BorderLayout.SOUTH)
        dialog.contentPane = root
        dialog.rootPane.defaultButton = ok
        dialog.rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "standin.settings.cancel")
        dialog.rootPane.actionMap.put("standin.settings.cancel", object : AbstractAction() {
            override fun actionPerformed(e: java.awt.event.ActionEvent) = close()
        })
        dialog.addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent) = close()
        })

        val modifiedPoll = Timer(300) { updateButtons() }
        modifiedPoll.start()
        dialog.addWindowListener(object : WindowAdapter() {
            override fun windowClosed(e: WindowEvent) = modifiedPoll.stop()
        })

        val initial = idToSelect?.takeIf { it.isNotBlank() }?.let(::findPage) ?: roots.firstOrNull()
        if (initial != null) select(initial) else showMessage("No settings pages are registered.")
        updateButtons()

        dialog.size = Dimension(960, 680)
        dialog.setLocationRelativeTo(owner)
        dialog.isVisible = true
    }

    private fun treeNode(page: Page): DefaultMutableTreeNode =
        DefaultMutableTreeNode(page).also { node -> page.children.forEach { node.add(treeNode(it)) } }

    private fun findPage(idOrName: String): Page? {
        fun walk(pages: List<Page>): Page? {
            for (p in pages) {
                if (p.id == idOrName || p.toString() == idOrName) return p
                walk(p.children)?.let { return it }
            }
            return null
        }
        return walk(roots)
    }

    private fun select(page: Page) {
        val path = mutableListOf<Any>()
        fun find(node: DefaultMutableTreeNode): Boolean {
            if (node.userObject === page) {
                path.addAll(node.path.toList())
                return true
            }
            return node.children().toList().any { find(it as DefaultMutableTreeNode) }
        }
        find(tree.model.root as DefaultMutableTreeNode)
        if (path.isEmpty()) return
        val treePath = TreePath(path.toTypedArray())
        tree.selectionPath = treePath
        tree.scrollPathToVisible(treePath)
    }

    private fun showPage(page: Page) {
        selected = page
        val header = JLabel(page.toString())
        header.font = header.font.deriveFont(Font.BOLD, header.font.size2D + 2f)
        header.border = EmptyBorder(10, 14, 8, 14)

        val configurable = page.configurable
        val body: JComponent = if (configurable is SearchableConfigurable.Parent && !configurable.hasOwnContent()) {
            overview(page)
        } else {
            pageComponent(page) ?: JPanel()
        }
        val scroll = JScrollPane(ScrollablePage(body))
        scroll.border = null
        scroll.verticalScrollBar.unitIncrement = 16

        content.removeAll()
        content.add(header, BorderLayout.NORTH)
        content.add(scroll, BorderLayout.CENTER)
        content.revalidate()
        content.repaint()
        updateButtons()
    }

    /** The page's component, created (then reset) on first use; a failure is shown in its place. */
    private fun pageComponent(page: Page): JComponent? {
        if (!page.created) {
            page.created = true
            opened += page
            try {
                page.component = page.configurable.createComponent()
                page.configurable.reset()
            } catch (t: Throwable) {
                page.component = errorText("This page could not be opened", t)
            }
        }
        return page.component
    }

    /** A parent without its own content lists its child pages as links. */
    private fun overview(page: Page): JComponent {
        val panel = JPanel()
        panel.layout = BoxLayout(panel, BoxLayout.Y_AXIS)
        panel.border = EmptyBorder(4, 0, 0, 0)
        page.children.forEach { child ->
            val link = JLabel("<html><a href=''>${child.toString().replace("<", "&lt;")}</a></html>")
            link.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            link.border = EmptyBorder(3, 0, 3, 0)
            link.addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) = select(child)
            })
            panel.add(link)
        }
        return panel
    }

    private fun resetPage(page: Page) {
        if (!page.created) return
        try {
            page.configurable.reset()
        } catch (t: Throwable) {
            showError("Reset failed", t.message ?: t.toString())
        }
        updateButtons()
    }

    private fun isModified(page: Page): Boolean = page.created && runCatching { page.configurable.isModified() }.getOrDefault(false)

    private fun updateButtons() {
        applyButton.isEnabled = opened.any(::isModified)
        resetButton.isEnabled = selected?.let(::isModified) == true
    }

    /** Applies every opened, modified page; false (and that page selected) when one refuses. */
    private fun applyAll(): Boolean {
        for (page in opened.toList()) {
            if (!isModified(page)) continue
            try {
                page.configurable.apply()
            } catch (e: ConfigurationException) {
                select(page)
                showError(e.title, e.message ?: "The settings could not be saved.")
                return false
            } catch (t: Throwable) {
                select(page)
                showError("Cannot Save Settings", t.message ?: t.toString())
                return false
            }
        }
        runCatching { StandInHost.saveAll() }
        updateButtons()
        return true
    }

    private fun close() {
        opened.forEach { page -> runCatching { page.configurable.disposeUIResources() } }
        opened.clear()
        dialog.isVisible = false
        dialog.dispose()
    }

    private fun showError(title: String, message: String) {
        JOptionPane.showMessageDialog(dialog, message, title, JOptionPane.ERROR_MESSAGE)
    }

    private fun showMessage(text: String) {
        content.removeAll()
        content.add(JLabel(text, SwingConstants.CENTER), BorderLayout.CENTER)
    }

    private fun errorText(title: String, t: Throwable): JComponent {
        val trace = StringWriter().also { t.printStackTrace(PrintWriter(it)) }.toString()
        return JTextArea("$title:\n\n$trace").apply {
            isEditable = false
            lineWrap = false
            foreground = Color(0xC7, 0x22, 0x2D)
        }
    }

    /** The page inside the scroll pane: as wide as the view, scrolling only vertically when taller. */
    private class ScrollablePage(page: JComponent) : JPanel(BorderLayout()), Scrollable {
        init {
            border = EmptyBorder(0, 14, 14, 14)
            add(page, BorderLayout.CENTER)
        }

        override fun getPreferredScrollableViewportSize(): Dimension = preferredSize
        override fun getScrollableUnitIncrement(visibleRect: Rectangle, orientation: Int, direction: Int): Int = 16
        override fun getScrollableBlockIncrement(visibleRect: Rectangle, orientation: Int, direction: Int): Int =
            if (orientation == SwingConstants.VERTICAL) visibleRect.height else visibleRect.width
        override fun getScrollableTracksViewportWidth(): Boolean = true
        override fun getScrollableTracksViewportHeight(): Boolean =
            (parent as? JViewport)?.let { it.height > preferredSize.height } ?: false
    }

    /** Builds the page tree from the plugin.xml extensions (see the class comment). */
    private fun loadPages(): List<Page> {
        data class Declared(val page: Page, val parentId: String?)

        // Pages come only from this plug-in's own configurable extensions, so the dialog lists
        // nothing else. IntelliJ's Settings dialog also lists the platform's pages and those of
        // every installed plug-in.
        val declared = StandInHost.plugin.extensions
            .filter { it.tag == "applicationConfigurable" || it.tag == "projectConfigurable" }
            .mapNotNull { ext ->
                val attrs = ext.attributes
                // Without a project, projectConfigurable extensions are dropped here. IntelliJ's
                // dialog instead shows project pages against its default project when no project
                // is given.
                val forProject = if (ext.tag == "projectConfigurable") project else null
                if (ext.tag == "projectConfigurable" && project == null) return@mapNotNull null
                val configurable = runCatching {
                    val instance = attrs["instance"]
                    val provider = attrs["provider"]
                    when {
                        instance != null -> StandInHost.instantiate<Configurable>(instance, forProject)
                        provider != null -> StandInHost.instantiate<ConfigurableProvider>(provider, forProject)
                            .takeIf { it.canCreateConfigurable() }?.createConfigurable()
                        else -> null
                    }
                }.onFailure { System.err.println("Settings: cannot create ${attrs["instance"] ?: attrs["provider"]}: $it") }
                    .getOrNull() ?: return@mapNotNull null
                val id = attrs["id"] ?: (configurable as? SearchableConfigurable)?.getId() ?: configurable.javaClass.name
                Declared(buildPage(id, configurable), attrs["parentId"] ?: attrs["groupId"])
            }

        // A page a parent lists itself wins over an extension declaring the same id.
        val byId = mutableMapOf<String, Page>()
        fun index(page: Page) {
            byId.putIfAbsent(page.id, page)
            page.children.forEach(::index)
        }
        declared.forEach { d -> d.page.children.forEach(::index) }
        declared.forEach { d -> byId.putIfAbsent(d.page.id, d.page) }

        val roots = mutableListOf<Page>()
        for (d in declared) {
            if (byId[d.page.id] !== d.page) continue // the same id already came from a parent's own children
            val parent = d.parentId?.let { byId[it] }
            if (parent != null && parent !== d.page) parent.children += d.page else roots += d.page
        }
        return roots
    }

    private fun buildPage(id: String, configurable: Configurable): Page {
        val page = Page(id, configurable)
        if (configurable is Configurable.Composite) {
            val children = runCatching { configurable.getConfigurables() }
                .onFailure { System.err.println("Settings: cannot list the pages under $id: $it") }
                .getOrDefault(emptyArray())
            children.forEach { child ->
                val childId = (child as? SearchableConfigurable)?.getId() ?: child.javaClass.name
                page.children += buildPage(childId, child)
            }
        }
        return page
    }
}
