package com.github.sollerex.cod3.toolWindow.chat.session

import com.github.sollerex.cod3.toolWindow.chat.render.ToolRenderer
import com.github.sollerex.cod3.toolWindow.chat.ui.AgentFlowPanel
import com.github.sollerex.cod3.toolWindow.chat.ui.ChatMessageContainer
import com.github.sollerex.cod3.toolWindow.chat.ui.ContextBudgetIndicator
import com.github.sollerex.cod3.toolWindow.chat.util.forceScrollToBottom
import com.github.sollerex.cod3.ui.components.combo.ModelComboBox
import com.github.sollerex.cod3.ui.components.editor.ResizableEditorField
import com.github.sollerex.cod3.ui.components.layout.ScrollableSpacedPanel
import com.github.sollerex.cod3.ui.components.popup.ReferencePopupProvider
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.project.Project
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.panels.VerticalLayout
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.MouseWheelEvent
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JViewport
import javax.swing.SwingUtilities

/**
 * Central UI wiring for the Chat tool window.
 */
class ChatController(private val project: Project) {

    internal var agentFlowPanel: AgentFlowPanel? = null

    private lateinit var messageContainer: ChatMessageContainer

    private lateinit var scroll: JScrollPane
    private lateinit var scrollOverlayPanel: JPanel
    private lateinit var scrollDownButton: JButton
    private lateinit var budgetIndicator: ContextBudgetIndicator
    private var modelSelector: ModelComboBox? = null
    private var reasoningSelector: JComponent? = null
    private var routeControlsPanel: JPanel? = null
    private lateinit var toolRenderer: ToolRenderer
    private lateinit var referencePopupProvider: ReferencePopupProvider
    private val inputBackground: Color

    private fun buildChatContent(): JComponent {
        messageContainer = ChatMessageContainer(VerticalLayout(JBUI.scale(8))).apply {
            border = JBUI.Borders.empty(4)
        }
        scroll = JBScrollPane(messageContainer).apply {
            verticalScrollBarPolicy = JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED
            // Without horizontal scrolling, messages have to fit the viewport width.
            horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
            // Repaints the whole viewport on every scroll instead of copying pixels, so the
            // floating button is not dragged along with the content.
            viewport.scrollMode = JViewport.SIMPLE_SCROLL_MODE
            isOpaque = true
            viewport.isOpaque = true
        }
        // Order matters: the button must exist before the overlay panel adds it, and the
        // visibility listeners need both scroll and messageContainer already assigned.
        scrollDownButton = createScrollDownButton()
        scrollOverlayPanel = createScrollOverlayPanel()
        installScrollDownButtonVisibility()
        // The lambda reads agentFlowPanel on each call, so the renderer sees later assignments and
        // may get null.
        toolRenderer = ToolRenderer(project, messageContainer, scroll) { agentFlowPanel }

        val editorHost: ResizableEditorField = ResizableEditorField(
            project,
            initialEditorHeight = JBUI.scale(36),
            heightRefreshMaxAttempts = 1,
            externalToolsVerticalExtra = 0,
            tailScrollBottomPadding = JBUI.scale(8),
            verticalPadding = JBUI.scale(6),
            scrollHorizontalPadding = JBUI.scale(0),
            viewportRightTrim = JBUI.scale(2),
            inputBackground = inputBackground,
            editorControlRowVisible = true,
            fillActiveSelectionWhenUnfocused = false,
            keepExistingHeightWhenWrapped = false,
        ) { text ->
            sendMessage(text)
        }

        val contextSlot: JPanel = ScrollableSpacedPanel(gap = 4).apply {
            alignmentY = Component.CENTER_ALIGNMENT
        }
        val popupProvider = ReferencePopupProvider(editorHost, contextSlot)
        referencePopupProvider = popupProvider

        budgetIndicator = ContextBudgetIndicator()

        // The budget is recomputed on every document edit.
        editorHost.addDocumentListener(object : DocumentListener {
            override fun documentChanged(event: DocumentEvent) {
                updateBudgetIndicator(editorHost.text)
            }
        })

        // The Send button trims the text; the editor's own submit callback passes it untrimmed.
        val actionButtonPanel: JPanel = getStreamingUiManager().createActionButtons(
            onSend = {
                val text = popupProvider.editorTextField.text
                sendMessage(text.trim())
            },
            onStop = {
                interruptGeneration()
            },
        )

        val modelDropdown: ModelComboBox = ModelComboBox(
            providerId = getSelectedModelId(),
            onModelSelected = ::handleChatModelSelected,
        )

        val reasoningDropdown: JComponent = getControlsToolbar().createReasoningDropdown()

        modelSelector = modelDropdown
        reasoningSelector = reasoningDropdown

        routeControlsPanel = JPanel(FlowLayout(FlowLayout.LEFT, JBUI.scale(6), 0)).apply {
            isOpaque = false
        }

        getControlsToolbar().registerModelButton(modelDropdown.comboButton)

        getControlsToolbar().setSelectedChatAgentButton(currentSelectedChatAgentOption())
        updateRouteScopedControls()

        val inputBar = getInputBarBuilder().createInputBar(
            refPopupProvider = popupProvider,
            actionButtonPanel = actionButtonPanel,
            routeControlsPanel = routeControlsPanel ?: JPanel(),
        )

        val controlsRow = getControlsToolbar().createControlsRow()

        val contextBar = getContextStatusBar().createContextBar()

        val queuedPanel: JComponent = getQueueManager().createPanel()

        val inputWithChanges = getInputSurfaceRenderer().createInputWithChangesPanel(
            inputBarComponent = inputBar,
            contextBar = contextBar,
            queuedPanel = queuedPanel
        )

        val inputContainer = JPanel(BorderLayout()).apply {
            isOpaque = false
            border = JBUI.Borders.emptyTop(0)
            add(inputWithChanges, BorderLayout.CENTER)
        }

        // Render the existing conversation and show onboarding if needed.
        getContentManager().renderExistingConversation()
        getOnboardingPanelManager().showIfNeeded()
        getContextStatusBar().updateBudgetIndicator("")

        // Show the change summary panel for persisted changes.
        getChangeSummaryPanelManager().ensurePersistedChangeSummaryVisible()

        val bottomPanel = JPanel(BorderLayout()).apply {
            isOpaque = false
            add(inputContainer, BorderLayout.CENTER)
            add(getControlsToolbar().createBottomBar(controlsRow), BorderLayout.SOUTH)
        }

        return object : JPanel(BorderLayout()) {
            // Children overlap, so Swing must not assume they can be painted independently.
            override fun isOptimizedDrawingEnabled(): Boolean = false
        }.apply {
            isOpaque = false
            add(scrollOverlayPanel, BorderLayout.CENTER)
            add(bottomPanel, BorderLayout.SOUTH)
            // The bottom panel gets z-order 0, so it paints above the scroll overlay where they
            // meet.
            setComponentZOrder(bottomPanel, 0)
            setComponentZOrder(scrollOverlayPanel, 1)
        }.also {
            // Deferred until after the first layout, when the scroll bar reflects real sizes.
            SwingUtilities.invokeLater { updateScrollDownButtonVisibility() }
        }
    }

    private fun createScrollOverlayPanel(): JPanel =
        object : JPanel(null) {
            override fun isOptimizedDrawingEnabled(): Boolean = false

            // Null layout, so this method places both children: the scroll pane fills the panel
            // and the button floats over it, centred horizontally and a margin above the bottom.
            // With width 400, height 300, a 36-pixel button and a 16-pixel margin, x is 182 and y
            // is 248. In a panel narrower or shorter than the button plus margins, both
            // coordinates are clamped to the margin.
            override fun doLayout() {
                scroll.setBounds(0, 0, width, height)

                val size = scrollDownButton.preferredSize
                val margin = JBUI.scale(16)
                val x = ((width - size.width) / 2).coerceAtLeast(margin)
                val y = (height - size.height - margin).coerceAtLeast(margin)
                scrollDownButton.setBounds(x, y, size.width, size.height)
            }

            // The null layout computes no preferred size, so the scroll pane's is reported
            // instead.
            override fun getPreferredSize(): Dimension = scroll.preferredSize
        }.apply {
            isOpaque = false
            add(scroll)
            add(scrollDownButton)
            // Z-order 0 is painted last, keeping the button above the chat content.
            setComponentZOrder(scrollDownButton, 0)
            setComponentZOrder(scroll, 1)
        }

    private fun createScrollDownButton(): JButton =
        object : JButton() {
            private val diameter = JBUI.scale(36)
            private val arrowGlyph = "↓"

            init {
                // Hidden until the scroll-position listeners decide otherwise.
                isVisible = false
                isOpaque = false
                // The default fill, border and focus ring are turned off because paintComponent
                // draws the whole button.
                isContentAreaFilled = false
                isBorderPainted = false
                isFocusPainted = false
                // Needed so model.isRollover changes and the hover colour is used.
                isRolloverEnabled = true
                border = JBUI.Borders.empty()
                cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                toolTipText = "Scroll to bottom"
                foreground = JBColor(0xF3F4F6, 0xE5E7EB)
                font = UIUtil.getLabelFont().deriveFont(Font.BOLD, JBUI.scale(18).toFloat())
                addActionListener { forceScrollToBottom(scroll) }
                // Forward wheel events to the scroll pane so scrolling over the button still scrolls the chat.
                addMouseWheelListener { event ->
                    val convertedPoint = SwingUtilities.convertPoint(this, event.point, scroll)
                    // The button has its own wheel listener, so Swing delivers the wheel events to
                    // it rather than to the scroll pane. This re-creates the event with scroll as
                    // its source and a point in scroll's coordinates.
                    scroll.dispatchEvent(
                        MouseWheelEvent(
                            scroll,
                            event.id,
                            event.getWhen(),
                            event.modifiersEx,
                            convertedPoint.x,
                            convertedPoint.y,
                            event.xOnScreen,
                            event.yOnScreen,
                            event.clickCount,
                            event.isPopupTrigger,
                            event.scrollType,
                            event.scrollAmount,
                            event.wheelRotation,
                            event.preciseWheelRotation,
                        ),
                    )
                }
            }

            override fun getPreferredSize(): Dimension = Dimension(diameter, diameter)

            // Minimum and maximum equal the diameter, so no layout can stretch the circle.
            override fun getMinimumSize(): Dimension = preferredSize

            override fun getMaximumSize(): Dimension = preferredSize

            override fun paintComponent(g: Graphics) {
                // Works on a copy so the rendering hints do not leak to other painting; the
                // finally block always disposes it.
                val g2 = (g.create() as Graphics2D)
                try {
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                    g2.setRenderingHint(
                        RenderingHints.KEY_TEXT_ANTIALIASING,
                        RenderingHints.VALUE_TEXT_ANTIALIAS_ON,
                    )

                    // Each JBColor is a light/dark pair with partial alpha. Pressed is checked
                    // before rollover, so a pressed button under the cursor uses the pressed
                    // colour.
                    g2.color =
                        when {
                            model.isPressed -> JBColor(Color(80, 85, 95, 208), Color(122, 128, 138, 192))
                            model.isRollover -> JBColor(Color(86, 91, 102, 192), Color(130, 136, 146, 176))
                            else -> JBColor(Color(92, 97, 107, 176), Color(138, 144, 154, 152))
                        }
                    // Width and height minus one keep the outline's right and bottom edges inside
                    // the component.
                    g2.fillOval(0, 0, width - 1, height - 1)

                    g2.color = JBColor(Color(147, 152, 163, 144), Color(170, 176, 186, 120))
                    g2.drawOval(0, 0, width - 1, height - 1)

                    g2.color = this.foreground
                    g2.font = this.font
                    val metrics = g2.fontMetrics
                    val arrowBounds = metrics.getStringBounds(arrowGlyph, g2)
                    // String bounds are relative to the baseline, so their x and y offsets are
                    // subtracted. With height 36, bounds height 24 and y of -19, the baseline
                    // lands at 6 + 19 = 25.
                    val x = ((width - arrowBounds.width) / 2.0 - arrowBounds.x).toFloat()
                    val y = ((height - arrowBounds.height) / 2.0 - arrowBounds.y).toFloat()
                    g2.drawString(arrowGlyph, x, y)
                } finally {
                    g2.dispose()
                }
            }
        }

    private fun installScrollDownButtonVisibility() {
        // Scroll value changes, viewport changes and resizes of either the pane or the content can
        // each move whether the bottom is in view, so all of them refresh the button.
        scroll.verticalScrollBar.addAdjustmentListener {
            updateScrollDownButtonVisibility()
        }
        scroll.viewport.addChangeListener {
            updateScrollDownButtonVisibility()
        }
        scroll.addComponentListener(object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent) {
                updateScrollDownButtonVisibility()
            }
        })
        messageContainer.addComponentListener(object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent) {
                updateScrollDownButtonVisibility()
            }
        })
    }

}
