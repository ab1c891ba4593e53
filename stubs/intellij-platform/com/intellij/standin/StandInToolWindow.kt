// Stand-in for the IntelliJ Platform (the host, which can't be had here): the ToolWindow the host makes for a toolWindow extension.
package com.intellij.standin

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentManager
import java.awt.BorderLayout
import java.awt.Font
import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.UIManager

/**
 * A tool window: a title bar (stripe title, the only content's name, title action buttons) above
 * the content manager's area. [factory] fills it on the first show. [onVisibilityChanged] lets the
 * IDE window place or remove it.
 */
class StandInToolWindow(
    override val id: String,
    override val project: Project,
    val anchor: ToolWindowAnchor,
    private val factory: ToolWindowFactory?,
) : ToolWindow {
    private val log = Logger.getInstance(StandInToolWindow::class.java)
    private val titleLabel = JLabel(id).apply { font = font.deriveFont(Font.BOLD) }
    private val titleActions = JPanel(BorderLayout()).apply { isOpaque = false }
    private val manager = StandInContentManager { updateTitle() }
    private var contentCreated = false
    private var visible = false

    var onVisibilityChanged: ((StandInToolWindow) -> Unit)? = null

    override val contentManager: ContentManager
        get() = manager

    override val component: JComponent = JPanel(BorderLayout()).apply {
        val bar = JPanel(BorderLayout())
        bar.border = BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 0, 1, 0, UIManager.getColor("Separator.foreground") ?: java.awt.Color.GRAY),
            BorderFactory.createEmptyBorder(3, 8, 3, 4),
        )
        bar.add(titleLabel, BorderLayout.WEST)
        bar.add(titleActions, BorderLayout.EAST)
        add(bar, BorderLayout.NORTH)
        add(manager.component, BorderLayout.CENTER)
    }

    override val isVisible: Boolean
        get() = visible

    /**
     * A plain flag in this stub: setting it to false after startup neither hides a shown window
     * nor removes anything from the IDE window. In the IntelliJ platform, an unavailable tool
     * window loses its stripe button and is hidden.
     */
    override var isAvailable: Boolean = true

    override var stripeTitle: String = id
        set(value) {
            field = value
            updateTitle()
        }

    override var icon: Icon? = null
        set(value) {
            field = value
            titleLabel.icon = value
        }

    override fun setTitleActions(actions: List<AnAction>) {
        onEdt {
            val toolbar = ActionManager.getInstance().createActionToolbar(ActionPlaces.TOOLWINDOW_TITLE, DefaultActionGroup(actions), true)
            toolbar.targetComponent = component
            titleActions.removeAll()
            titleActions.add(toolbar.component, BorderLayout.CENTER)
            titleActions.revalidate()
            titleActions.repaint()
        }
    }

    override fun show(runnable: Runnable?) {
        onEdt {
            ensureContent()
            if (!visible) {
                visible = true
                component.isVisible = true
                onVisibilityChanged?.invoke(this)
            }
            runnable?.run()
        }
    }

    override fun hide(runnable: Runnable?) {
        onEdt {
            if (visible) {
                visible = false
                component.isVisible = false
                onVisibilityChanged?.invoke(this)
            }
            runnable?.run()
        }
    }

    override fun activate(runnable: Runnable?) {
        show {
            manager.selectedContent?.let { (it.preferredFocusableComponent ?: it.component).requestFocusInWindow() }
            runnable?.run()
        }
    }

    /** Lets the factory make the contents, once. */
    fun ensureContent() {
        val factory = factory ?: return
        if (contentCreated) return
        contentCreated = true
        runCatching { factory.createToolWindowContent(project, this) }.onFailure {
            log.error("Tool window $id: createToolWindowContent failed", it)
            val message = JLabel("<html>The tool window's contents could not be made:<br>${it}</html>")
            message.border = BorderFactory.createEmptyBorder(8, 8, 8, 8)
            manager.addContent(StandInContent(message, null))
        }
    }

    private fun updateTitle() {
        val only = manager.contents.singleOrNull()?.displayName?.takeIf { it.isNotBlank() }
        val text = listOfNotNull(stripeTitle, only).joinToString(": ")
        onEdt { titleLabel.text = text }
    }

    private fun onEdt(block: () -> Unit) {
        if (SwingUtilities.isEventDispatchThread()) block() else SwingUtilities.invokeLater(block)
    }
}
