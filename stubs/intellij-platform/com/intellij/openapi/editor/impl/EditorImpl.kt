// Stand-in for the IntelliJ Platform (the host, which can't be had here): the editor — a Swing text pane in a scroll pane,
// showing a DocumentImpl, with caret, selection, scrolling, highlighters, inlays, line numbers and
// the plug-in's floating toolbar.
package com.intellij.openapi.editor.impl

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.EditorSettings
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.ScrollingModel
import com.intellij.openapi.editor.SelectionModel
import com.intellij.openapi.editor.SoftWrap
import com.intellij.openapi.editor.SoftWrapModel
import com.intellij.openapi.editor.VisualPosition
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.event.SelectionEvent
import com.intellij.openapi.editor.event.SelectionListener
import com.intellij.openapi.editor.event.VisibleAreaEvent
import com.intellij.openapi.editor.event.VisibleAreaListener
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.highlighter.EditorHighlighter
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import java.awt.Color
import java.awt.Dimension
import java.awt.Point
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.event.ActionEvent
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.AbstractAction
import javax.swing.JComponent
import javax.swing.JLayeredPane
import javax.swing.JScrollPane
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.border.Border

class EditorImpl internal constructor(
    override val document: DocumentImpl,
    override val project: Project?,
    val isViewer: Boolean,
) : UserDataHolderBase(), EditorEx {

    @Volatile
    override var isDisposed: Boolean = false
        private set

    internal val textPane = EditorTextPane(this)

    override val scrollPane: JScrollPane = JScrollPane(textPane)

    private val root = EditorRootPane()

    override val contentComponent: JComponent get() = textPane
    override val component: JComponent get() = root

    override val caretModel: CaretModelImpl = CaretModelImpl()
    override val selectionModel: SelectionModelImpl = SelectionModelImpl()
    override val scrollingModel: ScrollingModelImpl = ScrollingModelImpl()
    override val markupModel: MarkupModelImpl = MarkupModelImpl(this)
    override val inlayModel: InlayModelImpl = InlayModelImpl(this)
    override val softWrapModel: SoftWrapModelImpl = SoftWrapModelImpl()
    override val settings: EditorSettingsImpl = EditorSettingsImpl()

    /**
     * A clone of the global scheme taken at creation, so later changes to the global scheme do not
     * reach this editor, where the platform's editor keeps a scheme that delegates to the global
     * one.
     */
    override var colorsScheme: EditorColorsScheme =
        EditorColorsManager.getInstance().globalScheme.clone() as EditorColorsScheme
        set(value) {
            field = value
            applyScheme()
        }

    private var explicitBackground: Color? = null

    override var backgroundColor: Color
        get() = explicitBackground ?: colorsScheme.defaultBackground
        set(value) {
            explicitBackground = value
            applyScheme()
        }

    /**
     * An empty highlighter that paints no syntax colors, unlike the platform's editor, which
     * colors text by the file's lexer.
     */
    override var highlighter: EditorHighlighter = object : EditorHighlighter {}

    override var placeholder: CharSequence? = null
        set(value) {
            field = value
            textPane.repaint()
        }

    internal var showPlaceholderWhenFocused = false
        private set

    override fun setShowPlaceholderWhenFocused(show: Boolean) {
        showPlaceholderWhenFocused = show
        textPane.repaint()
    }

    override fun setBorder(border: Border?) {
        scrollPane.border = border
    }

    private val gutter = LineNumberGutter(this)

    /** Set for the editors of file tabs: they show the plug-in's floating toolbars. */
    internal var floatingToolbar: EditorFloatingToolbar? = null
        private set

    /** Set for the editors of file tabs too: grey-text suggestions of the inline completion providers. */
    private var inlineCompletion: EditorInlineCompletion? = null

    private val documentListener = object : DocumentListener {
        override fun documentChanged(event: DocumentEvent) {
            inlayModel.documentChanged(event.offset, event.oldLength, event.newLength)
            scheduleRefresh()
        }
    }

    /** False while the constructor runs: the text pane's views must not ask the models yet. */
    @Volatile
    internal var ready = false
        private set

    init {
        ready = true
        textPane.document = document.swingDocument
        // Editability is fixed here when the editor is made, so a later DocumentImpl.setReadOnly
        // call leaves it as it was, where the platform's editor checks the document's writability
        // at each edit.
        textPane.isEditable = !isViewer && document.isWritable
        scrollPane.viewport.addChangeListener { scrollingModel.viewportChanged() }
        textPane.addCaretListener { selectionModel.caretChanged() }
        document.addEditorListener(documentListener)
        installKeys()
        DataManager.registerDataProvider(root, DataProvider { dataId ->
            when (dataId) {
                CommonDataKeys.EDITOR.name -> this
                CommonDataKeys.PROJECT.name -> project
                CommonDataKeys.VIRTUAL_FILE.name -> FileDocumentManager.getInstance().getFile(document)
                else -> null
            }
        })
        applyScheme()
        settingsChanged()
    }

    override val lineHeight: Int
        get() = textPane.getFontMetrics(colorsScheme.getFont(EditorFontType.PLAIN)).height

    override fun offsetToLogicalPosition(offset: Int): LogicalPosition {
        val safe = offset.coerceIn(0, document.textLength)
        val line = document.getLineNumber(safe)
        return LogicalPosition(line, safe - document.getLineStartOffset(line))
    }

    override fun logicalPositionToOffset(pos: LogicalPosition): Int {
        if (document.lineCount == 0) return 0
        val line = pos.line.coerceIn(0, document.lineCount - 1)
        val start = document.getLineStartOffset(line)
        val end = document.getLineEndOffset(line)
        return (start + pos.column.coerceAtLeast(0)).coerceAtMost(end)
    }

    /**
     * Folding and soft wraps are ignored: a visual position here always equals the logical one,
     * where the platform's visual lines count folded regions and soft wraps.
     */
    override fun offsetToVisualPosition(offset: Int): VisualPosition =
        offsetToLogicalPosition(offset).let { VisualPosition(it.line, it.column) }

    override fun offsetToXY(offset: Int): Point {
        val r = textPane.rectAt(offset.coerceIn(0, document.textLength))
        return if (r != null) Point(r.x, r.y) else Point(0, offsetToLogicalPosition(offset).line * lineHeight)
    }

    override fun visualPositionToXY(pos: VisualPosition): Point =
        offsetToXY(logicalPositionToOffset(LogicalPosition(pos.line, pos.column)))

    override fun xyToLogicalPosition(p: Point): LogicalPosition =
        offsetToLogicalPosition(textPane.viewToModel2D(p).coerceAtLeast(0))

    /** Called by EditorFactory.releaseEditor. */
    internal fun release() {
        if (isDisposed) return
        isDisposed = true
        document.removeEditorListener(documentListener)
        inlayModel.disposeAll()
        markupModel.removeAllHighlighters()
        floatingToolbar?.dispose()
        inlineCompletion?.dispose()
        DataManager.removeDataProvider(root)
    }

    /**
     * For the editors of file tabs: the plugin.xml editorFloatingToolbarProvider toolbars and the
     * context menu of the "EditorPopupMenu" action group (what the plug-in adds to it).
     */
    internal fun enableFileEditorFeatures() {
        if (floatingToolbar != null || isDisposed) return
        floatingToolbar = EditorFloatingToolbar(this, root)
        inlineCompletion = EditorInlineCompletion(this)
        settings.isLineNumbersShown = true
        textPane.addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) = maybeShowPopup(e)
            override fun mouseReleased(e: MouseEvent) = maybeShowPopup(e)
        })
    }

    private fun maybeShowPopup(e: MouseEvent) {
        if (!e.isPopupTrigger || isDisposed) return
        val manager = ActionManager.getInstance()
        val group = manager.getAction(EDITOR_POPUP_GROUP) as? ActionGroup ?: return
        val menu = manager.createActionPopupMenu(EDITOR_POPUP_PLACE, group)
        menu.setTargetComponent(textPane)
        menu.component.show(textPane, e.x, e.y)
    }

    private fun applyScheme() {
        val scheme = colorsScheme
        textPane.font = scheme.getFont(EditorFontType.PLAIN)
        textPane.foreground = scheme.defaultForeground
        textPane.background = backgroundColor
        textPane.caretColor = scheme.getColor(EditorColors.CARET_COLOR) ?: scheme.defaultForeground
        scheme.getColor(EditorColors.SELECTION_BACKGROUND_COLOR)?.let { textPane.selectionColor = it }
        textPane.selectedTextColor = scheme.defaultForeground
        scrollPane.viewport.background = backgroundColor
        gutter.background = backgroundColor
        textPane.reflowAll()
        gutter.revalidate()
        textPane.repaint()
    }

    internal fun settingsChanged() {
        scrollPane.setRowHeaderView(if (settings.isLineNumbersShown) gutter else null)
        textPane.reflowAll()
        textPane.revalidate()
        textPane.repaint()
    }

    private var refreshScheduled = false

    /** After a change (coalesced): views of inlays, line numbers, embedded components, floating toolbar. */
    internal fun scheduleRefresh() {
        if (refreshScheduled) return
        refreshScheduled = true
        SwingUtilities.invokeLater {
            refreshScheduled = false
            if (isDisposed) return@invokeLater
            inlayModel.refreshViews()
            gutter.documentChanged()
            floatingToolbar?.reposition()
        }
    }

    private fun installKeys() {
        // Without a display there is no keyboard, and the toolkit can't say which key is the menu key.
        if (java.awt.GraphicsEnvironment.isHeadless()) return
        val menuMask = Toolkit.getDefaultToolkit().menuShortcutKeyMaskEx
        fun bind(name: String, key: KeyStroke, body: () -> Unit) {
            textPane.getInputMap(JComponent.WHEN_FOCUSED).put(key, name)
            textPane.actionMap.put(name, object : AbstractAction() {
                override fun actionPerformed(e: ActionEvent) = body()
            })
        }
        // Undo, redo and save are fixed keystrokes on the text pane that call the document's own
        // undo stack, where the platform maps them through the keymap and its UndoManager.
        bind("standin.undo", KeyStroke.getKeyStroke(KeyEvent.VK_Z, menuMask)) {
            if (textPane.isEditable) document.undo()
        }
        bind("standin.redo", KeyStroke.getKeyStroke(KeyEvent.VK_Z, menuMask or InputEvent.SHIFT_DOWN_MASK)) {
            if (textPane.isEditable) document.redo()
        }
        bind("standin.save", KeyStroke.getKeyStroke(KeyEvent.VK_S, menuMask)) {
            FileDocumentManager.getInstance().saveAllDocuments()
        }
    }

    private companion object {
        const val EDITOR_POPUP_GROUP = "EditorPopupMenu"
        const val EDITOR_POPUP_PLACE = "EditorPopup"
    }

    override fun toString(): String = "EditorImpl(${FileDocumentManager.getInstance().getFile(document)?.path ?: document})"

    /** The editor's outer component: the scroll pane, with the floating toolbar in a layer above it. */
    private inner class EditorRootPane : JLayeredPane() {
        init {
            add(scrollPane, DEFAULT_LAYER as Any)
        }

        override fun doLayout() {
            scrollPane.setBounds(0, 0, width, height)
            floatingToolbar?.reposition()
        }

        override fun getPreferredSize(): Dimension = if (isPreferredSizeSet) super.getPreferredSize() else scrollPane.preferredSize
        override fun getMinimumSize(): Dimension = if (isMinimumSizeSet) super.getMinimumSize() else scrollPane.minimumSize
    }

    inner class CaretModelImpl : CaretModel {
        override val offset: Int get() = textPane.caretPosition
        override val logicalPosition: LogicalPosition get() = offsetToLogicalPosition(offset)
        /**
         * A single caret only, where the platform's caret model can hold several carets.
         */
        override val currentCaret: Caret = CaretImpl()

        /** Keeps the selection when the caret goes to one of its ends; otherwise the selection goes. */
        override fun moveToOffset(offset: Int) {
            val target = offset.coerceIn(0, document.textLength)
            val start = textPane.selectionStart
            val end = textPane.selectionEnd
            if (start != end && (target == start || target == end)) {
                val caret = textPane.caret
                caret.dot = if (target == start) end else start
                caret.moveDot(target)
            } else {
                textPane.caretPosition = target
            }
        }
    }

    inner class CaretImpl : Caret {
        override val offset: Int get() = caretModel.offset
        override fun moveToOffset(offset: Int) = caretModel.moveToOffset(offset)
    }

    inner class SelectionModelImpl : SelectionModel {
        private val listeners = CopyOnWriteArrayList<SelectionListener>()
        private var lastStart = 0
        private var lastEnd = 0

        override val selectionStart: Int get() = textPane.selectionStart
        override val selectionEnd: Int get() = textPane.selectionEnd
        override val selectedText: String? get() = if (hasSelection()) textPane.selectedText else null

        override fun hasSelection(): Boolean = textPane.selectionStart != textPane.selectionEnd

        override fun setSelection(startOffset: Int, endOffset: Int) {
            val length = document.textLength
            val caret = textPane.caret
            caret.dot = startOffset.coerceIn(0, length)
            caret.moveDot(endOffset.coerceIn(0, length))
        }

        override fun removeSelection() {
            if (hasSelection()) textPane.caretPosition = textPane.caretPosition
        }

        override fun addSelectionListener(listener: SelectionListener) {
            listeners += listener
        }

        internal fun caretChanged() {
            val start = selectionStart
            val end = selectionEnd
            if (start == lastStart && end == lastEnd) return
            val event = SelectionEvent(this@EditorImpl, lastStart, lastEnd, start, end)
            // A caret move with nothing selected before or after is no selection change.
            val noSelection = lastStart == lastEnd && start == end
            lastStart = start
            lastEnd = end
            if (noSelection) return
            for (listener in listeners + EditorFactoryImpl.multicasterSelectionListeners()) {
                try {
                    listener.selectionChanged(event)
                } catch (t: Throwable) {
                    com.intellij.openapi.diagnostic.Logger.getInstance(EditorImpl::class.java)
                        .warn("Selection listener $listener failed", t)
                }
            }
            floatingToolbar?.selectionChanged()
        }
    }

    inner class ScrollingModelImpl : ScrollingModel {
        private val listeners = CopyOnWriteArrayList<VisibleAreaListener>()
        private var lastArea: Rectangle? = null

        override val visibleArea: Rectangle get() = scrollPane.viewport.viewRect

        override fun scrollToCaret(scrollType: ScrollType) {
            val scroll = Runnable {
                val rect = textPane.rectAt(caretModel.offset) ?: return@Runnable
                val viewport = scrollPane.viewport
                val view = viewport.viewRect
                when (scrollType) {
                    ScrollType.CENTER, ScrollType.CENTER_UP, ScrollType.CENTER_DOWN -> {
                        val maxY = (textPane.height - view.height).coerceAtLeast(0)
                        val y = (rect.y - (view.height - rect.height) / 2).coerceIn(0, maxY)
                        val x = if (rect.x in view.x until view.x + view.width) view.x else (rect.x - view.width / 2).coerceAtLeast(0)
                        viewport.viewPosition = Point(x, y)
                    }
                    else -> {
                        rect.grow(lineHeight, lineHeight)
                        textPane.scrollRectToVisible(rect)
                    }
                }
            }
            // A freshly opened editor has no size yet: scroll once it is laid out.
            if (textPane.height > 0) scroll.run() else SwingUtilities.invokeLater(scroll)
        }

        override fun addVisibleAreaListener(listener: VisibleAreaListener) {
            listeners += listener
        }

        override fun removeVisibleAreaListener(listener: VisibleAreaListener) {
            listeners.remove(listener)
        }

        internal fun viewportChanged() {
            val area = visibleArea
            if (area == lastArea) return
            val event = VisibleAreaEvent(this@EditorImpl, lastArea, area)
            lastArea = area
            for (listener in listeners) {
                try {
                    listener.visibleAreaChanged(event)
                } catch (t: Throwable) {
                    com.intellij.openapi.diagnostic.Logger.getInstance(EditorImpl::class.java)
                        .warn("Visible area listener $listener failed", t)
                }
            }
            inlayModel.layoutComponents()
            floatingToolbar?.reposition()
        }
    }

    inner class SoftWrapModelImpl : SoftWrapModel {
        override val registeredSoftWraps: List<SoftWrap>
            get() = if (settings.isUseSoftWraps) textPane.wrapOffsets().map { SoftWrapImpl(it) } else emptyList()

        override fun getSoftWrapsForRange(start: Int, end: Int): List<SoftWrap> =
            registeredSoftWraps.filter { it.start in start..end }
    }

    private class SoftWrapImpl(override val start: Int) : SoftWrap

    inner class EditorSettingsImpl : EditorSettings {
        override var isUseSoftWraps: Boolean = false
            set(value) { field = value; settingsChanged() }
        override var isLineNumbersShown: Boolean = false
            set(value) { field = value; settingsChanged() }
        override var isLineMarkerAreaShown: Boolean = false
        override var isFoldingOutlineShown: Boolean = false
        override var isRightMarginShown: Boolean = false
        override var additionalColumnsCount: Int = 0
        override var additionalLinesCount: Int = 0
            set(value) { field = value.coerceAtLeast(0); settingsChanged() }
    }
}
