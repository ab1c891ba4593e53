// Stand-in for the IntelliJ Platform (the host, which can't be had here): the stand-in IDE launcher —
// starts the host (application, project, startup activities) and shows one IDE window.
package com.intellij.standin

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.event.KeyEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Path
import java.nio.file.Paths
import javax.imageio.ImageIO
import javax.swing.JComponent
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JSplitPane
import javax.swing.JTabbedPane
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.WindowConstants
import javax.swing.event.MenuEvent
import javax.swing.event.MenuListener
import kotlin.system.exitProcess

/**
 * `StandInIde <project folder> [file ...]` (folder default: the current one). Does the host's part
 * and no more: StandInHost.startApplication(), StandInHost.openProject(folder), then one window with
 * menus (File, Tools, Cod3 = the plug-in's <actions>), the editor tabs and, on the right, the
 * plug-in's tool windows. Closing it saves all state and exits.
 *
 * System properties: `cod3.standin.screenshot=/path.png` saves a PNG of the window ~3 s after
 * start; `cod3.standin.exitAfter=N` closes it (saving, as on a user close) after N seconds.
 */
object StandInIde {
    private val log = Logger.getInstance(StandInIde::class.java)

    @JvmStatic
    fun main(args: Array<String>) {
        val dir = Paths.get(args.firstOrNull() ?: ".").toAbsolutePath().normalize()
        StandInHost.startApplication()
        val project = StandInHost.openProject(dir)
        val files = args.drop(1).map { dir.resolve(it).normalize() }
        SwingUtilities.invokeAndWait { IdeFrame(project, dir).open(files) }
    }

    /** The IDE window of [project]. */
    private class IdeFrame(private val project: Project, private val dir: Path) {
        private val frame = JFrame("Cod3 stand-in IDE — ${project.name}")
        private val editorArea: JComponent = FileEditorManager.getInstance(project).component
        private val toolWindowArea = JPanel(BorderLayout())
        private val split = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, editorArea, toolWindowArea)

        fun open(files: List<Path>) {
            frame.defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
            frame.addWindowListener(object : WindowAdapter() {
                override fun windowClosing(e: WindowEvent) = exit()
            })
            DataManager.registerDataProvider(frame.rootPane, DataProvider { dataId -> frameData(dataId) })
            frame.jMenuBar = menuBar()
            split.resizeWeight = 1.0
            split.isOneTouchExpandable = true
            frame.contentPane.add(split, BorderLayout.CENTER)
            frame.size = Dimension(1400, 900)
            frame.setLocationRelativeTo(null)
            frame.isVisible = true
            split.setDividerLocation(0.55)
            showToolWindows()
            files.forEach { openFile(it.toFile()) }
            scheduleScripted()
        }

        private fun currentEditor(): Editor? = FileEditorManager.getInstance(project).selectedTextEditor

        private fun currentFile(): VirtualFile? = currentEditor()?.let { FileDocumentManager.getInstance().getFile(it.document) }

        private fun frameData(dataId: String): Any? = when (dataId) {
            CommonDataKeys.PROJECT.name -> project
            CommonDataKeys.EDITOR.name -> currentEditor()
            CommonDataKeys.VIRTUAL_FILE.name -> currentFile()
            else -> null
        }

        /** The context of a main-menu action: the current editor's, else the window's. */
        private fun menuContext(): DataContext {
            val editor = currentEditor()
            val base = DataManager.getInstance().getDataContext(editor?.contentComponent ?: frame.rootPane)
            return DataContext { dataId ->
                when (dataId) {
                    CommonDataKeys.PROJECT.name -> project
                    CommonDataKeys.EDITOR.name -> editor
                    CommonDataKeys.VIRTUAL_FILE.name -> currentFile()
                    PlatformDataKeys.CONTEXT_COMPONENT.name -> editor?.contentComponent ?: frame.rootPane
                    else -> base.getData(dataId)
                }
            }
        }

        private fun menuBar(): JMenuBar {
            // The IntelliJ IDE's main menu holds the platform's many groups and places plug-in
            // actions by their add-to-group entries. Here there are only File, Tools and a Cod3
            // menu built from StandInActionManager.pluginActions.
            val bar = JMenuBar()
            bar.add(JMenu("File").apply {
                mnemonic = KeyEvent.VK_F
                add(item("Open File…", KeyStroke.getKeyStroke(KeyEvent.VK_O, KeyEvent.CTRL_DOWN_MASK)) { chooseAndOpen() })
                add(item("Save", KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_DOWN_MASK)) { saveCurrent() })
                addSeparator()
                add(item("Exit", null) { exit() })
            })
            bar.add(JMenu("Tools").apply {
                mnemonic = KeyEvent.VK_T
                add(item("Settings…", KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_DOWN_MASK or KeyEvent.ALT_DOWN_MASK)) {
                    ShowSettingsUtil.getInstance().showSettingsDialog(project, "cod3.settings")
                })
            })
            bar.add(pluginMenu())
            return bar
        }

        /** "Cod3": the plug-in's top-level <action>s and <group>s (groups as sub-menus), built each time it opens. */
        private fun pluginMenu(): JMenu {
            val menu = JMenu("Cod3")
            menu.addMenuListener(object : MenuListener {
                override fun menuSelected(e: MenuEvent) {
                    menu.removeAll()
                    val all = com.intellij.openapi.actionSystem.DefaultActionGroup(StandInActionManager.pluginActions.filter { it !is Separator })
                    StandInActionMenus.fill(menu, all, ActionPlaces.MAIN_MENU, ::menuContext, groupsAsSubmenus = true)
                    if (menu.itemCount == 0) menu.add(JMenuItem("(no actions)").apply { isEnabled = false })
                }

                override fun menuDeselected(e: MenuEvent) {}
                override fun menuCanceled(e: MenuEvent) {}
            })
            return menu
        }

        private fun item(text: String, key: KeyStroke?, run: () -> Unit): JMenuItem = JMenuItem(text).apply {
            accelerator = key
            addActionListener {
                runCatching(run).onFailure {
                    log.error("$text failed", it)
                    JOptionPane.showMessageDialog(frame, it.toString(), text, JOptionPane.ERROR_MESSAGE)
                }
            }
        }

        private fun chooseAndOpen() {
            val chooser = JFileChooser(dir.toFile())
            if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) openFile(chooser.selectedFile)
        }

        private fun openFile(file: File) {
            val vfile = LocalFileSystem.getInstance().refreshAndFindFileByPath(file.absolutePath.replace(File.separatorChar, '/'))
            if (vfile == null) {
                JOptionPane.showMessageDialog(frame, "No such file: $file", "Open File", JOptionPane.WARNING_MESSAGE)
                return
            }
            FileEditorManager.getInstance(project).openFile(vfile, true)
        }

        private fun saveCurrent() {
            val editor = currentEditor() ?: return
            FileDocumentManager.getInstance().saveDocument(editor.document)
        }

        /**
         * Every available tool window of the plug-in goes to the right-hand area (several as tabs);
         * shown at once, so its factory fills it now. Hiding all of them collapses the area.
         */
        private fun showToolWindows() {
            // Unlike the IntelliJ IDE, which docks each tool window by its anchor and builds its
            // contents only when it is first made visible, this puts every available window in the
            // one right-hand area, whatever its anchor. It also shows them all at startup, so each
            // factory's createToolWindowContent runs here, before the user opens anything.
            val windows = StandInToolWindowManager.forProject(project).toolWindows.filter { it.isAvailable }
            if (windows.isEmpty()) {
                split.rightComponent = null
                return
            }
            val holder: JComponent = if (windows.size == 1) {
                windows[0].component
            } else {
                JTabbedPane(JTabbedPane.TOP).apply { windows.forEach { addTab(it.stripeTitle, it.icon, it.component) } }
            }
            toolWindowArea.add(holder, BorderLayout.CENTER)
            windows.forEach { window ->
                window.onVisibilityChanged = {
                    toolWindowArea.isVisible = windows.any { it.isVisible }
                    (holder as? JTabbedPane)?.let { tabs -> if (window.isVisible) tabs.selectedComponent = window.component }
                    split.revalidate()
                    if (toolWindowArea.isVisible && split.dividerLocation >= split.width - split.dividerSize - 10) split.setDividerLocation(0.55)
                }
            }
            windows.forEach { window ->
                runCatching { window.show() }.onFailure { log.error("Tool window ${window.id} failed to open", it) }
            }
        }

        private fun scheduleScripted() {
            System.getProperty("cod3.standin.screenshot")?.takeIf { it.isNotBlank() }?.let { path ->
                Timer(3000) { saveScreenshot(File(path)) }.apply { isRepeats = false }.start()
            }
            System.getProperty("cod3.standin.exitAfter")?.toDoubleOrNull()?.let { seconds ->
                Timer((seconds * 1000).toInt().coerceAtLeast(0)) { exit() }.apply { isRepeats = false }.start()
            }
        }

        /** Paints the window (menu bar and all) into [file] as a PNG. */
        private fun saveScreenshot(file: File) {
            runCatching {
                val root = frame.rootPane
                val image = BufferedImage(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), BufferedImage.TYPE_INT_RGB)
                val g = image.createGraphics()
                try {
                    root.printAll(g)
                } finally {
                    g.dispose()
                }
                file.absoluteFile.parentFile?.mkdirs()
                ImageIO.write(image, "png", file)
                log.info("Screenshot saved to $file")
            }.onFailure { log.error("Screenshot to $file failed", it) }
        }

        /** Saves the open documents and every state, disposes the projects and services, then exits. */
        fun exit() {
            runCatching { FileDocumentManager.getInstance().saveAllDocuments() }
                .onFailure { log.warn("Saving the open documents failed", it) }
            runCatching { StandInHost.shutdown() }.onFailure { log.error("Saving state or disposing failed", it) }
            frame.dispose()
            exitProcess(0)
        }
    }
}
