/*
 * A multi-line chat input built on an IntelliJ EditorTextField that sets its preferred height from
 * the number of visual lines and turns Enter into a send action. createEditor sets up the inner
 * editor (soft wraps, colours, placeholder) and installs three layers of Enter handling: an IDE
 * event-queue dispatcher, key listeners and input-map bindings on the editor's components, and
 * keyboard actions on the field itself. Every send path ends in sendAndClear, which passes the
 * text to sendMessage. recalcHeight runs when the document changes, when the field or the editor's
 * content component is resized, and when an editor is added. Client-property flags stop a
 * component from being wired twice when the editor is created again.
 */
package com.github.sollerex.cod3.ui.components.editor

import com.github.sollerex.cod3.ui.components.popup.TemplatePopupComponent
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.codeInsight.template.TemplateManager
import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.Disposable
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.HighlighterColors
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.fileTypes.FileTypes
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.EditorTextField
import com.intellij.ui.JBColor
import com.intellij.util.ui.JBInsets
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil

import java.awt.AWTEvent
import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.GraphicsEnvironment
import java.awt.KeyboardFocusManager
import java.awt.event.ActionEvent
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.InputEvent
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.image.BufferedImage

import javax.swing.AbstractAction
import javax.swing.JComponent
import javax.swing.KeyStroke
import javax.swing.ScrollPaneConstants
import javax.swing.SwingUtilities

/**
 * EditorTextField that grows/shrinks based on the number of wrapped (soft) lines.
 */
internal class ResizableEditorField(
	project: Project,
	minHeight: Int = JBUI.scale(64),
	maxHeight: Int = JBUI.scale(300),
	minLines: Int = 2,
	private val expandOnSoftWraps: Boolean = true,
	extraPaddingLines: Int = 1,
	padding: Int = JBUI.scale(4),
	horizontalPadding: Int = padding,
	topPadding: Int = padding,
	bottomPadding: Int = padding,
	private val lineSpacing: Int = JBUI.scale(4),
	private val backgroundColor: Color = JBColor(0x1E1E1E, 0x1A1A1A),
	private val sendOnEnter: Boolean = true,
	private val sendOnMetaEnter: Boolean = false,
	private val clearOnSend: Boolean = true,
	private val sendMessage: (String) -> Boolean
) : EditorTextField("", project, FileTypes.PLAIN_TEXT), Disposable {

	/**
	 * These are client-property keys that mark a component as already wired. keyHandlerFlag is
	 * used both on the editor's components and on the field itself.
	 */
	private val keyHandlerFlag = "cod3.editor.send.handler"
	private val ideDispatcherFlag = "cod3.editor.send.ide.dispatcher"
	/**
	 * This holds the dispatcher registration of the current editor, so that a new editor can
	 * remove the previous one.
	 */
	private var ideDispatcherDisposable: Disposable? = null

	/**
	 * Top and side padding never go below 2 scaled pixels, and bottom padding never goes below
	 * zero. updateBorder, getInsets and both height calculations all read these same values.
	 */
	private val effectiveTopPadding = topPadding.coerceAtLeast(JBUI.scale(2))
	private val effectiveBottomPadding = bottomPadding.coerceAtLeast(0)
	private val effectiveHorizontalPadding = horizontalPadding.coerceAtLeast(JBUI.scale(2))
	private val totalVerticalPadding = effectiveTopPadding + effectiveBottomPadding
	private val paddingLines = extraPaddingLines.coerceAtLeast(0)

	private val chatFont: Font = UIUtil.getLabelFont().deriveFont(UIUtil.getLabelFont().size2D + 1f)
	private val baseLineHeight = computeBaseLineHeight(chatFont, lineSpacing)
	/**
	 * This is the floor for the height. For example, with a base line height of 20, minLines 2 and
	 * 8px of total padding, the result is 48, which is then raised to minHeight if minHeight is
	 * larger. minLines below 1 counts as 1.
	 */
	private val minHeightPx = (baseLineHeight * minLines.coerceAtLeast(1) + totalVerticalPadding).coerceAtLeast(minHeight)
	/**
	 * A maxHeight of zero or less removes the upper limit.
	 */
	private val maxHeightPx = if (maxHeight <= 0) Int.MAX_VALUE else maxHeight

	init {
		isOpaque = false
		background = backgroundColor
		font = chatFont
		setOneLineMode(false)
		foreground = UIUtil.getLabelForeground()
		// The initial size comes from minHeightPx because no editor exists yet to measure lines.
		preferredSize = Dimension(preferredSize.width, minHeightPx)
		minimumSize = Dimension(minimumSize.width, minHeightPx)

		document.addDocumentListener(object : DocumentListener {
			override fun beforeDocumentChange(event: DocumentEvent) = Unit

			override fun documentChanged(e: DocumentEvent) {
				val editor = editor as? EditorEx ?: return
				// The recount is deferred to a later event, so it runs after the change has been
				// fully processed rather than inside the listener.
				SwingUtilities.invokeLater { recalcHeight(editor) }
			}
		})

		// A width change moves soft wraps, so the height is recomputed on resize.
		addComponentListener(object : ComponentAdapter() {
			override fun componentResized(e: ComponentEvent) {
				val editor = editor as? EditorEx ?: return
				recalcHeight(editor)
			}
		})
	}

	/**
	 * The editor uses soft wraps with every gutter, margin and extra line or column turned off, so
	 * all of its width and height is text.
	 */
	override fun createEditor(): EditorEx {
		val editor = super.createEditor()
        editor.settings.apply {
            isUseSoftWraps = true
            isLineMarkerAreaShown = false
            isLineNumbersShown = false
            isFoldingOutlineShown = false
            isRightMarginShown = false
            additionalColumnsCount = 0
            additionalLinesCount = 0
        }
		val fg = UIUtil.getLabelForeground()
		val bg = backgroundColor
		// The scheme is cloned, so the caret, text and font changes apply to this editor only and
		// not to the global scheme.
		val scheme = EditorColorsManager.getInstance().globalScheme.clone() as EditorColorsScheme
		scheme.setColor(EditorColors.CARET_COLOR, fg)
		scheme.setAttributes(HighlighterColors.TEXT, TextAttributes(fg, bg, null, null, 0))
		scheme.editorFontName = chatFont.family
		scheme.editorFontSize = chatFont.size
		editor.colorsScheme = scheme
		editor.contentComponent.apply {
			foreground = fg
			font = chatFont
		}
		editor.backgroundColor = bg
		editor.contentComponent.apply {
			background = bg
			isOpaque = true
		}
		editor.scrollPane.apply {
			background = bg
			isOpaque = true
            // The scroll pane borders are emptied, so the only padding is the one set in
            // updateBorder.
            border = JBUI.Borders.empty() 
            viewportBorder = JBUI.Borders.empty() 
			viewport.background = bg
			viewport.isOpaque = true
		}
		editor.placeholder = "Ask anything..."
		editor.setShowPlaceholderWhenFocused(true)
		// Horizontal scrolling is off because long lines soft-wrap. Vertical scrolling appears
		// once maxHeightPx caps the height.
		editor.scrollPane.verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
		editor.scrollPane.horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
		// All three Enter layers are installed on each new editor. Flags inside each installer
		// keep repeated calls from adding duplicates.
		installIdeEnterDispatcher(editor)
		installEditorKeyHandler(editor)
		installFieldLevelKeyBindings()
		return editor
	}

	/**
	 * The height is computed now and again after pending events, since the layout of a just-added
	 * editor may not be final yet.
	 */
	override fun onEditorAdded(editor: Editor) {
		(editor as? EditorEx)?.let { editorEx ->
			recalcHeight(editorEx)
			SwingUtilities.invokeLater { recalcHeight(editorEx) }
			installEditorKeyHandler(editorEx)
			editor.contentComponent.addComponentListener(object : ComponentAdapter() {
				override fun componentResized(e: ComponentEvent) {
					val current = this@ResizableEditorField.editor as? EditorEx ?: return
					recalcHeight(current)
				}
			})
		}
	}

	/**
	 * This border uses the same effective padding as getInsets, so the text area matches
	 * totalVerticalPadding in the height formula.
	 */
	override fun updateBorder(editor: EditorEx) {
		editor.setBorder(JBUI.Borders.empty(
			effectiveTopPadding,
			effectiveHorizontalPadding,
			effectiveBottomPadding,
			effectiveHorizontalPadding
		))
	}

	override fun paintComponent(g: Graphics) {
		super.paintComponent(g)
	}

	override fun paintBorder(g: Graphics?) {
        // Intentionally left blank to remove default bordered appearance.
	}

	override fun getInsets(): JBInsets {
		return JBUI.insets(
			effectiveTopPadding,
			effectiveHorizontalPadding,
			effectiveBottomPadding,
			effectiveHorizontalPadding
		)
	}

	/**
	 * This does nothing itself. The dispatcher disposable is created as a child of this field, so
	 * Disposer removes it when this field is disposed.
	 */
	override fun dispose() = Unit

	/**
	 * Blank or whitespace-only text is ignored. The text is cleared only when sendMessage returns
	 * true and clearOnSend is set, so a rejected send keeps the draft.
	 */
	private fun sendAndClear() {
		val currentText = text
		if (currentText.isBlank()) {
			return
		}
		if (sendMessage(currentText) && clearOnSend) {
			text = ""
		}
	}

	private fun installIdeEnterDispatcher(editor: EditorEx) {
		// The flag on the content component stops the same editor from getting a second
		// dispatcher.
		if (editor.contentComponent.getClientProperty(ideDispatcherFlag) == true) return
		editor.contentComponent.putClientProperty(ideDispatcherFlag, true)
		// The previous editor's dispatcher is removed first. The new one is tied to a child
		// of this field, so it is also removed when this field is disposed.
		ideDispatcherDisposable?.let { Disposer.dispose(it) }
		val dispatcherDisposable = Disposer.newDisposable(this, ideDispatcherFlag)
		ideDispatcherDisposable = dispatcherDisposable
		IdeEventQueue.getInstance().addDispatcher(ChatEnterDispatcher(editor), dispatcherDisposable)
	}

	/**
	 * This dispatcher sees key events from the IDE event queue before ordinary component dispatch.
	 * Returning true stops an event from going further. It only acts while focus is inside this
	 * editor.
	 */
	private inner class ChatEnterDispatcher(private val editor: EditorEx) : IdeEventQueue.EventDispatcher {
		/**
		 * After a handled Enter press, the KEY_TYPED '\n' that follows would still insert a
		 * newline, so this flag eats exactly one such event. It is reset on release in case no
		 * typed event arrives.
		 */
		private var swallowTypedEnter = false

		override fun dispatch(event: AWTEvent): Boolean {
			val keyEvent = event as? KeyEvent ?: return false
			if (!isFocusInsideEditor(editor)) return false

			val isEnterKey = keyEvent.keyCode == KeyEvent.VK_ENTER

			return when (keyEvent.id) {
				KeyEvent.KEY_TYPED -> {
					if (swallowTypedEnter && keyEvent.keyChar == '\n') {
						swallowTypedEnter = false
						keyEvent.consume()
						true
					} else {
						false
					}
				}

				KeyEvent.KEY_PRESSED -> {
					if (!isEnterKey) return false
					// An open template popup takes Enter first for its own navigation. If
					// navigateFromEditor returns false, the checks below still run.
					if (TemplatePopupComponent.hasActivePopup() && TemplatePopupComponent.navigateFromEditor(KeyEvent.VK_ENTER)) {
						swallowTypedEnter = true
						keyEvent.consume()
						true
					} else if (isLookupOrTemplateActive(editor)) {
						false
					} else if (handleEnterShortcut(keyEvent)) {
						swallowTypedEnter = true
						keyEvent.consume()
						true
					} else {
						false
					}
				}

				KeyEvent.KEY_RELEASED -> {
					if (isEnterKey) {
						swallowTypedEnter = false
					}
					false
				}

				else -> false
			}
		}
	}

	/**
	 * Focus is checked against both the content component and the outer editor component, because
	 * either can be the focus owner.
	 */
	private fun isFocusInsideEditor(editor: EditorEx): Boolean {
		val focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner ?: return false
		return SwingUtilities.isDescendingFrom(focusOwner, editor.contentComponent) ||
			SwingUtilities.isDescendingFrom(focusOwner, editor.component)
	}

	private fun isLookupOrTemplateActive(editor: Editor): Boolean {
		val project = editor.project ?: return false
		if (LookupManager.getActiveLookup(editor) != null) {
			return true
		}
		val templateManager = TemplateManager.getInstance(project)
		return templateManager.getActiveTemplate(editor) != null
	}

	/**
	 * Examples of how Enter is decided: plain Enter with sendOnEnter sends; Ctrl+Enter or
	 * Meta+Enter with sendOnMetaEnter sends; Shift+Enter, or any combination with Alt, returns
	 * false and leaves the key to default handling.
	 */
	private fun handleEnterShortcut(event: KeyEvent): Boolean {
		if (event.keyCode != KeyEvent.VK_ENTER) return false

		val hasShift = event.isShiftDown
		val hasMeta = event.isMetaDown
		val hasCtrl = event.isControlDown
		val hasAlt = event.isAltDown

		if (hasShift) {
			// Allow the default shift+enter behaviour (insert new line).
			return false
		}

		val isPlainEnter = sendOnEnter && !hasMeta && !hasCtrl && !hasAlt
		val isMetaEnter = sendOnMetaEnter && (hasMeta || hasCtrl) && !hasAlt

		if (!isPlainEnter && !isMetaEnter) {
			return false
		}

		sendAndClear()
		return true
	}

	/**
	 * The linked set drops a duplicate if the content component and the outer component are the
	 * same object.
	 */
	private fun installEditorKeyHandler(editor: EditorEx) {
		val components = linkedSetOf(editor.contentComponent, editor.component)
		components.forEach { keyComponent ->
			if (keyComponent.getClientProperty(keyHandlerFlag) == true) {
				return@forEach
			}
			keyComponent.putClientProperty(keyHandlerFlag, true)
			installKeyListener(keyComponent)
			installKeyBindings(editor, keyComponent)
		}
	}

	/**
	 * These bindings fire while focus is in any descendant of the field, which covers Enter events
	 * that reach the field through the ancestor input map. The flag is on the field, so they are
	 * registered only once.
	 */
	private fun installFieldLevelKeyBindings() {
		if (getClientProperty(keyHandlerFlag) == true) return

		putClientProperty(keyHandlerFlag, true)

		registerKeyboardAction(
			{
				if (TemplatePopupComponent.hasActivePopup() && TemplatePopupComponent.navigateFromEditor(KeyEvent.VK_ENTER)) {
					return@registerKeyboardAction
				}
				// Enter is bound here even when sendOnEnter is false. In that case the action does
				// nothing, unless the template popup takes it.
				if (sendOnEnter) {
					sendAndClear()
				}
			},
			KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
			JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
		)

		registerKeyboardAction(
			{
				val editor = editor as? EditorEx ?: return@registerKeyboardAction
				val project = editor.project ?: project
				// The newline goes in through a write command, which the IntelliJ document
				// requires for modification and which makes it undoable.
				WriteCommandAction.runWriteCommandAction(project) {
					editor.document.insertString(editor.caretModel.offset, "\n")
				}
			},
			KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK),
			JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
		)

		if (sendOnMetaEnter) {
			// This binding uses only the Meta mask, while handleEnterShortcut also accepts Ctrl.
			registerKeyboardAction(
				{ sendAndClear() },
				KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.META_DOWN_MASK),
				JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
			)
		}
	}

	private fun installKeyListener(keyComponent: JComponent) {
		keyComponent.addKeyListener(object : KeyAdapter() {
			override fun keyPressed(e: KeyEvent) {
				if (handleEnterShortcut(e)) {
					e.consume()
				}
			}
		})
	}

	/**
	 * Each binding goes into both the focused input map and the ancestor input map of the
	 * component. The Shift+Enter newline binding is added only when sendOnEnter is on.
	 */
	private fun installKeyBindings(editor: EditorEx, keyComponent: JComponent) {
		val inputMaps = listOf(
			keyComponent.getInputMap(JComponent.WHEN_FOCUSED),
			keyComponent.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
		)
		val actionMap = keyComponent.actionMap

		if (sendOnEnter) {
			val enterKey = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)
			inputMaps.forEach { it.put(enterKey, "cod3.send.message") }
			actionMap.put("cod3.send.message", object : AbstractAction() {
				override fun actionPerformed(e: ActionEvent) {
					if (TemplatePopupComponent.hasActivePopup() && TemplatePopupComponent.navigateFromEditor(KeyEvent.VK_ENTER)) {
						return
					}
					sendAndClear()
				}
			})

			val newlineKey = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK)
			inputMaps.forEach { it.put(newlineKey, "cod3.insert.newline") }
			actionMap.put("cod3.insert.newline", object : AbstractAction() {
				override fun actionPerformed(e: ActionEvent) {
					val project = editor.project ?: project
					WriteCommandAction.runWriteCommandAction(project) {
						editor.document.insertString(editor.caretModel.offset, "\n")
					}
				}
			})
		}

		if (sendOnMetaEnter) {
			val metaEnterKey = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.META_DOWN_MASK)
			inputMaps.forEach { it.put(metaEnterKey, "cod3.send.message.meta") }
			actionMap.put("cod3.send.message.meta", object : AbstractAction() {
				override fun actionPerformed(e: ActionEvent) {
					sendAndClear()
				}
			})
		}
	}

	/**
	 * The visual line count is the logical lines plus the registered soft wraps, which are counted
	 * only when expandOnSoftWraps is true. For example, 3 lines, 1 wrap, 1 padding line,
	 * lineHeight 18, lineSpacing 4 and 8px of padding give (3+1+1)*(18+4)+8 = 118. That value is
	 * then clamped to the range from minHeightPx to maxHeightPx.
	 */
	private fun recalcHeight(editor: EditorEx) {
		val logicalLines = editor.document.lineCount
		val wrappedLines = if (expandOnSoftWraps) editor.softWrapModel.registeredSoftWraps.size else 0
		val visualLines = logicalLines + wrappedLines
		// The editor's own line height is used here, while minHeightPx was built from the
		// label-font estimate, so the two can differ slightly.
		val lineHeight = editor.lineHeight
		val targetHeight = (
				(visualLines + paddingLines) * (lineHeight + lineSpacing) +
						totalVerticalPadding
				).coerceAtLeast(minHeightPx)
			.coerceAtMost(maxHeightPx)
		// Only the preferred height changes. The parent is revalidated as well, so the surrounding
		// layout gives the field the new height.
		preferredSize = Dimension(preferredSize.width, targetHeight)
		revalidate()
		(parent as? JComponent)?.revalidate()
	}

	companion object {
		/**
		 * Font metrics come from a 1x1 offscreen image because the component has no graphics yet.
		 * Without a screen (headless) a plain image stands in for the screen-compatible one. The
		 * context is disposed in finally even if measuring throws.
		 */
		private fun computeBaseLineHeight(font: Font, spacing: Int): Int {
			val image = if (GraphicsEnvironment.isHeadless()) {
				BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)
			} else {
				GraphicsEnvironment.getLocalGraphicsEnvironment()
					.defaultScreenDevice
					.defaultConfiguration
					.createCompatibleImage(1, 1)
			}
			val context = image.createGraphics()
			try {
				context.font = font
				return context.fontMetrics.height + spacing
			} finally {
				context.dispose()
			}
		}
	}
}
