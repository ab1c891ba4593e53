/*
 * Shows an agent's working session as one bubble added to a shared message container. Tool entries
 * and streamed markdown text blocks stack in a vertical content panel, followed by an optional
 * trailing thought. Once the session finishes, a "worked for" footer appears at the top and a
 * "Final message" marker at the bottom. ensureWrapper builds the bubble lazily on first use, and
 * removeFromContainer tears it down and resets the state, so the next call builds a fresh bubble.
 * The entries list and the footer, trailing-thought and marker fields fix the order of the panel's
 * children, and syncContentOrder reapplies that order after every change.
 */
package com.github.sollerex.cod3.toolWindow.chat.ui

import com.github.sollerex.cod3.MyBundle
import com.github.sollerex.cod3.markdown.MarkdownRenderer
import com.github.sollerex.cod3.markdown.MarkdownRenderingConfig
import com.github.sollerex.cod3.toolWindow.chat.util.isScrollNearBottom
import com.github.sollerex.cod3.toolWindow.chat.util.maxBubbleWidth
import com.github.sollerex.cod3.toolWindow.chat.util.refreshPanel
import com.github.sollerex.cod3.toolWindow.chat.util.scrollToBottom
import com.github.sollerex.cod3.ui.components.chat.MarkdownHtmlPane
import com.github.sollerex.cod3.util.ChatUiTextUtils
import com.intellij.icons.AllIcons
import com.intellij.openapi.diagnostic.Logger
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBPanel
import com.intellij.ui.components.panels.VerticalLayout
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.concurrent.TimeUnit
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSeparator
import javax.swing.SwingConstants
import javax.swing.SwingUtilities

class AgentFlowPanel(
    private val messageContainer: JPanel,
    private val scroll: JScrollPane
) {
    /**
     * Outer bubble added to messageContainer; null means no bubble exists, which is what
     * ensureWrapper checks before building one.
     */
    private var wrapper: JPanel? = null
    /**
     * Vertical panel whose managed children syncContentOrder detaches and re-adds in a fixed
     * order.
     */
    private var contentPanel: JPanel? = null
    private var titleLabel: JLabel? = null
    /**
     * Built by createFooter but only a child of contentPanel while visible, because
     * syncContentOrder skips it when hidden.
     */
    private var footerPanel: JPanel? = null
    /**
     * Pane that receives appendText output; null makes the next appendText open a new TEXT entry.
     */
    private var textPane: MarkdownHtmlPane? = null
    /**
     * Kept outside entries so it always sorts after every tool and text entry, and
     * clearTextEntries never removes it.
     */
    private var trailingThoughtPane: MarkdownHtmlPane? = null
    private var trailingThoughtWrapper: JPanel? = null
    /**
     * Created lazily on the first finish and reused afterwards.
     */
    private var finalMarkerPanel: JPanel? = null
    private var collapseToggleLabel: JLabel? = null
    /**
     * Footer components that share one click and hover listener, so all of them get the same
     * cursor.
     */
    private var footerToggleTargets: List<JComponent> = emptyList()
    /**
     * HTML last written to textPane, compared in appendText to skip re-rendering identical
     * streamed content.
     */
    private var lastRenderedHtml: String? = null
    private var lastTrailingThoughtHtml: String? = null
    private var pendingNewBlock = false
    /**
     * Last duration passed to updateSummary, reused by markFinished for the title.
     */
    private var lastDurationMs: Long = 0
    /**
     * Work entries are hidden only when this and flowCollapsed are both true.
     */
    private var flowFinished = false
    private var flowCollapsed = false
    /**
     * Tool and text entries in insertion order, which syncContentOrder preserves.
     */
    private val entries = mutableListOf<FlowEntry>()
    /**
     * One point smaller than the label font but never below 10, e.g. 13 gives 12, while 10 gives
     * 9, which is raised back to 10.
     */
    private val messageFont = UIUtil.getLabelFont().deriveFont(
        (UIUtil.getLabelFont().size2D - 1f).coerceAtLeast(10f)
    )
    /**
     * The renderer callback only logs at debug level when it reports that content was sanitized.
     */
    private val markdownRenderer = MarkdownRenderer { sanitized ->
        if (sanitized) {
            Logger.getInstance(AgentFlowPanel::class.java).debug("Markdown sanitized in AgentFlowPanel")
        }
    }

    /**
     * Returns the bubble to its in-progress state: title, footer and marker hidden and work
     * entries expanded.
     */
    fun setWorking() {
        ensureWrapper()
        flowFinished = false
        flowCollapsed = false
        lastDurationMs = 0L
        titleLabel?.isVisible = false
        hideFooter()
        hideFinalMarker()
        applyCollapsedState()
        wrapper?.let { refreshPanel(it) }
    }

    fun markFinished() {
        ensureWrapper()
        flowFinished = true
        // Uses the duration stored by the last updateSummary, or 0s if none was given since
        // setWorking.
        titleLabel?.text = MyBundle.message("chat.agentFlow.workedFor", formatDuration(lastDurationMs))
        titleLabel?.isVisible = true
        // The marker is made visible here, but applyCollapsedState then hides it again because the
        // flow is collapsed.
        placeFooterAtTop()
        placeFinalMarkerAtBottom()
        flowCollapsed = true
        applyCollapsedState()
        wrapper?.let { refreshPanel(it) }
    }

    /**
     * Applies the finished state on every call; when finished is false it forces the running,
     * expanded state.
     */
    fun updateSummary(steps: Int, durationMs: Long, statusText: String?, finished: Boolean) {
        ensureWrapper()
        lastDurationMs = durationMs
        val wasFinished = flowFinished
        flowFinished = finished
        if (finished) {
            titleLabel?.text = MyBundle.message("chat.agentFlow.workedFor", formatDuration(durationMs))
            titleLabel?.isVisible = true
            placeFooterAtTop()
            placeFinalMarkerAtBottom()
            // Collapses only on the transition to finished, so a user's expand click survives
            // later updates that still pass finished=true.
            if (!wasFinished) {
                flowCollapsed = true
            }
        } else {
            titleLabel?.isVisible = false
            hideFooter()
            hideFinalMarker()
            flowCollapsed = false
        }
        applyCollapsedState()
        wrapper?.let { refreshPanel(it) }
    }

    /**
     * Returns the wrapper panel rather than the component, since the wrapper is what sits in the
     * content panel.
     */
    fun addEntry(component: JComponent): JPanel {
        val container = ensureWrapper()
        val wrapped = wrapEntry(component)
        contentPanel?.add(wrapped)
        entries.add(FlowEntry(EntryKind.TOOL, wrapped))
        // Reorders so the trailing thought and marker stay after the new tool entry.
        placeTrailingThoughtAfterToolList()
        refreshPanel(contentPanel ?: container)
        // Scrolls only when the scroll pane reports being near the bottom, so a user reading
        // earlier messages is not moved.
        if (shouldStickToBottom()) {
            scrollToBottom(scroll)
        }
        return wrapped
    }

    /**
     * Idempotent: every later call returns the same bubble until removeFromContainer clears it.
     */
    private fun ensureWrapper(): JPanel {
        wrapper?.let { return it }
        // The footer is built first so footerPanel exists for syncContentOrder, but it joins the
        // content panel only once it is shown.
        createFooter()
        val content = JBPanel<JBPanel<*>>(VerticalLayout(JBUI.scale(6))).apply {
            isOpaque = false
        }
        contentPanel = content
        val inner = JBPanel<JBPanel<*>>(BorderLayout()).apply {
            isOpaque = false
            border = JBUI.Borders.empty(6, 10, 10, 10)
            add(content, BorderLayout.CENTER)
        }

        val bubble = JPanel(BorderLayout()).apply {
            isOpaque = false
            border = JBUI.Borders.emptyTop(4)
            add(inner, BorderLayout.CENTER)
        }

        // Appended at the end of messageContainer, so the bubble follows whatever messages existed
        // at the first call.
        messageContainer.add(bubble)
        refreshPanel(messageContainer)
        wrapper = bubble
        return bubble
    }

    /**
     * Builds a line-label-line row; the chevron and title stay hidden until the flow finishes.
     */
    private fun createFooter(): JPanel {
        val lineColor = JBColor(0xC9CDD8, 0x43474E)
        val toggle = JLabel(AllIcons.General.ChevronRight).apply {
            foreground = JBColor(0x6B6F76, 0xA6A7AA)
            isVisible = false
        }
        collapseToggleLabel = toggle

        // Placeholder text that markFinished or updateSummary replaces with the real duration.
        val title = JLabel(MyBundle.message("chat.agentFlow.workedFor", "0s")).apply {
            font = messageFont.deriveFont(Font.PLAIN, messageFont.size2D)
            horizontalAlignment = SwingConstants.CENTER
            foreground = JBColor(0x6B6F76, 0xA6A7AA)
            isVisible = false
        }
        titleLabel = title

        val center = JBPanel<JBPanel<*>>(FlowLayout(FlowLayout.CENTER, JBUI.scale(4), 0)).apply {
            isOpaque = false
            add(toggle)
            add(title)
        }
        val lineRow = JBPanel<JBPanel<*>>(GridBagLayout()).apply {
            isOpaque = false
        }
        val leftLine = JSeparator(SwingConstants.HORIZONTAL).apply {
            foreground = lineColor
            background = lineColor
        }
        val rightLine = JSeparator(SwingConstants.HORIZONTAL).apply {
            foreground = lineColor
            background = lineColor
        }

        // Both side lines have weight 1.0 and fill horizontally, so they split the spare width
        // equally while the centered label keeps its preferred size.
        lineRow.add(
            leftLine,
            GridBagConstraints().apply {
                gridx = 0
                gridy = 0
                weightx = 1.0
                fill = GridBagConstraints.HORIZONTAL
                insets = JBUI.insets(0, 0, 0, 10)
            }
        )
        lineRow.add(
            center,
            GridBagConstraints().apply {
                gridx = 1
                gridy = 0
                weightx = 0.0
                fill = GridBagConstraints.NONE
            }
        )
        lineRow.add(
            rightLine,
            GridBagConstraints().apply {
                gridx = 2
                gridy = 0
                weightx = 1.0
                fill = GridBagConstraints.HORIZONTAL
                insets = JBUI.insets(0, 10, 0, 0)
            }
        )

        val panel = JBPanel<JBPanel<*>>(VerticalLayout(0)).apply {
            isOpaque = false
            border = JBUI.Borders.emptyTop(8)
            add(lineRow)
            isVisible = false
        }
        footerPanel = panel
        // Row, label group, title and chevron all get the listener, so a click anywhere on the row
        // toggles.
        installFooterToggle(lineRow, center, title, toggle)
        return panel
    }

    /**
     * Examples: 0 or negative gives "0s", 450 gives "450ms", 45000 gives "45s", 120000 gives "2m",
     * 125000 gives "2m 5s", and 3700000 gives "61m 40s" because hours are never split out.
     */
    private fun formatDuration(durationMs: Long): String {
        if (durationMs <= 0L) return "0s"
        val seconds = TimeUnit.MILLISECONDS.toSeconds(durationMs)
        if (seconds < 1L) return "${durationMs}ms"
        if (seconds < 60L) return "${seconds}s"
        val minutes = TimeUnit.SECONDS.toMinutes(seconds)
        val remainingSeconds = seconds - TimeUnit.MINUTES.toSeconds(minutes)
        return if (remainingSeconds == 0L) "${minutes}m" else "${minutes}m ${remainingSeconds}s"
    }

    /**
     * Resets everything, so the next public call builds a new bubble with a new footer.
     */
    fun removeFromContainer() {
        wrapper?.let {
            messageContainer.remove(it)
            refreshPanel(messageContainer)
        }
        wrapper = null
        contentPanel = null
        footerPanel = null
        titleLabel = null
        collapseToggleLabel = null
        footerToggleTargets = emptyList()
        entries.clear()
        textPane = null
        trailingThoughtPane = null
        trailingThoughtWrapper = null
        finalMarkerPanel = null
        lastRenderedHtml = null
        lastTrailingThoughtHtml = null
        pendingNewBlock = false
        flowFinished = false
        flowCollapsed = false
    }

    /**
     * Runs via invokeLater, so events already queued on the EDT, such as pending appendText calls,
     * still reach the old pane first.
     */
    fun startNewTextBlock() {
        SwingUtilities.invokeLater {
            pendingNewBlock = true
            textPane = null
            lastRenderedHtml = null
        }
    }

    private fun shouldStickToBottom(): Boolean = scroll.isScrollNearBottom()

    private fun wrapEntry(component: JComponent): JPanel {
        return JPanel(BorderLayout()).apply {
            isOpaque = false
            border = JBUI.Borders.empty(2, 0)
            add(component, BorderLayout.CENTER)
        }
    }

    /**
     * Each call replaces the pane's whole body with the rendering of text, so text must be the
     * block's full content so far, not a delta.
     */
    fun appendText(text: String) {
        val container = ensureWrapper()
        val normalizedText = ChatUiTextUtils.normalizeWrapSymbols(text)
        val html = renderToHtml(normalizedText)
        // Returns before any pane is created, so blank chunks never add empty entries.
        if (html.isBlank()) return

        if (pendingNewBlock || textPane == null) {
            textPane = createMarkdownPane()
            val wrapped = wrapEntry(textPane!!)
            contentPanel?.add(wrapped)
            entries.add(FlowEntry(EntryKind.TEXT, wrapped))
            pendingNewBlock = false
            // Reorders so the new text entry lands before the trailing thought and the marker.
            syncContentOrder()
        }

        if (html == lastRenderedHtml) {
            return
        }
        textPane?.setBody(html, messageFont)
        lastRenderedHtml = html
        refreshPanel(contentPanel ?: container)
        if (shouldStickToBottom()) {
            scrollToBottom(scroll)
        }
    }

    /**
     * One pane is reused for every call; blank input is ignored and leaves the previous thought in
     * place.
     */
    fun setTrailingThought(text: String) {
        val normalized = ChatUiTextUtils.normalizeWrapSymbols(text).trim()
        if (normalized.isBlank()) return

        val container = ensureWrapper()
        // Created on the first call and deliberately kept out of entries.
        val pane = trailingThoughtPane ?: createMarkdownPane().also { created ->
            trailingThoughtPane = created
            val wrapped = wrapEntry(created)
            trailingThoughtWrapper = wrapped
            contentPanel?.add(wrapped)
        }

        val html = renderToHtml(normalized)
        if (html != lastTrailingThoughtHtml) {
            pane.setBody(html, messageFont)
            lastTrailingThoughtHtml = html
        }
        // Reorders on every call, even when the HTML is unchanged.
        syncContentOrder()
        refreshPanel(contentPanel ?: container)
        if (shouldStickToBottom()) {
            scrollToBottom(scroll)
        }
    }

    /**
     * Does nothing when no bubble exists or no text entries are present.
     */
    fun clearTextEntries() {
        val content = contentPanel ?: return
        val textEntries = entries.filter { it.kind == EntryKind.TEXT }
        if (textEntries.isEmpty()) return

        textEntries.forEach { entry ->
            if (entry.wrapper.parent == content) {
                content.remove(entry.wrapper)
            }
        }
        entries.removeAll { it.kind == EntryKind.TEXT }
        textPane = null
        lastRenderedHtml = null
        pendingNewBlock = false
        syncContentOrder()
        // Needed because canToggleFooter depends on the remaining work entries; if only text
        // entries existed, the chevron disappears.
        applyCollapsedState()
        refreshPanel(content)
    }

    private fun createMarkdownPane(): MarkdownHtmlPane {
        return object : MarkdownHtmlPane(onLinkSelected = { _ -> false }) {
            override fun getPreferredSize(): Dimension {
                val base = super.getPreferredSize()
                // When the natural width exceeds maxBubbleWidth, the height is measured again at
                // the narrower inner width, which is at least 80 scaled pixels.
                val maxWidth = maxBubbleWidth()
                if (maxWidth > 0 && base.width > maxWidth) {
                    val rawInsets = border?.getBorderInsets(this) ?: JBUI.emptyInsets()
                    val insets: Insets = rawInsets
                    val innerWidth = (maxWidth - insets.left - insets.right).coerceAtLeast(JBUI.scale(80))
                    // Temporarily constrain the width to measure the wrapped height
                    val previousSize = size
                    // The huge height leaves only the width constraining the layout, so the text
                    // wraps at innerWidth.
                    size = Dimension(innerWidth, Int.MAX_VALUE / 4)
                    val wrapped = super.getPreferredSize()
                    // Restores the size so the measurement has no lasting effect on the component.
                    size = previousSize
                    // The returned width includes the insets, while the height comes from the
                    // wrapped measurement.
                    return Dimension(maxWidth, wrapped.height)
                }
                return base
            }
        }
    }

    /**
     * Reads the renderer flag on every call, so switching it affects the next render.
     */
    private fun renderToHtml(text: String): String {
        if (!MarkdownRenderingConfig.isNewRendererEnabled) {
            return ChatUiTextUtils.renderLegacyMarkdownHtml(text)
        }
        val blocks = markdownRenderer.render(text)
        return ChatUiTextUtils.toHtmlBlocks(blocks)
    }

    private fun hideFooter() {
        // Removing the footer and hiding it keeps syncContentOrder from re-adding it.
        val footer = footerPanel ?: return
        (footer.parent as? JPanel)?.remove(footer)
        footer.isVisible = false
        syncContentOrder()
        updateFooterToggleUi()
    }

    private fun placeFooterAtTop() {
        val footer = footerPanel ?: return
        // Visibility alone drives placement: syncContentOrder puts a visible footer first.
        footer.isVisible = true
        syncContentOrder()
        updateFooterToggleUi()
    }

    private fun hideFinalMarker() {
        finalMarkerPanel?.let { marker ->
            marker.isVisible = false
            (marker.parent as? JPanel)?.remove(marker)
        }
        syncContentOrder()
    }

    /**
     * Requires contentPanel; the marker panel is created once and reused.
     */
    private fun placeFinalMarkerAtBottom() {
        val content = contentPanel ?: return
        val marker = finalMarkerPanel ?: createFinalMarkerPanel().also {
            finalMarkerPanel = it
        }
        marker.isVisible = true
        if (marker.parent != content) {
            content.add(marker)
        }
        syncContentOrder()
    }

    /**
     * Same three-part layout as the footer, but with fixed text and no toggle.
     */
    private fun createFinalMarkerPanel(): JPanel {
        val lineColor = JBColor(0xC9CDD8, 0x43474E)
        val title = JLabel("Final message").apply {
            font = messageFont.deriveFont(Font.PLAIN, messageFont.size2D)
            horizontalAlignment = SwingConstants.CENTER
            foreground = JBColor(0x6B6F76, 0xA6A7AA)
        }

        val lineRow = JBPanel<JBPanel<*>>(GridBagLayout()).apply {
            isOpaque = false
        }
        val leftLine = JSeparator(SwingConstants.HORIZONTAL).apply {
            foreground = lineColor
            background = lineColor
        }
        val rightLine = JSeparator(SwingConstants.HORIZONTAL).apply {
            foreground = lineColor
            background = lineColor
        }

        lineRow.add(
            leftLine,
            GridBagConstraints().apply {
                gridx = 0
                gridy = 0
                weightx = 1.0
                fill = GridBagConstraints.HORIZONTAL
                insets = JBUI.insets(0, 0, 0, 10)
            }
        )
        lineRow.add(
            title,
            GridBagConstraints().apply {
                gridx = 1
                gridy = 0
                weightx = 0.0
                fill = GridBagConstraints.NONE
            }
        )
        lineRow.add(
            rightLine,
            GridBagConstraints().apply {
                gridx = 2
                gridy = 0
                weightx = 1.0
                fill = GridBagConstraints.HORIZONTAL
                insets = JBUI.insets(0, 10, 0, 0)
            }
        )

        return JBPanel<JBPanel<*>>(VerticalLayout(0)).apply {
            isOpaque = false
            border = JBUI.Borders.emptyTop(8)
            add(lineRow)
            // Starts hidden; placeFinalMarkerAtBottom shows it.
            isVisible = false
        }
    }

    /**
     * Order is the visible footer, every entry including hidden ones (collapse only hides them),
     * the trailing thought, then the visible marker.
     */
    private fun syncContentOrder() {
        val content = contentPanel ?: return
        val ordered = mutableListOf<JComponent>()

        footerPanel?.takeIf { it.isVisible }?.let { ordered.add(it) }
        entries.forEach { ordered.add(it.wrapper) }
        trailingThoughtWrapper?.let { ordered.add(it) }
        finalMarkerPanel?.takeIf { it.isVisible }?.let { ordered.add(it) }

        // Only managed components are removed, so any other child of contentPanel keeps its place
        // and the managed ones are re-added after it.
        val known = linkedSetOf<JComponent>().apply {
            footerPanel?.let { add(it) }
            entries.forEach { add(it.wrapper) }
            trailingThoughtWrapper?.let { add(it) }
            finalMarkerPanel?.let { add(it) }
        }
        known.forEach { component ->
            if (component.parent == content) {
                content.remove(component)
            }
        }
        ordered.forEach { component -> content.add(component) }
    }

    /**
     * Placement is handled entirely by the full reorder.
     */
    private fun placeTrailingThoughtAfterToolList() {
        syncContentOrder()
    }

    private fun placeTextAfterFooter() {
        syncContentOrder()
    }

    private fun installFooterToggle(vararg targets: JComponent) {
        footerToggleTargets = targets.toList()
        val listener = object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                // Clicks are ignored while the flow is running or has no work entries.
                if (!canToggleFooter()) return
                flowCollapsed = !flowCollapsed
                applyCollapsedState()
                wrapper?.let { refreshPanel(it) }
            }

            // Hover handlers only refresh the chevron and cursor state.
            override fun mouseEntered(e: MouseEvent) {
                updateFooterToggleUi()
            }

            override fun mouseExited(e: MouseEvent) {
                updateFooterToggleUi()
            }
        }
        footerToggleTargets.forEach { it.addMouseListener(listener) }
        updateFooterToggleUi()
    }

    private fun canToggleFooter(): Boolean {
        return flowFinished && workEntryComponents().isNotEmpty()
    }

    /**
     * Entries plus the trailing thought; the footer and marker are excluded, so they stay visible
     * when collapsed.
     */
    private fun workEntryComponents(): List<JPanel> {
        val items = mutableListOf<JPanel>()
        entries.forEach { entry -> items.add(entry.wrapper) }
        trailingThoughtWrapper?.let { items.add(it) }
        return items
    }

    /**
     * Cases: running shows entries and hides the marker; finished and collapsed hides both;
     * finished and expanded shows both.
     */
    private fun applyCollapsedState() {
        val hideWorkEntries = flowFinished && flowCollapsed
        workEntryComponents().forEach { entry -> entry.isVisible = !hideWorkEntries }

        finalMarkerPanel?.isVisible = flowFinished && !flowCollapsed
        // Runs after the marker's visibility is set, so a hidden marker gets detached from the
        // panel.
        syncContentOrder()
        updateFooterToggleUi()
        contentPanel?.revalidate()
        contentPanel?.repaint()
    }

    /**
     * The chevron points right when collapsed and down when expanded; it and the hand cursor
     * appear only when toggling is possible and the footer is shown.
     */
    private fun updateFooterToggleUi() {
        val canToggle = canToggleFooter()
        val footerVisible = footerPanel?.isVisible == true
        collapseToggleLabel?.apply {
            isVisible = canToggle && footerVisible
            icon = if (flowCollapsed) {
                AllIcons.General.ChevronRight
            } else {
                AllIcons.General.ChevronDown
            }
        }
        footerToggleTargets.forEach { target ->
            target.cursor = if (canToggle && footerVisible) {
                Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            } else {
                Cursor.getDefaultCursor()
            }
        }
    }

    /**
     * TOOL entries come from addEntry and TEXT entries from appendText; only TEXT entries are
     * removed by clearTextEntries.
     */
    private enum class EntryKind {
        TOOL,
        TEXT
    }

    /**
     * Pairs an entry's kind with the wrapper panel that actually sits in contentPanel.
     */
    private data class FlowEntry(
        val kind: EntryKind,
        val wrapper: JPanel
    )
}
