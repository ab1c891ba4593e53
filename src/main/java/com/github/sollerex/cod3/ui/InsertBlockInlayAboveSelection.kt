/*
 * Builds a panel that is embedded in the editor above the current selection and lets the user send
 * a prompt, chosen under one of four presets and a model, about that selection. Submissions become
 * model requests on a pooled thread whose results come back on the UI thread. They become a
 * preview inlay for a selection edit, a whole-file rewrite followed by a diff, an answer rendered
 * inside the panel, or a message forwarded to the active chat. Each editor keeps at most one
 * panel, one selection highlight and one pending edit suggestion, stored under the user-data keys
 * declared below. clearInlineUi tears all three down, and show removes any earlier ones before
 * building new ones. A pending suggestion lives only in a range marker and an inlay until Accept
 * calls applyQuickEditSuggestion, which is the only point where the selection itself is rewritten.
 */
package com.github.sollerex.cod3.ui

import ai.koog.prompt.dsl.prompt
import com.github.sollerex.cod3.MyBundle
import com.github.sollerex.cod3.koog.KoogExecutorFactory
import com.github.sollerex.cod3.koog.KoogModelCatalog
import com.github.sollerex.cod3.markdown.MarkdownRenderer
import com.github.sollerex.cod3.markdown.MarkdownRenderingConfig
import com.github.sollerex.cod3.settings.PluginSettingsState
import com.github.sollerex.cod3.toolWindow.chat.model.ChatAttachment
import com.github.sollerex.cod3.toolWindow.chat.session.ChatControllerRegistry
import com.github.sollerex.cod3.ui.components.chat.MarkdownHtmlPane
import com.github.sollerex.cod3.ui.components.combo.HighlightedComboBoxAction
import com.github.sollerex.cod3.ui.components.combo.ModelComboBox
import com.github.sollerex.cod3.ui.components.editor.ResizableEditorField
import com.github.sollerex.cod3.ui.components.layout.ScrollableSpacedPanel
import com.github.sollerex.cod3.ui.components.popup.ReferencePopupProvider
import com.github.sollerex.cod3.util.ChatUiTextUtils
import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffManager
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.icons.AllIcons
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.event.VisibleAreaListener
import com.intellij.openapi.editor.impl.EditorEmbeddedComponentManager
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.JBColor
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.components.IconLabelButton
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.IconUtil
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import kotlinx.coroutines.runBlocking
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Insets
import java.awt.Point
import java.awt.RenderingHints
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.nio.file.Paths
import java.util.UUID
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.KeyStroke
import javax.swing.ScrollPaneConstants
import javax.swing.SwingUtilities

/**
 * Inline inlay assistant shown above a selection.
 * Manages input, quick actions, and inline answer rendering.
 */
class InsertBlockInlayAboveSelection(private val editor: Editor, private val project: Project) {
    /**
     * Builds the whole panel from local components and closures, so the preset, the model, the
     * loading flag and the submit handler are private to this call. A second call replaces the
     * first call's UI rather than sharing its state.
     */
    fun show() {
        val sel = editor.selectionModel
        // The selection start is the anchor for both the inlay offset and the panel position, and
        // it also supplies the selection attachment, so without a selection nothing is built.
        if (!sel.hasSelection()) return
        // Dismiss previous popup-related UI (inlay, highlight, selection-assist popup).
        val lastPopup = editor.getUserData(LAST_POPUP_KEY)
        // Inside this branch the highlight is removed only when a popup was recorded; the block
        // further down removes any highlight that is still stored either way.
        if (lastPopup != null) {
            lastPopup.cancel()
            editor.putUserData(LAST_POPUP_KEY, null)
            val oldHighlighter = editor.getUserData(LAST_HIGHLIGHT_KEY)
            if (oldHighlighter != null) {
                editor.markupModel.removeHighlighter(oldHighlighter)
                editor.putUserData(LAST_HIGHLIGHT_KEY, null)
            }
        }
        // Dispose previous inlay
        val lastInlay = editor.getUserData(LAST_INLAY_KEY)
        if (lastInlay != null) {
            // Disposing the inlay also runs the disposer registered when it was created, which
            // detaches that panel's scroll listener.
            Disposer.dispose(lastInlay)
            editor.putUserData(LAST_INLAY_KEY, null)
        }
        // Remove previous highlighter
        val lastHighlight = editor.getUserData(LAST_HIGHLIGHT_KEY)
        if (lastHighlight != null) {
            editor.markupModel.removeHighlighter(lastHighlight)
            editor.putUserData(LAST_HIGHLIGHT_KEY, null)
        }
        // The visual position is captured once here, and the scroll listener reuses it for every
        // later repositioning.
        val offset = sel.selectionStart
        val visualPos = editor.offsetToVisualPosition(offset)
        val editorComponent = editor.contentComponent
        val lineHeight = editor.lineHeight
        val inputBg = JBColor(Color(0x1E1E1E), Color(0x1A1A1A))

        // Declared before the field because the field's submit callback needs it, while
        // handleSubmit refers to components built later. It is assigned once handleSubmit exists,
        // and until then the callback yields false.
        var submitHandler: ((String) -> Boolean)? = null
        val textField = ResizableEditorField(
            project,
            JBUI.scale(24),
            0,
            1,
            false,
            0,
            JBUI.scale(0),
            backgroundColor = inputBg,
        ) { prompt -> submitHandler?.invoke(prompt) ?: false }.apply {
            font = font.deriveFont(11f)
        }

        // Paints a rounded fill and a border whose colour switches to the theme's focus colour
        // while the text field owns focus. Because the wrapper is not opaque, the call to super
        // does not paint over the rounded shape.
        val inputWrapper = object : JPanel(BorderLayout()) {
            private val arc = JBUI.scale(12)
            private val bg = inputBg
            private val borderColor = JBColor(Color(0x3A3D42), Color(0x2C3036))
            override fun paintComponent(g: Graphics) {
                val g2 = g.create() as Graphics2D
                try {
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                    g2.color = bg
                    g2.fillRoundRect(0, 0, width, height, arc, arc)
                    g2.color = if (textField.isFocusOwner) {
                        com.intellij.util.ui.JBUI.CurrentTheme.Focus.defaultButtonColor()
                    } else {
                        borderColor
                    }
                    // Drawing at width - 1 and height - 1 keeps the one-pixel stroke inside the
                    // bounds, so the right and bottom edges are not cut off.
                    g2.drawRoundRect(0, 0, width - 1, height - 1, arc, arc)
                } finally {
                    g2.dispose()
                }
                super.paintComponent(g)
            }

            // Clips the children to the same rounded rectangle so the square corners of the
            // embedded editor field do not stick out past the border.
            override fun paintChildren(g: Graphics) {
                val g2 = g.create() as Graphics2D
                try {
                    g2.clip = java.awt.geom.RoundRectangle2D.Float(
                        0f,
                        0f,
                        width.toFloat(),
                        height.toFloat(),
                        arc.toFloat(),
                        arc.toFloat()
                    )
                    super.paintChildren(g2)
                } finally {
                    g2.dispose()
                }
            }
        }.apply {
            border = JBUI.Borders.empty(4, 8)
            isOpaque = false
            add(textField, BorderLayout.CENTER)
            // Clicks on the padding around the field move focus into it; the body panel and the
            // outer panel register the same handler.
            addMouseListener(object : java.awt.event.MouseAdapter() {
                override fun mouseClicked(e: java.awt.event.MouseEvent) {
                    focusInputField(textField)
                }
            })
        }

        // Fixed, unscaled width used for every width computation below, including the answer wrap
        // width and all the explicit sizes set in updatePanelSize.
        val panelWidth = 500
        val answerPane = object : MarkdownHtmlPane({ href -> href.startsWith("cod3://") && openInlineAnswerLink(project, href) }) {
            // When the HTML is wider than the panel allows, the pane is briefly resized to the
            // wrap width so its layout wraps, the resulting height is read, and the old size is
            // restored. With a scale of 1 and no insets, maxWidth is 500 - 24 = 476 and so is the
            // wrap width, which never drops below 80 scaled.
            override fun getPreferredSize(): Dimension {
                val base = super.getPreferredSize()
                val maxWidth = panelWidth - JBUI.scale(24)
                if (maxWidth > 0 && base.width > maxWidth) {
                    val ins = border?.getBorderInsets(this) ?: Insets(0, 0, 0, 0)
                    val wrapWidth = (maxWidth - ins.left - ins.right).coerceAtLeast(JBUI.scale(80))
                    val old = size
                    // A very large height leaves the vertical direction unconstrained, so only the
                    // width decides where lines wrap.
                    size = Dimension(wrapWidth, Int.MAX_VALUE shr 2)
                    val wrapped = super.getPreferredSize()
                    size = old
                    return Dimension(maxWidth, wrapped.height)
                }
                return base
            }
        }.apply {
            isOpaque = false
            border = JBUI.Borders.empty(0)
        }
        // The answer area stacks the pane in a card, wraps it in a vertical-only scroll pane, and
        // stays hidden until the first answer arrives.
        val qaCard = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            isOpaque = false
            border = JBUI.Borders.empty(6, 8)
            add(answerPane)
        }
        val qaScroll = JBScrollPane(qaCard).apply {
            isOpaque = false
            border = JBUI.Borders.empty()
            horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
            verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
            viewport.isOpaque = false
        }
        val qaContainer = JPanel(BorderLayout()).apply {
            isOpaque = false
            isVisible = false
            border = JBUI.Borders.emptyBottom(6)
            add(qaScroll, BorderLayout.CENTER)
        }
        // The input sits in the south slot, so the answer area grows above it while the input
        // stays at the bottom of the body.
        val bodyPanel = JPanel(BorderLayout()).apply {
            isOpaque = false
            add(qaContainer, BorderLayout.CENTER)
            add(inputWrapper, BorderLayout.SOUTH)
            addMouseListener(object : java.awt.event.MouseAdapter() {
                override fun mouseClicked(e: java.awt.event.MouseEvent) {
                    focusInputField(textField)
                }
            })
        }

        // Container panel
        val panel = object : JPanel(BorderLayout()) {
            private val arc = JBUI.scale(16)
            override fun paintComponent(g: Graphics) {
                val g2 = g.create() as Graphics2D
                try {
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                    g2.color = background
                    g2.fillRoundRect(0, 0, width, height, arc, arc)
                } finally {
                    g2.dispose()
                }
                super.paintComponent(g)
            }

            override fun paintChildren(g: Graphics) {
                val g2 = g.create() as Graphics2D
                try {
                    g2.clip = java.awt.geom.RoundRectangle2D.Float(
                        0f,
                        0f,
                        width.toFloat(),
                        height.toFloat(),
                        arc.toFloat(),
                        arc.toFloat()
                    )
                    super.paintChildren(g2)
                } finally {
                    g2.dispose()
                }
            }
        }.apply {
            border = JBUI.Borders.empty(4)
            // A starting size only; updatePanelSize overwrites both the minimum and the preferred
            // size once the header and footer exist.
            minimumSize = Dimension(panelWidth, 1 * 106)
            preferredSize = Dimension(panelWidth, 1 * 106)
            background = JBColor.PanelBackground
            isOpaque = false
            addMouseListener(object : java.awt.event.MouseAdapter() {
                override fun mouseClicked(e: java.awt.event.MouseEvent) {
                    focusInputField(textField)
                }
            })
        }

        // Resize popup based on text field size
        val minInputHeight = JBUI.scale(24)
        // Caps the answer area's height; content taller than this scrolls inside qaScroll instead
        // of growing the panel.
        val maxAnswerHeight = JBUI.scale(220)
        // lateinit because updatePanelSize reads both panels but they are built later. Every
        // caller of updatePanelSize is registered or queued only after both are assigned.
        lateinit var headerPanel: JPanel
        lateinit var footerPanel: JPanel
        // Show list of tools and resources above the input.
        val scrollPanel = ScrollableSpacedPanel(4).apply {
            isOpaque = false
            alignmentY = 0.5f
        }
        // The provider is bound to the field and to the chip strip; handleSubmit takes non-chat
        // attachments from its detachAttachments.
        val referenceProvider = ReferencePopupProvider(textField, scrollPanel)

        // Presets are localized strings and are told apart by string equality in handleSubmit, so
        // the first matching when branch decides which action runs.
        val presetEditSelection = MyBundle.message("inline.preset.editSelection")
        val presetEditFullFile = MyBundle.message("inline.preset.editFullFile")
        val presetQuickQuestion = MyBundle.message("inline.preset.quickQuestion")
        val presetSendToChat = MyBundle.message("inline.preset.sendToChat")
        val presets = listOf(
            presetEditSelection,
            presetEditFullFile,
            presetQuickQuestion,
            presetSendToChat
        )
        // createPresetComboBox reports its first option immediately, which sets this back to the
        // same first preset while the footer is built.
        var selectedPreset = presets.first()
        // Starts from the stored default model; the model combo box updates both this local and
        // the stored setting.
        var selectedModelId = PluginSettingsState.getInstance().koogModelId
        val sendIcon = IconUtil.scale(Icons.send, null, 0.9f)
        val loadingIcon = AnimatedIcon.Default()
        lateinit var sendButton: IconLabelButton
        lateinit var sendActionContainer: JPanel
        // Guards against overlapping requests: handleSubmit refuses new prompts while this is
        // true.
        var isInlineLoading = false

        // Height is the sum of header, body, footer and outer insets, where body is input plus
        // answer. The input is the field's preferred height plus wrapper insets, but at least 24
        // scaled; the answer is the card's height capped at 220 scaled. Input 32, answer 150,
        // header 30, footer 34 and insets 4 + 4 give 254. Width is always panelWidth.
        fun updatePanelSize() {
            val textEditor = textField.editor
            val extraRows = textEditor?.softWrapModel?.getSoftWrapsForRange(0, textField.text.length)?.size ?: 0
            val rowHeight = textEditor?.lineHeight ?: 6
            val totalRows = (textField.document.lineCount.coerceAtLeast(1) + extraRows - 1)
            // The wrapper's empty(4, 8) border adds 8 pixels vertically at scale 1, so a field
            // whose preferred height is 24 yields an input height of 32.
            val inputHeight = maxOf(minInputHeight, textField.preferredSize.height + inputWrapper.insets.top + inputWrapper.insets.bottom)
            inputWrapper.minimumSize = Dimension(panelWidth, inputHeight)
            inputWrapper.preferredSize = Dimension(panelWidth, inputHeight)
            inputWrapper.maximumSize = Dimension(panelWidth, inputHeight)

            // A hidden answer area contributes no height, so before the first answer the panel is
            // only header, input and footer.
            val qaHeight = if (qaContainer.isVisible) {
                val contentHeight = qaCard.preferredSize.height
                minOf(contentHeight, maxAnswerHeight)
            } else {
                0
            }
            if (qaContainer.isVisible) {
                qaScroll.preferredSize = Dimension(panelWidth, qaHeight)
                // A 60-pixel scaled minimum lets the layout shrink the answer area when space is
                // short, but not below that.
                qaScroll.minimumSize = Dimension(panelWidth, JBUI.scale(60))
                qaScroll.maximumSize = Dimension(panelWidth, qaHeight)
                qaContainer.minimumSize = Dimension(panelWidth, JBUI.scale(60))
                qaContainer.preferredSize = Dimension(panelWidth, qaHeight)
                qaContainer.maximumSize = Dimension(panelWidth, qaHeight)
            }

            val bodyHeight = qaHeight + inputHeight
            val topHeight = headerPanel.preferredSize.height
            val bottomHeight = footerPanel.preferredSize.height
            val panelHeight = bodyHeight + topHeight + bottomHeight + panel.insets.top + panel.insets.bottom
            bodyPanel.minimumSize = Dimension(panelWidth, bodyHeight)
            bodyPanel.preferredSize = Dimension(panelWidth, bodyHeight)
            panel.minimumSize = Dimension(panelWidth, panelHeight)
            panel.preferredSize = Dimension(panelWidth, panelHeight)
            panel.revalidate()
        }

        // Toggles the send slot between the send button and the spinner and disables sending. The
        // early return skips a relayout when the state is unchanged. Callers reach it on the UI
        // thread, either directly or through the invokeLater callbacks of runInlineModelRequest.
        fun setInlineLoading(loading: Boolean) {
            if (isInlineLoading == loading) return
            isInlineLoading = loading
            val cardLayout = sendActionContainer.layout as CardLayout
            cardLayout.show(sendActionContainer, if (loading) "loading" else "send")
            sendButton.isEnabled = !loading
            sendActionContainer.revalidate()
            sendActionContainer.repaint()
        }

        // The answer font is the label font one point smaller, but never below 10, so 13 becomes
        // 12 and 10.5 becomes 10.
        fun showInlineQuestionAnswer(question: String, answer: String) {
            val bodyFont = UIUtil.getLabelFont().deriveFont((UIUtil.getLabelFont().size2D - 1).coerceAtLeast(10f))
            val html = renderInlineMarkdown(answer)
            answerPane.setBody(html, bodyFont)
            // Revealing the container switches updatePanelSize onto its answer branch, so the
            // panel grows to show the answer, up to the cap.
            qaContainer.isVisible = true
            qaCard.revalidate()
            qaContainer.revalidate()
            updatePanelSize()
        }

        // Returns false for a blank prompt, while a request is in flight, or when chat forwarding
        // finds no active chat. Otherwise it dispatches and returns true before any model result
        // exists.
        fun handleSubmit(prompt: String): Boolean {
            val trimmed = prompt.trim()
            if (trimmed.isEmpty()) return false
            if (isInlineLoading) return false
            // Chat forwarding sends only the selection and leaves the reference provider
            // untouched; the other presets detach its chips and put the selection attachment
            // first.
            val attachments = if (selectedPreset == presetSendToChat) {
                mutableListOf<ChatAttachment>().apply { ensureSelectionAttachment(editor, this) }
            } else {
                referenceProvider.detachAttachments().toMutableList()
                    .apply { ensureSelectionAttachment(editor, this) }
            }
            when (selectedPreset) {
                // The panel stays open after a selection edit so that Accept can apply the preview
                // inlay; only the loading state is reset when the request ends.
                presetEditSelection -> {
                    setInlineLoading(true)
                    runQuickInlineEdit(project, editor, trimmed, attachments, selectedModelId) {
                        setInlineLoading(false)
                    }
                }
                // onFinish runs after both success and error, so a whole-file edit always closes
                // the inline UI once its request ends.
                presetEditFullFile -> {
                    setInlineLoading(true)
                    runFullFileInlineEdit(project, editor, trimmed, attachments, selectedModelId) {
                        setInlineLoading(false)
                        clearInlineUi(editor)
                    }
                }
                // The answer is rendered inside this panel, which stays open for further
                // questions.
                presetQuickQuestion -> {
                    setInlineLoading(true)
                    runInlineQuestion(
                        project,
                        editor,
                        trimmed,
                        attachments,
                        selectedModelId,
                        onAnswer = { result -> showInlineQuestionAnswer(trimmed, result) },
                        onFinish = { setInlineLoading(false) }
                    )
                }
                presetSendToChat -> {
                    val sent = project.service<ChatControllerRegistry>()
                        .sendToActiveChat(trimmed, attachments.toChatAttachments(), selectedModelId)
                    // With no active chat the panel stays open and false is returned, so the
                    // prompt is kept for a retry.
                    if (!sent) {
                        Messages.showInfoMessage(
                            project,
                            MyBundle.message("inline.dialog.noActiveChat.body"),
                            MyBundle.message("inline.dialog.noActiveChat.title")
                        )
                        return false
                    }
                }
                else -> {
                    project.service<ChatControllerRegistry>()
                        .sendToActiveChat(trimmed, attachments.toChatAttachments(), selectedModelId)
                }
            }
            // Only a successful chat forwarding closes the panel here; the whole-file path closes
            // it in its own onFinish, and the other paths leave it open.
            if (selectedPreset == presetSendToChat) {
                clearInlineUi(editor)
            }
            return true
        }

        submitHandler = { prompt -> handleSubmit(prompt) }

        // The header holds the reference chips, which scroll horizontally in the centre, and the
        // action buttons on the right.
        headerPanel = JPanel(BorderLayout()).apply {
            border = JBUI.Borders.emptyBottom(4)
            isOpaque = false
            val chipsScroll = JBScrollPane(scrollPanel).apply {
                border = JBUI.Borders.empty(2, 0)
                horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
                verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER
                preferredSize = Dimension(100, 24)
                isOpaque = false
                viewport.isOpaque = false
            }
            add(chipsScroll, BorderLayout.CENTER)
            val actionsPanel = ScrollableSpacedPanel(1).apply {
                isOpaque = false
                alignmentY = 0.5f
            }
            // Reject discards everything shown for this editor, including a pending suggestion
            // that was never applied.
            val rejectAction = {
                clearInlineUi(editor)
            }
            // Accept applies a pending selection edit and closes the panel; with nothing pending
            // it acts like pressing send on the current text. The panel is cleared even when
            // applying returns false.
            val acceptAction = {
                if (editor.getUserData(LAST_QUICK_EDIT_KEY) != null) {
                    applyQuickEditSuggestion(project, editor)
                    clearInlineUi(editor)
                } else {
                    handleSubmit(textField.text)
                }
            }
            val rejectLabel = actionLabel(MyBundle.message("inline.action.reject"), JBColor.background(), JBColor(0xF0F1F3, 0x2F3338))
            rejectLabel.addMouseListener(object : java.awt.event.MouseAdapter() {
                override fun mouseClicked(e: java.awt.event.MouseEvent) {
                    rejectAction()
                }
            })
            actionsPanel.add(rejectLabel)
            actionsPanel.add(Box.createHorizontalStrut(4))
            val acceptLabel = actionLabel(MyBundle.message("inline.action.accept"), JBColor.border(), JBColor(0xE6E7EA, 0x3A3F45))
            acceptLabel.addMouseListener(object : java.awt.event.MouseAdapter() {
                override fun mouseClicked(e: java.awt.event.MouseEvent) {
                    acceptAction()
                }
            })
            actionsPanel.add(acceptLabel)
            actionsPanel.add(Box.createHorizontalStrut(4))
            val closeButton = IconLabelButton(AllIcons.Actions.Close) {
                clearInlineUi(editor)
            }.apply {
                minimumSize = Dimension(24, 24)
                preferredSize = Dimension(24, 24)
                maximumSize = Dimension(24, 24)
                cursor = Cursor(Cursor.HAND_CURSOR)
            }
            actionsPanel.add(closeButton)
            actionsPanel.add(Box.createHorizontalStrut(4))
            val chatButton = IconLabelButton(Icons.chatList) {
                openChatAsTab()
            }.apply {
                minimumSize = Dimension(24, 24)
                preferredSize = Dimension(24, 24)
                maximumSize = Dimension(24, 24)
                cursor = Cursor(Cursor.HAND_CURSOR)
                toolTipText = MyBundle.message("inline.action.openChatTab.tooltip")
            }
            actionsPanel.add(chatButton)
            // Registered with WHEN_IN_FOCUSED_WINDOW, these shortcuts fire whenever the window
            // holding the panel is focused, including while the user types in the host editor.
            val rejectKey = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, KeyEvent.META_DOWN_MASK or KeyEvent.SHIFT_DOWN_MASK)
            val acceptKey = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.META_DOWN_MASK)
            actionsPanel.registerKeyboardAction(
                { rejectAction() },
                rejectKey,
                JComponent.WHEN_IN_FOCUSED_WINDOW
            )
            actionsPanel.registerKeyboardAction(
                { acceptAction() },
                acceptKey,
                JComponent.WHEN_IN_FOCUSED_WINDOW
            )
            add(actionsPanel, BorderLayout.EAST)
        }

        panel.add(headerPanel, BorderLayout.NORTH)
        panel.add(bodyPanel, BorderLayout.CENTER)

        footerPanel = JPanel(BorderLayout()).apply {
            isOpaque = false
            val mentionPanel = JPanel(FlowLayout(FlowLayout.LEFT)).apply {
                isOpaque = false
                // Opens the reference popup on demand rather than waiting for it to be triggered
                // from typed text.
                add(IconLabelButton(Icons.mention) { referenceProvider.checkPopup(true) }.apply {
                    minimumSize = Dimension(24, 24)
                    preferredSize = Dimension(24, 24)
                    cursor = Cursor(Cursor.HAND_CURSOR)
                })
                add(
                    ModelComboBox(selectedModelId) { modelId ->
                        selectedModelId = modelId
                        // Writing the chosen model to settings makes it the default for later
                        // panels and for requests that pass a null model id.
                        PluginSettingsState.getInstance().koogModelId = modelId
                    }
                )
            }
            add(mentionPanel, BorderLayout.WEST)
            val sendPanel = JPanel(FlowLayout(FlowLayout.LEFT)).apply {
                isOpaque = false
                // The preset combo box reports its first option while it is being built, and every
                // later pick replaces selectedPreset.
                add(createPresetComboBox(presets) { selectedPreset = it })
            }
            sendButton = IconLabelButton(sendIcon) { handleSubmit(textField.text) }.apply {
                minimumSize = Dimension(24, 24)
                preferredSize = Dimension(24, 24)
                cursor = Cursor(Cursor.HAND_CURSOR)
            }
            val loadingButton = JLabel(loadingIcon).apply {
                minimumSize = Dimension(24, 24)
                preferredSize = Dimension(24, 24)
            }
            // The first card added, send, is the one shown initially; setInlineLoading switches
            // between the two names.
            sendActionContainer = JPanel(java.awt.CardLayout()).apply {
                isOpaque = false
                add(sendButton, "send")
                add(loadingButton, "loading")
            }
            sendPanel.add(sendActionContainer)
            add(sendPanel, BorderLayout.EAST)
        }
        panel.add(footerPanel, BorderLayout.SOUTH)

        // Typing, soft wraps and pasted text change either the field's preferred size or its
        // document, and both trigger a resize.
        textField.addPropertyChangeListener("preferredSize") { updatePanelSize() }
        textField.document.addDocumentListener(object : DocumentListener {
            override fun documentChanged(event: DocumentEvent) {
                updatePanelSize()
            }
        })

        // Reposition on scroll
        val visibleAreaListener = VisibleAreaListener {
            // Places the panel one line plus its own height above the anchor line and converts
            // that point to the coordinates of the panel's parent. For example, anchor y 400, line
            // height 20 and panel height 120 give y 260 in editor content coordinates.
            val visualPosAbove = editor.visualPositionToXY(visualPos)
            // The point is relative to the editor content component and is converted into the
            // coordinates of the panel's parent, or of the content component while no parent
            // exists yet.
            val screenPosRelative = RelativePoint(
                editorComponent,
                Point(0, visualPosAbove.y - lineHeight - panel.height)
            )
            panel.setLocation(screenPosRelative.getPoint(panel.parent ?: editorComponent))
        }
        editor.scrollingModel.addVisibleAreaListener(visibleAreaListener)

        // Primary background highlight
        val highlighter = highlightSelectedLinesWithHintColor(editor)
        // Stored so that the next show call or clearInlineUi can remove this highlight.
        editor.putUserData(LAST_HIGHLIGHT_KEY, highlighter)

        // The cast requires the editor to be an EditorEx; other Editor implementations make it
        // throw. The last property is the selection-start offset the component is attached to.
        val inlay = EditorEmbeddedComponentManager.getInstance().addComponent(
            editor as com.intellij.openapi.editor.ex.EditorEx,
            panel,
            EditorEmbeddedComponentManager.Properties(
                EditorEmbeddedComponentManager.ResizePolicy.none(),
                null,
                true,
                true,
                0,
                offset
            )
        )

        // The embedded component may not be created; only a real inlay is stored and given the
        // disposer that unregisters the scroll listener.
        if (inlay != null) {
            editor.putUserData(LAST_INLAY_KEY, inlay)
            Disposer.register(inlay) {
                editor.scrollingModel.removeVisibleAreaListener(visibleAreaListener)
            }
        }

        // Deferred until the component has been added and laid out, so the first size calculation
        // sees real header and footer heights and focus can land in the field.
        SwingUtilities.invokeLater {
            updatePanelSize()
            focusInputField(textField)
        }
    }

    /**
     * Does nothing for a disabled field. Focus is asked first on the field and then on its inner
     * editor's content component when that editor exists.
     */
    private fun focusInputField(textField: ResizableEditorField) {
        if (!textField.isEnabled) return
        textField.requestFocusInWindow()
        val editor = textField.editor
        editor?.contentComponent?.requestFocusInWindow()
    }

    /**
     * When the tool window is missing, the panel stays open behind an information dialog;
     * otherwise the chat is brought forward and the inline UI is cleared.
     */
    private fun openChatAsTab() {
        val opened = openOrFocusChatTab(project)
        if (!opened) {
            Messages.showInfoMessage(
                project,
                MyBundle.message("inline.dialog.chatUnavailable.body"),
                MyBundle.message("inline.dialog.chatUnavailable.title")
            )
            return
        }
        clearInlineUi(editor)
    }

    /**
     * Creates a small UI label button with a hover highlight.
     */
    private fun actionLabel(text: String, color: Color, hoverColor: Color): JPanel {
        val label = JLabel(text).apply {
            cursor = Cursor(Cursor.HAND_CURSOR)
            font = font.deriveFont(10f)
            foreground = JBColor.GRAY
        }
        return object : JPanel(BorderLayout()) {
            private var hovered = false
            init {
                isOpaque = false
                border = JBUI.Borders.empty(2, 6)
                add(label, BorderLayout.CENTER)
                addMouseListener(object : java.awt.event.MouseAdapter() {
                    override fun mouseEntered(e: java.awt.event.MouseEvent) {
                        hovered = true
                        repaint()
                    }
                    override fun mouseExited(e: java.awt.event.MouseEvent) {
                        hovered = false
                        repaint()
                    }
                })
            }
            override fun paintComponent(g: Graphics) {
                val g2 = g as Graphics2D
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                g2.color = if (hovered) hoverColor else color
                g2.fillRoundRect(0, 0, width, height, 12, 12)
            }
        }
    }
}

/**
 * show cancels the popup stored under this key and clears the entry before it builds a new panel.
 */
val LAST_POPUP_KEY: Key<JBPopup> = Key.create("com.github.sollerex.cod3.lastPopup")

/**
 * Holds this editor's embedded panel; clearInlineUi and show dispose it and clear the entry.
 */
internal val LAST_INLAY_KEY: Key<Inlay<*>> = Key.create("com.github.sollerex.cod3.lastInlay")
/**
 * Holds the selection highlight so it can be removed when the panel goes away or is rebuilt.
 */
internal val LAST_HIGHLIGHT_KEY: Key<RangeHighlighter> =
    Key.create("com.github.sollerex.cod3.lastHighlight")
/**
 * Holds the pending edit preview, made of its range marker, replacement text and inlay, from
 * showQuickEditSuggestion until it is applied or cleared.
 */
internal val LAST_QUICK_EDIT_KEY: Key<QuickEditSuggestion> =
    Key.create("com.github.sollerex.cod3.quickEditSuggestion")

/**
 * One renderer is shared by every call to renderInlineMarkdown.
 */
private val inlineMarkdownRenderer = MarkdownRenderer()

/**
 * An empty list is replaced by a single placeholder option. The first option is reported through
 * onSelected before the component is returned, so the caller's state matches the label shown at
 * start. Later picks update selected, the button text and the callback together.
 */
internal fun createPresetComboBox(
    options: List<String>,
    onSelected: (String) -> Unit = {}
): JComponent {
    val items = options.ifEmpty { listOf("...") }
    val action = object : HighlightedComboBoxAction() {

        var selected: String = items.first()

        // The presentation text always follows selected, so a refreshed button shows the most
        // recent pick.
        override fun update(e: AnActionEvent) {
            e.presentation.text = selected
        }

        // Each option becomes an action that updates selected, the button's presentation text and
        // the caller. setItemKey ties each action to its option text, which showPopup later uses
        // to mark the current option.
        override fun createPopupActionGroup(button: JComponent): DefaultActionGroup {
            val comboButton = button as? ComboBoxButton
            // Falls back to the template presentation when the button is not a ComboBoxButton, so
            // the label update still has a target.
            val presentation = comboButton?.presentation ?: templatePresentation
            val group = DefaultActionGroup()
            items.forEach { optionText ->
                val item = object : AnAction(optionText) {
                    override fun actionPerformed(e: AnActionEvent) {
                        selected = optionText
                        presentation.text = optionText
                        onSelected(optionText)
                    }

                    // Declares that the item's update may run on a background thread.
                    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
                }
                setItemKey(item, optionText)
                group.add(item)
            }
            return group
        }

        // Produces a transparent, borderless button fixed at 28 scaled pixels high. On hover it
        // fills a pill shape: an arc equal to the height gives fully round ends.
        override fun createCustomComponent(presentation: Presentation, place: String): JComponent {
            val comboAction = this
            return object : ComboBoxButton(comboAction, presentation) {

                private val targetHeight = JBUI.scale(28)
                private val hoverColor = JBColor(0xE4E6EB, 0x24272C)
                private val arc = JBUI.scale(28)
                private var hovered = false

                init {
                    isOpaque = false
                    isContentAreaFilled = false
                    isBorderPainted = false
                    isFocusPainted = false
                    isRolloverEnabled = false
                    border = JBUI.Borders.empty(0, 1)

                    addMouseListener(object : MouseAdapter() {
                        override fun mouseEntered(e: MouseEvent) {
                            hovered = true
                            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                            repaint()
                        }

                        override fun mouseExited(e: MouseEvent) {
                            hovered = false
                            cursor = Cursor.getDefaultCursor()
                            repaint()
                        }
                    })
                }

                /**
                 * Opens the popup with a predicate that marks the item whose key matches the
                 * current selection.
                 */
                override fun showPopup() {
                    comboAction.showPopupWithSelection(this) { action ->
                        comboAction.isItemKeySelected(action, comboAction.selected)
                    }
                }

                override fun getPreferredSize(): Dimension {
                    val base = super.getPreferredSize()
                    return Dimension(base.width, targetHeight)
                }

                /**
                 * Making the minimum equal to the preferred size keeps layouts from squeezing the
                 * button below its fixed height.
                 */
                override fun getMinimumSize(): Dimension = preferredSize

                override fun paintComponent(g: Graphics) {
                    if (hovered && isEnabled) {
                        val g2 = g.create() as Graphics2D
                        try {
                            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                            g2.color = hoverColor
                            g2.fillRoundRect(0, 0, width, height, arc, arc)
                        } finally {
                            g2.dispose()
                        }
                    }
                    super.paintComponent(g)
                }
            }.apply { setForeground(UIUtil.getLabelForeground()) }
        }
    }
    // Setting the template text before the component is created makes the button show the first
    // option straight away.
    action.templatePresentation.text = items.first()
    onSelected(items.first())
    return action.createCustomComponent(action.templatePresentation, ActionPlaces.UNKNOWN)
}

/**
 * Returns false only when no tool window with this id is registered. true means show was
 * requested, and ensureChatTab runs in the callback invoked after the window is shown.
 */
internal fun openOrFocusChatTab(project: Project): Boolean {
    val tw = ToolWindowManager.getInstance(project).getToolWindow("Cod3") ?: return false
    tw.show {
        project.service<ChatControllerRegistry>().ensureChatTab()
    }
    return true
}

/**
 * Safe to call repeatedly, since each part is skipped when its key is empty. Disposing the inlay
 * also unregisters that panel's scroll listener. The stored popup entry is left as it is.
 */
internal fun clearInlineUi(editor: Editor) {
    editor.getUserData(LAST_INLAY_KEY)?.let { Disposer.dispose(it) }
    editor.putUserData(LAST_INLAY_KEY, null)

    editor.getUserData(LAST_HIGHLIGHT_KEY)?.let { editor.markupModel.removeHighlighter(it) }
    editor.putUserData(LAST_HIGHLIGHT_KEY, null)

    clearQuickEditSuggestion(editor)
}

/**
 * Does nothing without a selection, without selected text, or when the document has no backing
 * file. The selection is skipped when an attachment with the same path, start and end already
 * exists. Otherwise it is inserted at index 0, so it comes first in any context block built from
 * the list.
 */
internal fun ensureSelectionAttachment(
    editor: Editor,
    attachments: MutableList<ChatAttachment>
) {
    val selModel = editor.selectionModel
    if (!selModel.hasSelection()) return
    val selectionText = selModel.selectedText ?: return
    val vf = FileDocumentManager.getInstance().getFile(editor.document) ?: return
    val start = selModel.selectionStart
    val end = selModel.selectionEnd
    // Duplicates are judged only by path and offsets, so an attachment covering the same range
    // counts as present even if its content differs.
    val existing = attachments.any { attachment ->
        attachment.navigationPath == vf.path &&
            attachment.startOffset == start &&
            attachment.endOffset == end
    }
    if (existing) return

    val icon = FileTypeManager.getInstance().getFileTypeByFile(vf).icon
    val selectionTitle = ChatUiTextUtils.formatSelectionTitle(vf.name, editor.document, start, end)
    attachments.add(
        0,
        ChatAttachment(
            title = selectionTitle,
            content = selectionText,
            icon = icon,
            navigationPath = vf.path,
            startOffset = start,
            endOffset = end,
            fromSelection = true
        )
    )
}

/**
 * Returns false and drops the suggestion when its range marker has been invalidated by edits.
 * Otherwise it replaces the range inside an undoable write command, selects the new text and
 * clears the suggestion, which also disposes the marker and inlay.
 */
internal fun applyQuickEditSuggestion(project: Project, editor: Editor): Boolean {
    val suggestion = editor.getUserData(LAST_QUICK_EDIT_KEY) ?: return false
    if (!suggestion.range.isValid) {
        clearQuickEditSuggestion(editor)
        return false
    }

    WriteCommandAction.runWriteCommandAction(project) {
        editor.document.replaceString(
            suggestion.range.startOffset,
            suggestion.range.endOffset,
            suggestion.updatedText,
        )
    }
    // The new selection runs from the marker's start for the length of the inserted text, so a
    // start of 100 and 42 inserted characters select 100 to 142. Both offsets are read before
    // clearQuickEditSuggestion disposes the marker.
    editor.selectionModel.setSelection(
        suggestion.range.startOffset,
        suggestion.range.startOffset + suggestion.updatedText.length,
    )

    clearQuickEditSuggestion(editor)
    return true
}

/**
 * Without selected text, onFinish is called at once so the caller's loading state still resets.
 * The selection is sent between <<< and >>> lines, together with the file path, the file type and
 * any attachment context.
 */
internal fun runQuickInlineEdit(
    project: Project,
    editor: Editor,
    instruction: String,
    attachments: List<ChatAttachment>,
    modelId: String?,
    onFinish: () -> Unit
) {
    val selectionModel = editor.selectionModel
    val selectedText = selectionModel.selectedText ?: run {
        onFinish()
        return
    }

    val document = editor.document
    val file = FileDocumentManager.getInstance().getFile(document)
    val contextBlock = buildContextBlock(attachments)

    val systemPrompt = buildString {
        append("You are an expert code editor.\n")
        append("Apply the user's instruction to the provided selection.\n")
        append("Return ONLY the updated selection text.\n")
        append("Do not include markdown fences, diff markers, or explanations.\n")
        append("If no change is needed, return the original selection exactly.")
    }

    val userPrompt = buildString {
        append("Instruction:\n")
        append(instruction.trim())
        append("\n\n")
        append("File: ${file?.path ?: "[unknown]"}\n")
        append("Language: ${file?.fileType?.name ?: "unknown"}\n\n")
        if (contextBlock.isNotBlank()) {
            append("Additional context:\n")
            append(contextBlock)
            append("\n\n")
        }
        append("Selection:\n")
        append("<<<\n")
        append(selectedText)
        append("\n")
        append(">>>\n")
    }

    // The marker is created before the request starts, so edits made while the model runs shift it
    // or invalidate it instead of leaving stale offsets.
    val rangeMarker = document.createRangeMarker(
        selectionModel.selectionStart,
        selectionModel.selectionEnd
    )

    runInlineModelRequest(
        project = project,
        systemPrompt = systemPrompt,
        userPrompt = userPrompt,
        modelId = modelId,
        onSuccess = { response ->
            // The reply comes back trimmed, so the selection's own leading and trailing whitespace
            // (the first line's indent, a final line break) is put back around it.
            val lead = selectedText.takeWhile { it.isWhitespace() }
            val trail = selectedText.drop(lead.length).takeLastWhile { it.isWhitespace() }
            val updatedSelection = lead + stripCodeFence(response) + trail
            if (!rangeMarker.isValid) {
                // An invalid marker means the selected range was removed while the request ran, so
                // the result is not shown.
                Messages.showErrorDialog(
                    project,
                    MyBundle.message("inline.error.selectionChanged"),
                    MyBundle.message("inline.error.title")
                )
            } else {
                // Shows the result only as a preview below the selection, and the document is not
                // changed until Accept. A selection of four spaces, foo() and a newline, with the
                // reply bar(), previews four spaces, bar() and a newline.
                showQuickEditSuggestion(editor, rangeMarker, updatedSelection)
            }
        },
        onError = { error ->
            Messages.showErrorDialog(project, error, MyBundle.message("inline.error.title"))
        },
        onFinish = onFinish
    )
}

/**
 * Snapshots the full text and modification stamp, then asks for the complete rewritten file. When
 * no backing file exists, an error is shown and onFinish still runs. On success it replaces the
 * whole document, saves it and opens a before and after diff.
 */
internal fun runFullFileInlineEdit(
    project: Project,
    editor: Editor,
    instruction: String,
    attachments: List<ChatAttachment>,
    modelId: String?,
    onFinish: () -> Unit
) {
    val document = editor.document
    val file = FileDocumentManager.getInstance().getFile(document)
    if (file == null) {
        Messages.showErrorDialog(
            project,
            MyBundle.message("inline.error.noFile"),
            MyBundle.message("inline.error.title")
        )
        onFinish()
        return
    }

    val beforeText = document.text
    // The stamp, not the text, decides staleness: any edit made during the request, even one that
    // is later undone, counts as a change and blocks the rewrite.
    val beforeStamp = document.modificationStamp
    val contextBlock = buildContextBlock(attachments)
    val systemPrompt = buildString {
        append("You are an expert code editor.\n")
        append("Apply the user's instruction to the full file.\n")
        append("Return ONLY the complete updated file contents.\n")
        append("Do not include markdown fences, diff markers, or explanations.\n")
        append("If no changes are needed, return the original file exactly.")
    }

    val userPrompt = buildString {
        append("Instruction:\n")
        append(instruction.trim())
        append("\n\n")
        append("File: ${file.path}\n")
        append("Language: ${file.fileType.name}\n\n")
        if (contextBlock.isNotBlank()) {
            append("Additional context:\n")
            append(contextBlock)
            append("\n\n")
        }
        append("File content:\n")
        append("<<<\n")
        append(beforeText)
        append("\n")
        append(">>>\n")
    }

    runInlineModelRequest(
        project = project,
        systemPrompt = systemPrompt,
        userPrompt = userPrompt,
        modelId = modelId,
        onSuccess = { response ->
            val updatedContent = stripCodeFence(response)
            if (document.modificationStamp != beforeStamp) {
                // The document was edited while the request was running, so the reply is stale.
                Messages.showErrorDialog(
                    project,
                    MyBundle.message("inline.error.selectionChanged"),
                    MyBundle.message("inline.error.title")
                )
            } else {
                // The whole document is replaced inside a write command, so the rewrite is
                // undoable, and saveDocument writes it to disk right away.
                WriteCommandAction.runWriteCommandAction(project) {
                    document.setText(updatedContent)
                }
                FileDocumentManager.getInstance().saveDocument(document)
                // The diff compares the snapshot taken before the request with the applied text,
                // not with the document as it is later.
                showDiff(project, file, beforeText, updatedContent)
            }
        },
        onError = { error ->
            Messages.showErrorDialog(project, error, MyBundle.message("inline.error.title"))
        },
        onFinish = onFinish
    )
}

/**
 * The selection section is omitted when nothing or only whitespace is selected. The answer is
 * trimmed before it is handed to onAnswer, which runs on the UI thread.
 */
internal fun runInlineQuestion(
    project: Project,
    editor: Editor,
    question: String,
    attachments: List<ChatAttachment>,
    modelId: String?,
    onAnswer: (String) -> Unit,
    onFinish: () -> Unit
) {
    val document = editor.document
    val file = FileDocumentManager.getInstance().getFile(document)
    val selection = editor.selectionModel.selectedText.orEmpty()
    val contextBlock = buildContextBlock(attachments)

    val systemPrompt = buildString {
        append("You are an expert assistant.\n")
        append("Answer the user's question using the provided context if available.\n")
        append("Be concise and direct.")
    }

    val userPrompt = buildString {
        append("Question:\n")
        append(question.trim())
        append("\n\n")
        append("File: ${file?.path ?: "[unknown]"}\n")
        append("Language: ${file?.fileType?.name ?: "unknown"}\n\n")
        if (contextBlock.isNotBlank()) {
            append("Additional context:\n")
            append(contextBlock)
            append("\n\n")
        }
        if (selection.isNotBlank()) {
            append("Selection:\n")
            append("<<<\n")
            append(selection)
            append("\n")
            append(">>>\n")
        }
    }

    runInlineModelRequest(
        project = project,
        systemPrompt = systemPrompt,
        userPrompt = userPrompt,
        modelId = modelId,
        onSuccess = { response ->
            onAnswer(response.trim())
        },
        onError = { error ->
            Messages.showErrorDialog(project, error, MyBundle.message("inline.question.error.title"))
        },
        onFinish = onFinish
    )
}

/**
 * Runs on a pooled thread and blocks that thread, never the UI thread, until the executor returns.
 * The model comes from modelId, or from the stored default when modelId is null. Exactly one of
 * onSuccess or onError runs on the UI thread, followed by onFinish. An empty reply, or a thrown
 * Exception with its message or a fallback text, becomes onError.
 */
private fun runInlineModelRequest(
    project: Project,
    systemPrompt: String,
    userPrompt: String,
    modelId: String?,
    onSuccess: (String) -> Unit,
    onError: (String) -> Unit,
    onFinish: (() -> Unit)? = null
) {
    ApplicationManager.getApplication().executeOnPooledThread {
        try {
            val settings = PluginSettingsState.getInstance()
            val resolvedEntry = KoogModelCatalog.resolveEntry(modelId ?: settings.koogModelId)
            val executor = KoogExecutorFactory.create(settings, resolvedEntry.provider)
            // A random UUID gives each request its own prompt id, so parallel panels never share
            // one.
            val prompt = prompt("cod3-inline-${UUID.randomUUID()}") {
                system(systemPrompt)
                user(userPrompt)
            }

            val responses = runBlocking { executor.execute(prompt, resolvedEntry.model, emptyList()) }
            // Multiple response messages are joined with newlines and the result is trimmed, so a
            // reply of only whitespace counts as empty below.
            val content = responses.joinToString("\n") { it.content }.trim()

            ApplicationManager.getApplication().invokeLater {
                if (content.isBlank()) {
                    onError(MyBundle.message("inline.error.emptyResponse"))
                } else {
                    onSuccess(content)
                }
                onFinish?.invoke()
            }
        } catch (exception: Exception) {
            ApplicationManager.getApplication().invokeLater {
                onError(exception.message ?: MyBundle.message("inline.error.requestFailed"))
                onFinish?.invoke()
            }
        }
    }
}

/**
 * Any earlier suggestion is cleared first, which disposes its marker and inlay. The preview is a
 * block inlay attached at the range end, tied to the preceding text, shown below rather than above
 * the line and given priority 0. When the inlay cannot be created, nothing is stored.
 */
private fun showQuickEditSuggestion(editor: Editor, range: RangeMarker, updatedText: String) {
    clearQuickEditSuggestion(editor)
    if (!range.isValid) return

    val editorFont = editor.colorsScheme.getFont(EditorFontType.PLAIN)
    val textArea = JTextArea(updatedText).apply {
        isEditable = false
        lineWrap = true
        wrapStyleWord = true
        background = JBColor(0x23262B, 0x23262B)
        foreground = UIUtil.getLabelForeground()
        border = JBUI.Borders.empty(6, 8)
        font = editorFont
    }

    val inlayComponent = JPanel(BorderLayout()).apply {
        isOpaque = true
        background = textArea.background
        border = JBUI.Borders.empty(4, 6, 6, 6)
        add(textArea, BorderLayout.CENTER)
    }

    val inlay = editor.inlayModel.addBlockElement(
        range.endOffset,
        true,
        false,
        0,
        ComponentInlayRenderer(inlayComponent)
    ) ?: return

    editor.putUserData(LAST_QUICK_EDIT_KEY, QuickEditSuggestion(range, updatedText, inlay))
}

/**
 * Disposes the inlay if it is still valid and the range marker in every case, then empties the
 * key. Returns whether a suggestion was pending. Callers that need the marker's offsets must read
 * them before calling this.
 */
private fun clearQuickEditSuggestion(editor: Editor): Boolean {
    val suggestion = editor.getUserData(LAST_QUICK_EDIT_KEY) ?: return false
    suggestion.inlay.takeIf { it.isValid }?.dispose()
    suggestion.range.dispose()
    editor.putUserData(LAST_QUICK_EDIT_KEY, null)
    return true
}

private fun showInlineAnswer(project: Project, editor: Editor, title: String, text: String) {
    val textArea = JTextArea(text).apply {
        isEditable = false
        lineWrap = true
        wrapStyleWord = true
        background = JBColor(0x1F1F1F, 0x1C1C1C)
        foreground = UIUtil.getLabelForeground()
        border = JBUI.Borders.empty(8)
        font = UIUtil.getLabelFont()
    }
    val scrollPane = JBScrollPane(textArea).apply {
        border = JBUI.Borders.empty()
        horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
        verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
    }

    val popup: JBPopup = JBPopupFactory.getInstance()
        .createComponentPopupBuilder(scrollPane, textArea)
        .setTitle(title)
        .setResizable(true)
        .setMovable(true)
        .setRequestFocus(true)
        .setMinSize(Dimension(320, 160))
        .createPopup()

    val dataContext = DataManager.getInstance().getDataContext(editor.contentComponent)
    popup.showInBestPositionFor(dataContext)
}

/**
 * Queues the diff window on the UI thread, titled with the file name, with the before text on the
 * left and the after text on the right.
 */
private fun showDiff(project: Project, file: VirtualFile, beforeText: String, afterText: String) {
    ApplicationManager.getApplication().invokeLater {
        val factory = DiffContentFactory.getInstance()
        val request = SimpleDiffRequest(
            MyBundle.message("inline.diff.fullFile.title", file.name),
            factory.create(beforeText),
            factory.create(afterText),
            MyBundle.message("inline.diff.before"),
            MyBundle.message("inline.diff.after")
        )
        DiffManager.getInstance().showDiff(project, request)
    }
}

private fun showSelectionDiff(project: Project, title: String, beforeText: String, afterText: String) {
    ApplicationManager.getApplication().invokeLater {
        val factory = DiffContentFactory.getInstance()
        val request = SimpleDiffRequest(
            MyBundle.message("inline.diff.selection.title", title),
            factory.create(beforeText),
            factory.create(afterText),
            MyBundle.message("inline.diff.before"),
            MyBundle.message("inline.diff.after")
        )
        DiffManager.getInstance().showDiff(project, request)
    }
}

/**
 * Only a reply that is wholly one fenced block is unwrapped: three backticks with an optional word
 * or hyphen tag, a newline, the body, a newline and the closing backticks. A reply made of a
 * kotlin fence around the line val x = 1 becomes just val x = 1. Any other reply is returned
 * trimmed.
 */
private fun stripCodeFence(text: String): String {
    val trimmed = text.trim()
    val fencePattern = Regex("^```[\\w-]*\\s*\\n([\\s\\S]*?)\\n```\\s*$", RegexOption.DOT_MATCHES_ALL)
    return fencePattern.find(trimmed)?.groupValues?.get(1) ?: trimmed
}

/**
 * Rebuilds each attachment with the same title, content, icon, path and offsets, and leaves
 * fromSelection at its constructor default.
 */
internal fun List<ChatAttachment>.toChatAttachments(): List<ChatAttachment> =
    map {
        ChatAttachment(
            title = it.title,
            content = it.content,
            icon = it.icon,
            navigationPath = it.navigationPath,
            startOffset = it.startOffset,
            endOffset = it.endOffset,
        )
    }

/**
 * Writes each attachment as its title, a colon, a newline, its trimmed content and a blank line. A
 * blank title falls back to the navigation path and then to Context. An empty list yields an empty
 * string, so callers skip the Additional context section.
 */
private fun buildContextBlock(attachments: List<ChatAttachment>): String =
    buildString {
        attachments.forEach { attachment ->
            append(attachment.title.ifBlank { attachment.navigationPath ?: "Context" })
            append(":\n")
            append(attachment.content.trim())
            append("\n\n")
        }
    }.trim()

/**
 * A blank input gives an empty string. The new renderer converts markdown into HTML blocks;
 * otherwise the text is XML-escaped with line breaks turned into br tags, so a less-than sign
 * followed by a newline becomes an escaped entity followed by a br tag.
 */
internal fun renderInlineMarkdown(text: String): String {
    val trimmed = text.trim()
    if (trimmed.isBlank()) return ""
    return if (MarkdownRenderingConfig.isNewRendererEnabled) {
        val blocks = inlineMarkdownRenderer.render(trimmed)
        ChatUiTextUtils.toHtmlBlocks(blocks)
    } else {
        StringUtil.escapeXmlEntities(trimmed).replace("\n", "<br>")
    }
}

internal fun openInlineAnswerLink(project: Project, href: String): Boolean {
    if (!href.startsWith("cod3://")) return false
    val path = href.removePrefix("cod3://")
    val (rawFsPath, lineNumber, columnNumber) =
        ChatUiTextUtils.parsePathWithPosition(path) ?: return true
    ApplicationManager.getApplication().executeOnPooledThread {
        if (project.isDisposed) return@executeOnPooledThread
        val file = resolveInlineAnswerFile(project, rawFsPath) ?: return@executeOnPooledThread
        ApplicationManager.getApplication().invokeLater {
            if (project.isDisposed) return@invokeLater
            val descriptor = OpenFileDescriptor(
                project,
                file,
                lineNumber,
                columnNumber
            )
            FileEditorManager.getInstance(project).openTextEditor(descriptor, true)
        }
    }
    return true
}

// Absolute paths are looked up directly; otherwise the path is resolved against the project base path.
private fun resolveInlineAnswerFile(project: Project, path: String): VirtualFile? =
    LocalFileSystem.getInstance().let { lfs ->
        val candidate = Paths.get(path)
        // An absolute path is tried directly first, and a miss falls through to resolution against
        // the project.
        if (candidate.isAbsolute) {
            lfs.findFileByPath(path)?.let { return it }
        }
        val basePath = project.basePath ?: return null
        // A relative path is joined to the base path and normalized, so a base of /work/proj and
        // src/../lib/A.kt become /work/proj/lib/A.kt.
        val resolved = Paths.get(basePath).resolve(path).normalize().toString()
        lfs.findFileByPath(resolved)
    }
