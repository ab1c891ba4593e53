// Stand-in for the IntelliJ Platform (the host, which can't be had here): the ContentManager of a tool window.
package com.intellij.standin

import com.intellij.openapi.util.Disposer
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.ContentManagerEvent
import com.intellij.ui.content.ContentManagerListener
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.Insets
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTabbedPane
import javax.swing.SwingUtilities
import javax.swing.border.EmptyBorder

/**
 * Holds a tool window's contents. One content fills the area; several are shown as tabs (with a
 * close button on closeable ones). [onChange] runs after every change (the tool window's title
 * follows the selected content's name).
 */
class StandInContentManager(private val onChange: () -> Unit = {}) : ContentManager {
    private val items = CopyOnWriteArrayList<StandInContent>()
    private val listeners = CopyOnWriteArrayList<ContentManagerListener>()
    private var selected: StandInContent? = null
    private var relayingOut = false

    override val component: JComponent = JPanel(BorderLayout())
    override val contents: Array<Content>
        get() = items.toTypedArray()

    override val contentCount: Int
        get() = items.size

    override val selectedContent: Content?
        get() = selected

    override fun addContent(content: Content) = addContent(content, items.size)

    override fun addContent(content: Content, index: Int) {
        val item = content as? StandInContent ?: error("Contents come from ContentFactory.getInstance().createContent")
        if (item in items) return
        item.owner = this
        val at = index.coerceIn(0, items.size)
        items.add(at, item)
        if (selected == null) selected = item
        relayout()
        fire(ContentManagerEvent(this, item, at, ContentManagerEvent.ContentOperation.add)) { l, e -> l.contentAdded(e) }
        if (selected === item) fire(ContentManagerEvent(this, item, at, ContentManagerEvent.ContentOperation.add)) { l, e -> l.selectionChanged(e) }
    }

    override fun removeContent(content: Content, dispose: Boolean): Boolean {
        val item = content as? StandInContent ?: return false
        val index = items.indexOf(item)
        if (index < 0) return false
        val query = ContentManagerEvent(this, item, index, ContentManagerEvent.ContentOperation.remove)
        listeners.forEach { it.contentRemoveQuery(query) }
        if (query.isConsumed) return false
        items.remove(item)
        item.owner = null
        val wasSelected = selected === item
        if (wasSelected) selected = items.getOrNull(index.coerceAtMost(items.size - 1))
        relayout()
        fire(ContentManagerEvent(this, item, index, ContentManagerEvent.ContentOperation.remove)) { l, e -> l.contentRemoved(e) }
        if (dispose) item.getDisposer()?.let { Disposer.dispose(it) }
        val now = selected
        if (wasSelected && now != null) {
            fire(ContentManagerEvent(this, now, items.indexOf(now), ContentManagerEvent.ContentOperation.add)) { l, e -> l.selectionChanged(e) }
        }
        return true
    }

    override fun setSelectedContent(content: Content) = setSelectedContent(content, false)

    override fun setSelectedContent(content: Content, requestFocus: Boolean) {
        val item = content as? StandInContent ?: return
        if (item !in items) return
        if (selected !== item) {
            selected = item
            relayout()
            // Only the content that gains the selection gets a selectionChanged event (operation
            // add), here as in addContent and removeContent. The content that loses it gets no
            // selectionChanged event with operation remove, which the platform's ContentManager
            // sends as well.
            fire(ContentManagerEvent(this, item, items.indexOf(item), ContentManagerEvent.ContentOperation.add)) { l, e -> l.selectionChanged(e) }
        }
        if (requestFocus) (item.preferredFocusableComponent ?: item.component).requestFocusInWindow()
    }

    override fun findContent(displayName: String?): Content? = items.firstOrNull { it.displayName == displayName }

    override fun addContentManagerListener(listener: ContentManagerListener) {
        listeners.add(listener)
    }

    override fun removeContentManagerListener(listener: ContentManagerListener) {
        listeners.remove(listener)
    }

    /** A renamed tab is updated in place, so the focused input inside it keeps the focus. */
    internal fun contentChanged(content: StandInContent) {
        if (content !in items) return
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater { contentChanged(content) }
            return
        }
        val tabs = component.components.singleOrNull() as? JTabbedPane
        val index = items.indexOf(content)
        if (tabs == null || tabs.tabCount != items.size || index < 0) return relayout()
        tabs.setTitleAt(index, content.displayName ?: "")
        tabs.setIconAt(index, content.icon)
        tabs.setTabComponentAt(index, tabHeader(content))
        onChange()
    }

    private fun fire(event: ContentManagerEvent, call: (ContentManagerListener, ContentManagerEvent) -> Unit) {
        listeners.forEach { call(it, event) }
    }

    /** Puts the contents on screen: the only one alone, several as tabs with the selected one in front. */
    private fun relayout() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater { relayout() }
            return
        }
        relayingOut = true
        try {
            component.removeAll()
            when (items.size) {
                0 -> {}
                1 -> component.add(items[0].component, BorderLayout.CENTER)
                else -> {
                    val tabs = JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT)
                    items.forEachIndexed { i, item ->
                        // An opaque holder, so a see-through content shows the panel colour, not the tab's.
                        val holder = JPanel(BorderLayout()).apply { add(item.component, BorderLayout.CENTER) }
                        tabs.addTab(item.displayName ?: "", item.icon, holder)
                        tabs.setTabComponentAt(i, tabHeader(item))
                    }
                    tabs.selectedIndex = items.indexOf(selected).coerceAtLeast(0)
                    tabs.addChangeListener {
                        if (!relayingOut) items.getOrNull(tabs.selectedIndex)?.let { setSelectedContent(it) }
                    }
                    component.add(tabs, BorderLayout.CENTER)
                }
            }
            component.revalidate()
            component.repaint()
        } finally {
            relayingOut = false
        }
        onChange()
    }

    private fun tabHeader(item: StandInContent): JComponent = JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply {
        isOpaque = false
        add(JLabel(item.displayName ?: "", item.icon, JLabel.LEFT))
        if (item.isCloseable) {
            add(JButton("×").apply {
                margin = Insets(0, 0, 0, 0)
                border = EmptyBorder(0, 2, 0, 2)
                isBorderPainted = false
                isContentAreaFilled = false
                isFocusable = false
                toolTipText = "Close"
                addActionListener { removeContent(item, true) }
            })
        }
    }
}
