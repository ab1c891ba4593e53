package com.github.sollerex.cod3.toolWindow.chat.util

import com.intellij.util.ui.JBUI
import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.SwingUtilities

/**
 * Within this many scaled pixels of the end, the view counts as being at the bottom.
 */
private const val NEAR_BOTTOM_THRESHOLD = 48

/**
 * Lays the panel out again and repaints it, after children were added, removed or changed.
 */
fun refreshPanel(panel: JComponent) {
    panel.revalidate()
    panel.repaint()
}

@JvmName("refreshPanelOf")
fun JComponent.refreshPanel() = refreshPanel(this)

/**
 * Scrolls to the end on a later EDT turn, after the layout that adding content queued has run, so
 * the new maximum is known.
 */
fun scrollToBottom(scroll: JScrollPane) {
    SwingUtilities.invokeLater { scrollToEnd(scroll) }
}

@JvmName("scrollToBottomOf")
fun JScrollPane.scrollToBottom() = scrollToBottom(this)

/**
 * Scrolls to the end at once and again on the next EDT turn, for content whose layout is still
 * pending.
 */
fun forceScrollToBottom(scroll: JScrollPane) {
    scrollToEnd(scroll)
    SwingUtilities.invokeLater { scrollToEnd(scroll) }
}

/**
 * True when the visible part ends within a small threshold of the end; a view that fits the
 * viewport counts as being at the bottom.
 */
fun isScrollNearBottom(scroll: JScrollPane): Boolean {
    val bar = scroll.verticalScrollBar
    return bar.value + bar.visibleAmount >= bar.maximum - JBUI.scale(NEAR_BOTTOM_THRESHOLD)
}

@JvmName("isScrollNearBottomOf")
fun JScrollPane.isScrollNearBottom(): Boolean = isScrollNearBottom(this)

/**
 * True when content lies below the visible part; a view that fits the viewport gives false.
 */
fun canScrollDown(scroll: JScrollPane): Boolean {
    val bar = scroll.verticalScrollBar
    return bar.maximum > bar.visibleAmount && bar.value + bar.visibleAmount < bar.maximum
}

private fun scrollToEnd(scroll: JScrollPane) {
    // Validating first makes the scroll bar's maximum include content added since the last layout.
    scroll.validate()
    val bar = scroll.verticalScrollBar
    bar.value = bar.maximum - bar.visibleAmount
}
