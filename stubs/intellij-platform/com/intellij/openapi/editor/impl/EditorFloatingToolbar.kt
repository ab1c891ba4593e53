// Stand-in for the IntelliJ Platform (the host, which can't be had here): the floating toolbars of a file editor. The plugin.xml
// editorFloatingToolbarProvider extensions are asked (isApplicable) whenever the selection changes;
// each applicable one shows its action group as a small toolbar just above the selection.
package com.intellij.openapi.editor.impl

import com.intellij.ide.DataManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.toolbar.floating.FloatingToolbarComponent
import com.intellij.openapi.editor.toolbar.floating.FloatingToolbarProvider
import com.intellij.openapi.util.Disposer
import com.intellij.standin.StandInHost
import java.awt.BorderLayout
import java.awt.Color
import java.awt.KeyboardFocusManager
import java.awt.Point
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JLayeredPane
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.UIManager

internal class EditorFloatingToolbar(private val editor: EditorImpl, private val layer: JLayeredPane) {
    private val disposable: Disposable = Disposer.newDisposable("floating toolbars of $editor")
    private val entries = providers().map { Entry(it) }
    private var updateScheduled = false

    init {
        // The focus going into or out of a component embedded in the text (an inlay's) shows or hides the toolbars.
        editor.textPane.addFocusListener(object : FocusAdapter() {
            override fun focusGained(e: FocusEvent) = selectionChanged()
            override fun focusLost(e: FocusEvent) = selectionChanged()
        })
    }

    fun selectionChanged() {
        if (updateScheduled || entries.isEmpty()) return
        updateScheduled = true
        SwingUtilities.invokeLater {
            updateScheduled = false
            update()
        }
    }

    private fun update() {
        if (editor.isDisposed) return
        val context = DataManager.getInstance().getDataContext(editor.textPane)
        // While the focus is in a component embedded in the text, the toolbars make way for it.
        val focus = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner
        val embeddedFocus = focus != null && focus !== editor.textPane && SwingUtilities.isDescendingFrom(focus, editor.textPane)
        for (entry in entries) {
            if (!entry.registered) {
                entry.registered = true
                runSafely("register") { entry.provider.register(context, entry, disposable) }
            }
            val applicable = runSafely("isApplicable") { entry.provider.isApplicable(context) } ?: false
            entry.showToolbar(applicable && !embeddedFocus)
        }
        reposition()
    }

    /** Puts the shown toolbars just above the selection (below it when there is no room above). */
    fun reposition() {
        val shown = entries.filter { it.shown }.mapNotNull { it.panel }
        if (shown.isEmpty()) return
        val pane = editor.textPane
        val selection = editor.selectionModel
        val startRect = pane.rectAt(selection.selectionStart)
        val endRect = pane.rectAt(selection.selectionEnd)
        var y = if (startRect != null) SwingUtilities.convertPoint(pane, Point(startRect.x, startRect.y), layer).y else 4
        val x0 = if (startRect != null) SwingUtilities.convertPoint(pane, Point(startRect.x, startRect.y), layer).x else 4
        val total = shown.sumOf { it.preferredSize.height + 2 }
        y -= total + 2
        if (y < 2 && endRect != null) {
            y = SwingUtilities.convertPoint(pane, Point(endRect.x, endRect.y + endRect.height), layer).y + 2
        }
        y = y.coerceIn(2, (layer.height - total - 2).coerceAtLeast(2))
        for (panel in shown) {
            val size = panel.preferredSize
            val x = x0.coerceIn(2, (layer.width - size.width - 2).coerceAtLeast(2))
            panel.setBounds(x, y, size.width, size.height)
            panel.validate()
            y += size.height + 2
        }
        layer.repaint()
    }

    fun dispose() {
        entries.forEach { it.showToolbar(false) }
        Disposer.dispose(disposable)
    }

    private inner class Entry(val provider: FloatingToolbarProvider) : FloatingToolbarComponent {
        var registered = false
        var shown = false
        var toolbar: ActionToolbar? = null
        var panel: JComponent? = null

        /**
         * The toolbar appears at the next event-queue pass with no fade, where the platform's
         * floating toolbar fades in and out.
         */
        override fun scheduleShow() {
            SwingUtilities.invokeLater { showToolbar(true); reposition() }
        }

        override fun scheduleHide() {
            SwingUtilities.invokeLater { showToolbar(false) }
        }

        fun showToolbar(show: Boolean) {
            if (show == shown) {
                if (show) toolbar?.updateActionsImmediately()
                return
            }
            shown = show
            if (show) {
                val panel = panel ?: createPanel() ?: run { shown = false; return }
                layer.add(panel, JLayeredPane.PALETTE_LAYER as Any)
                toolbar?.updateActionsImmediately()
            } else {
                panel?.let { layer.remove(it) }
                layer.repaint()
            }
        }

        private fun createPanel(): JComponent? {
            val bar = runSafely("actionGroup") {
                ActionManager.getInstance().createActionToolbar(ActionPlaces.EDITOR_FLOATING_TOOLBAR, provider.actionGroup, true)
            } ?: return null
            bar.targetComponent = editor.textPane
            toolbar = bar
            val background = UIManager.getColor("Panel.background") ?: Color(0xF2F2F2)
            val border = UIManager.getColor("Separator.foreground") ?: Color.GRAY
            return JPanel(BorderLayout()).apply {
                this.background = background
                this.border = BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(border),
                    BorderFactory.createEmptyBorder(1, 2, 1, 2),
                )
                add(bar.component, BorderLayout.CENTER)
            }.also { panel = it }
        }
    }

    private fun <T> runSafely(what: String, body: () -> T): T? = try {
        body()
    } catch (t: Throwable) {
        LOG.warn("Floating toolbar provider failed in $what", t)
        null
    }

    companion object {
        private val LOG = Logger.getInstance(EditorFloatingToolbar::class.java)

        /** The plugin.xml editorFloatingToolbarProvider extensions, made once. */
        private val providers: List<FloatingToolbarProvider> by lazy {
            try {
                StandInHost.plugin.extensions("editorFloatingToolbarProvider").mapNotNull { ext ->
                    val className = ext["implementation"] ?: return@mapNotNull null
                    try {
                        StandInHost.instantiate<FloatingToolbarProvider>(className)
                    } catch (t: Throwable) {
                        LOG.warn("Can't create floating toolbar provider $className", t)
                        null
                    }
                }
            } catch (t: Throwable) {
                LOG.warn("Can't read the floating toolbar providers", t)
                emptyList()
            }
        }

        private fun providers(): List<FloatingToolbarProvider> = providers
    }
}
