/*
 * Manages the context attachments of a chat input field: chips shown in a side panel, and inline
 * mention tokens drawn as editor inlays. Typing '@' drives a template popup. The chosen item
 * becomes a panel chip when the popup was forced, or an inline token that replaces the typed
 * mention otherwise. Selections in any editor of the same project become a single selection chip,
 * and pasted or dropped files and clipboard images become file chips. attachments and
 * attachmentLabels share UUID keys for chips, while mentionTokens maps inlays to their
 * attachments. Each change ends in notifyAttachmentsChanged, which reports later, on the Swing
 * event thread, whether any chip exists.
 */
package com.github.sollerex.cod3.ui.components.popup

import com.github.sollerex.cod3.koog.tools.ImageSupport
import com.github.sollerex.cod3.toolWindow.chat.model.ChatAttachment
import com.github.sollerex.cod3.ui.components.tokens.RoundedTokenLabel
import com.github.sollerex.cod3.ui.components.tokens.RoundedTokenRenderer
import com.github.sollerex.cod3.util.ChatUiTextUtils
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.event.SelectionEvent
import com.intellij.openapi.editor.event.SelectionListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.EditorTextField
import com.intellij.ui.JBColor
import com.intellij.util.SystemProperties

import java.awt.Component
import java.awt.Image
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.image.BufferedImage
import java.io.File
import java.net.URI
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Locale
import java.util.UUID

import javax.imageio.ImageIO
import javax.swing.Icon
import javax.swing.ImageIcon
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.TransferHandler

/**
 * All listeners and handlers are wired in init, so building an instance is enough to activate
 * paste, drop, selection and '@' handling for the field.
 */
class ReferencePopupProvider(val editorTextField: EditorTextField, val contextReferencePanel: JPanel) {
    private var lookupPopup: JBPopup? = null
    /**
     * Chips keyed by attachment id in insertion order; attachmentLabels holds the label for the
     * same id so closing or clearing can drop both together.
     */
    private val attachments = LinkedHashMap<UUID, ChatAttachment>()
    private val attachmentLabels = LinkedHashMap<UUID, RoundedTokenLabel>()
    /**
     * Inline tokens; an entry goes stale once its inlay is no longer valid, and stale entries are
     * pruned lazily by activeMentionAttachments and removeTokenInlaysInRange.
     */
    private val mentionTokens = LinkedHashMap<Inlay<*>, ChatAttachment>()
    /**
     * Receives only whether chips exist; mention tokens never change the flag it gets.
     */
    private var attachmentsChangedListener: ((Boolean) -> Unit)? = null
    private val project = editorTextField.project
    /**
     * Created on the first popup show and then reused, so the same key handling is not attached
     * twice.
     */
    private var navigationListener: KeyAdapter? = null
    /**
     * Client-property markers that make each install run at most once per component, even when
     * install is attempted again after invokeLater.
     */
    private val pasteListenerKey = "cod3.attachments.clipboard.paste.listener"
    private val fileDropHandlerKey = "cod3.attachments.file.drop.handler"

    init {
        // Runs after every edit: removed text drops any token anchored inside the removed range,
        // then the popup state is re-evaluated from the new text and caret.
        editorTextField.document.addDocumentListener(object : DocumentListener {
            override fun documentChanged(event: DocumentEvent) {
                // A zero oldLength is a pure insertion, so no token's anchor can have been
                // overwritten.
                if (event.oldLength > 0) {
                    removeTokenInlaysIfOverlapping(editorTextField, event.offset, event.oldLength)
                }
                checkPopup()
            }
        })

        // Registered on the global multicaster, so it sees selections in every editor and filters
        // them to this field's project.
        val selectionListener = object : SelectionListener {
            override fun selectionChanged(e: SelectionEvent) {
                val editor = e.editor
                val eventProject = editor.project ?: return
                if (eventProject != project) return
                // Clearing a selection removes the selection chip, so the chip follows the live
                // selection.
                if (!editor.selectionModel.hasSelection()) {
                    clearSelectionAttachments()
                    return
                }
                captureSelectionAttachment(editor)
            }
        }
        // The listener lives as long as this disposable; when the field is not Disposable it falls
        // back to the project, then to the application, keeping the listener for their whole
        // lifetime.
        val eventDisposable = editorTextField as? Disposable ?: project ?: ApplicationManager.getApplication()
        EditorFactory.getInstance().eventMulticaster.addSelectionListener(selectionListener, eventDisposable)
        installClipboardPasteHandling()
        installFileDropHandling()
    }

    fun checkPopup(force: Boolean = false) {
        val text = editorTextField.text
        val caret = editorTextField.caretModel.currentCaret.offset
        // The search start is clamped, so a caret at 0 still searches from index 0 instead of
        // passing -1.
        val atPos = if (text.isEmpty()) -1 else text.lastIndexOf('@', (caret - 1).coerceAtLeast(0))
        val hasActiveToken = atPos >= 0 && caret > atPos && !text.substring(atPos + 1, caret).any { it.isWhitespace() }
        // A forced popup opens with an empty query regardless of what was typed.
        val prefix = if (force || atPos == -1) "" else text.substring(atPos, caret)

        if (force) {
            showOrUpdatePopup(editorTextField, contextReferencePanel, prefix, atPos, true)
            return
        }

        // Checked against the whole text rather than the caret, so a trailing '@' opens the popup
        // even with the caret elsewhere; with the caret at the end the prefix is just "@".
        if (text.endsWith("@")) {
            showOrUpdatePopup(editorTextField, contextReferencePanel, prefix, atPos)
            return
        }

        // While the component reports an external filter, only the query without '@' is forwarded,
        // and no new popup is built.
        if (hasActiveToken && TemplatePopupComponent.isExternalFilterActive()) {
            val query = prefix.removePrefix("@")
            TemplatePopupComponent.updateActiveList(query)
            return
        }

        if (hasActiveToken) {
            showOrUpdatePopup(editorTextField, contextReferencePanel, prefix, atPos)
        } else {
            // No active mention, so both this popup and the component's active popup are closed.
            lookupPopup?.cancel()
            TemplatePopupComponent.cancelActivePopup()
        }
    }

    /**
     * Always closes the previous lookupPopup, lazily installs key handling, then hands display to
     * TemplatePopupComponent with a callback for the chosen item.
     */
    private fun showOrUpdatePopup(
        editorTextField: EditorTextField,
        contextReferencePanel: JPanel,
        query: String,
        atPos: Int,
        isClip: Boolean = false
    ) {
        lookupPopup?.cancel()
        lookupPopup = null
        // With traversal keys disabled, Tab and Shift+Tab reach the key listeners instead of
        // moving focus out of the field.
        editorTextField.focusTraversalKeysEnabled = false
        editorTextField.editor?.contentComponent?.focusTraversalKeysEnabled = false

        if (navigationListener == null) {
            val listener = object : KeyAdapter() {
                override fun keyPressed(e: KeyEvent) {
                    // Keys the popup handles are consumed so the editor does not also act on them.
                    val popupProcessed = TemplatePopupComponent.navigateFromEditor(e.keyCode)
                    if (popupProcessed) {
                        e.consume()
                        return
                    }

                    val editor = editorTextField.editor ?: return
                    val caret = editor.caretModel.currentCaret
                    when (e.keyCode) {
                        // Runs on keyPressed, before the document change, and removes a token
                        // anchored one offset before the caret. Example: caret 5 drops a token at
                        // 4, which sits on the space inserted for it.
                        KeyEvent.VK_BACK_SPACE -> {
                            val pos = caret.offset
                            if (pos > 0) {
                                removeTokenInlaysAtOffset(editor, pos - 1)
                            }
                        }

                        // Delete targets a token anchored exactly at the caret.
                        KeyEvent.VK_DELETE -> {
                            val pos = caret.offset
                            removeTokenInlaysAtOffset(editor, pos)
                        }
                    }
                }
            }
            navigationListener = listener
            // Added to both the field and its content component, since focus may sit on either.
            editorTextField.addKeyListener(listener)
            editorTextField.editor?.contentComponent?.addKeyListener(listener)
        }

        TemplatePopupComponent.showGroupPopup(
            editorTextField.project, editorTextField, contextReferencePanel, query, atPos, isClip, null
        ) { selected ->
            // Forced popups add a context chip; otherwise the typed mention becomes an inline token
            if (isClip) {
                // The chip is stored before its label is built so the close handler can remove it
                // by id.
                val attachment = createAttachmentFromTemplate(selected)
                attachments[attachment.id] = attachment
                // Items without a navigationPath give a chip that has no navigation action.
                val navigationAction = selected.navigationPath?.let { path ->
                    { openFile(editorTextField.project, path) }
                }

                // onClose starts empty and is set below, because the handler needs the label
                // instance to remove it from the panel.
                val label = RoundedTokenLabel(
                    text = selected.text,
                    icon = selected.icon,
                    selected = true,
                    backgroundColor = JBColor.lightGray,
                    onNavigate = navigationAction,
                    onClose = {}
                ).apply {
                    alignmentY = Component.CENTER_ALIGNMENT
                }
                contextReferencePanel.add(label)
                attachmentLabels[attachment.id] = label
                refresh(contextReferencePanel)

                // Closing removes the chip from both maps and the panel, then reports the change.
                label.setOnClose {
                    attachments.remove(attachment.id)
                    attachmentLabels.remove(attachment.id)
                    contextReferencePanel.remove(label)
                    refresh(contextReferencePanel)
                    notifyAttachmentsChanged()
                }

                notifyAttachmentsChanged()
            } else {
                insertMentionToken(atPos, selected)
            }
        }
    }

    /**
     * resolveContent is called at selection time, so the attachment keeps the content as it was at
     * that moment.
     */
    private fun createAttachmentFromTemplate(selected: TemplatePopupComponent.TemplateItem): ChatAttachment {
        return ChatAttachment(
            title = selected.text, content = selected.resolveContent(), icon = selected.icon,
            navigationPath = selected.navigationPath
        )
    }

    private fun insertMentionToken(atPos: Int, selected: TemplatePopupComponent.TemplateItem) {
        val editor = editorTextField.editor ?: return
        val document = editor.document
        val caretModel = editor.caretModel.currentCaret
        // Clamps guard against the document having shrunk since the popup opened; the caret is
        // never placed below safeAt, so the replaced range cannot be reversed.
        val safeAt = atPos.coerceIn(0, document.textLength.coerceAtLeast(0))
        val caretOffset = caretModel.offset.coerceIn(safeAt, document.textLength)
        val attachment = createAttachmentFromTemplate(selected)

        // The edit fires the document listener with a non-zero oldLength, but the new inlay is
        // only registered after it, so the range check cannot remove it.
        WriteCommandAction.runWriteCommandAction(project) {
            val replaceEnd = caretOffset.coerceAtMost(document.textLength)
            document.replaceString(safeAt, replaceEnd, " ")
            // Passing true to addInlineElement binds the inlay to the text before its offset.
            val inlay = addRoundedToken(editor, safeAt, selected.text, selected.icon)
            val newCaretOffset = (safeAt + 1).coerceAtMost(document.textLength)
            caretModel.moveToOffset(newCaretOffset)
            // addInlineElement may return null; then no token is recorded, but the space is still
            // inserted.
            if (inlay != null) {
                mentionTokens[inlay] = attachment
            }
        }

        // Tokens do not change the chip flag, yet the listener is still called with the current
        // value.
        notifyAttachmentsChanged()
    }

    private fun refresh(contentPanel: JPanel) {
        contentPanel.revalidate()
        contentPanel.repaint()
    }

    /**
     * Mutates mentionTokens while reading: entries whose inlay is invalid are removed, so even
     * hasAttachments and peekAttachments prune state.
     */
    private fun activeMentionAttachments(): List<ChatAttachment> {
        val iterator = mentionTokens.entries.iterator()
        val result = mutableListOf<ChatAttachment>()
        while (iterator.hasNext()) {
            val (inlay, attachment) = iterator.next()
            if (!inlay.isValid) {
                iterator.remove()
                continue
            }
            result.add(attachment)
        }
        return result
    }

    /**
     * Counts chips and live tokens, unlike hasContextAttachments, which counts chips only.
     */
    fun hasAttachments(): Boolean = attachments.isNotEmpty() || activeMentionAttachments().isNotEmpty()

    fun hasContextAttachments(): Boolean = attachments.isNotEmpty()

    fun peekAttachments(): List<ChatAttachment> = currentAttachments()

    /**
     * Returns chips followed by live tokens and resets all state. The snapshot must be taken first
     * because the inlays are disposed right after.
     */
    fun detachAttachments(): List<ChatAttachment> {
        val mentionAttachments = activeMentionAttachments()
        val snapshot = attachments.values.toList() + mentionAttachments
        mentionTokens.keys.forEach { it.dispose() }
        mentionTokens.clear()
        attachments.clear()
        attachmentLabels.clear()
        contextReferencePanel.removeAll()
        refresh(contextReferencePanel)
        notifyAttachmentsChanged()
        return snapshot
    }

    /**
     * Builds a plain chip; attachFile routes pasted and dropped files through here, and a missing
     * icon becomes the generic file-type icon.
     */
    fun addAttachment(title: String, content: String, navigationPath: String? = null, icon: Icon? = null) {
        val effectiveIcon = icon ?: AllIcons.FileTypes.Any_type
        val attachment = ChatAttachment(title = title, content = content, icon = effectiveIcon, navigationPath = navigationPath)
        attachments[attachment.id] = attachment

        val navigationAction = navigationPath?.let { path ->
            { openFile(project, path) }
        }

        val label = RoundedTokenLabel(
            text = title,
            icon = effectiveIcon,
            onNavigate = navigationAction
        )
        // This close handler finds the label through the map, so a label already removed by
        // clearing is not removed twice.
        label.setOnClose {
            attachments.remove(attachment.id)
            attachmentLabels.remove(attachment.id)?.let { contextReferencePanel.remove(it) }
            refresh(contextReferencePanel)
            notifyAttachmentsChanged()
        }

        attachmentLabels[attachment.id] = label
        contextReferencePanel.add(label)
        refresh(contextReferencePanel)
        notifyAttachmentsChanged()
    }

    /**
     * Same reset as detachAttachments, without returning the attachments.
     */
    fun clearAttachments() {
        mentionTokens.keys.forEach { it.dispose() }
        mentionTokens.clear()
        attachments.clear()
        attachmentLabels.clear()
        contextReferencePanel.removeAll()
        refresh(contextReferencePanel)
        notifyAttachmentsChanged()
    }

    /**
     * Calls the listener at once with the current chip state so the caller starts in sync; a later
     * call replaces the single stored listener.
     */
    fun setOnAttachmentsChanged(listener: (Boolean) -> Unit) {
        attachmentsChangedListener = listener
        listener(hasContextAttachments())
    }

    /**
     * Lets extra components accept file drops; components that already have the handler are
     * skipped.
     */
    fun installFileDropTargets(vararg targets: JComponent) {
        targets.forEach { installFileDropHandling(it) }
    }

    /**
     * The flag is computed now and delivered later, so each queued call carries the state at the
     * moment of its change, in order.
     */
    private fun notifyAttachmentsChanged() {
        val listener = attachmentsChangedListener ?: return
        val hasActive = hasContextAttachments()
        SwingUtilities.invokeLater {
            listener(hasActive)
        }
    }

    private fun addRoundedToken(editor: Editor, offset: Int, text: String, icon: Icon?): Inlay<*>? {
        return editor.inlayModel.addInlineElement(offset, true, RoundedTokenRenderer(text, icon))
    }

    /**
     * Deleted range [offset, offset+length), with negatives clamped. Example: removing 3
     * characters at 4 checks 4 until 7, dropping a token at 4, 5 or 6.
     */
    private fun removeTokenInlaysIfOverlapping(editorTextField: EditorTextField, offset: Int, length: Int) {
        val editor = editorTextField.editor ?: return
        val start = offset.coerceAtLeast(0)
        val endExclusive = (offset + length).coerceAtLeast(start)
        removeTokenInlaysInRange(editor, start, endExclusive)
    }

    /**
     * One-character range [offset, offset+1), matching the single space under each token.
     */
    private fun removeTokenInlaysAtOffset(editor: Editor, offset: Int) {
        removeTokenInlaysInRange(editor, offset, offset + 1)
    }

    /**
     * The end is exclusive, so a token anchored exactly at endExclusive survives; the listener is
     * called only if at least one token was removed.
     */
    private fun removeTokenInlaysInRange(editor: Editor, start: Int, endExclusive: Int) {
        var removed = false
        val iterator = mentionTokens.entries.iterator()
        while (iterator.hasNext()) {
            val (inlay, _) = iterator.next()
            if (!inlay.isValid) {
                iterator.remove()
                continue
            }
            val inlayOffset = inlay.offset
            val overlapsRemoval = inlayOffset in start until endExclusive
            if (overlapsRemoval) {
                if (inlay.isValid) {
                    inlay.dispose()
                }
                iterator.remove()
                removed = true
            }
        }

        if (removed) {
            notifyAttachmentsChanged()
        }
    }

    /**
     * Chips in insertion order, then live tokens, which are pruned as a side effect.
     */
    fun currentAttachments(): List<ChatAttachment> = attachments.values.toList() + activeMentionAttachments()

    /**
     * The file is looked up synchronously and nothing happens if the path is not found. Opening is
     * deferred to the event thread and skipped if the project was disposed in between. With both
     * offsets, the range is selected and the caret placed at its end.
     */
    private fun openFile(project: Project?, path: String, startOffset: Int? = null, endOffset: Int? = null) {
        if (project == null) return
        val virtualFile = LocalFileSystem.getInstance().findFileByPath(path) ?: return
        ApplicationManager.getApplication().invokeLater {
            if (project.isDisposed) return@invokeLater
            val fileEditor = FileEditorManager.getInstance(project)
            val openedEditor =
                fileEditor.openTextEditor(OpenFileDescriptor(project, virtualFile, startOffset ?: 0), true)
            if (openedEditor != null && startOffset != null && endOffset != null) {
                openedEditor.selectionModel.setSelection(startOffset, endOffset)
                openedEditor.caretModel.moveToOffset(endOffset)
            }
        }
    }

    /**
     * Turns the current selection into the single selection chip: earlier selection chips are
     * dropped, and the new one is inserted at index 0 so it shows first. It keeps the selected
     * text and its offsets for navigation.
     */
    private fun captureSelectionAttachment(editor: Editor) {
        val selectionModel = editor.selectionModel
        val text = selectionModel.selectedText

        // Blank selections count as none, so whitespace-only selections clear the chip.
        if (text.isNullOrBlank()) {
            clearSelectionAttachments()
            return
        }

        val start = selectionModel.selectionStart
        val end = selectionModel.selectionEnd
        val document = editor.document
        // Selections in documents with no backing file are ignored, leaving any existing selection
        // chip in place.
        val virtualFile = FileDocumentManager.getInstance().getFile(document) ?: return
        val eventProject = editor.project ?: return

        val title = ChatUiTextUtils.formatSelectionTitle(virtualFile.name, document, start, end)
        val attachmentContent = text

        val navigationPath = virtualFile.path
        val icon = FileTypeManager.getInstance().getFileTypeByFile(virtualFile).icon

        // Only one selection attachment is kept at a time
        attachments.filterValues { it.fromSelection }.keys.toList().forEach { id ->
            attachments.remove(id)
            // Old labels leave the panel here, but the panel is refreshed only after the new label
            // is added.
            attachmentLabels.remove(id)?.let { contextReferencePanel.remove(it) }
        }

        val attachment = ChatAttachment(
            title = title,
            content = attachmentContent,
            icon = icon,
            navigationPath = navigationPath,
            startOffset = start,
            endOffset = end,
            fromSelection = true
        )

        attachments[attachment.id] = attachment

        val navigationAction = attachment.navigationPath?.let { path ->
            { openFile(eventProject, path, attachment.startOffset, attachment.endOffset) }
        }

        val label = RoundedTokenLabel(
            text = attachment.title,
            icon = attachment.icon,
            selected = true,
            backgroundColor = JBColor.lightGray,
            onNavigate = navigationAction,
            onClose = {}
        ).apply {
            alignmentY = Component.CENTER_ALIGNMENT
        }

        contextReferencePanel.add(label, 0)
        attachmentLabels[attachment.id] = label
        refresh(contextReferencePanel)

        label.setOnClose {
            attachments.remove(attachment.id)
            attachmentLabels.remove(attachment.id)
            contextReferencePanel.remove(label)
            refresh(contextReferencePanel)
            notifyAttachmentsChanged()
        }

        notifyAttachmentsChanged()
    }

    /**
     * Does nothing, including not notifying, when no selection chip exists, so routine
     * deselections cost nothing.
     */
    private fun clearSelectionAttachments() {
        val removals = attachments.filterValues { it.fromSelection }.keys.toList()
        if (removals.isEmpty()) return

        removals.forEach { id ->
            attachments.remove(id)
            attachmentLabels.remove(id)?.let { contextReferencePanel.remove(it) }
        }
        refresh(contextReferencePanel)
        notifyAttachmentsChanged()
    }

    /**
     * Installs on the field and its editor components now, then again on the event thread, since
     * the editor may not exist yet during construction; the client property stops the second pass
     * from adding duplicates.
     */
    private fun installClipboardPasteHandling() {
        installClipboardPasteHandling(editorTextField)
        editorTextField.editor?.let { editor ->
            installClipboardPasteHandling(editor.contentComponent)
            installClipboardPasteHandling(editor.component)
        }
        SwingUtilities.invokeLater {
            editorTextField.editor?.let { editor ->
                installClipboardPasteHandling(editor.contentComponent)
                installClipboardPasteHandling(editor.component)
            }
        }
    }

    /**
     * Same two-pass install as paste handling, for drag-and-drop.
     */
    private fun installFileDropHandling() {
        installFileDropHandling(editorTextField)
        editorTextField.editor?.let { editor ->
            installFileDropHandling(editor.contentComponent)
            installFileDropHandling(editor.component)
        }
        SwingUtilities.invokeLater {
            editorTextField.editor?.let { editor ->
                installFileDropHandling(editor.contentComponent)
                installFileDropHandling(editor.component)
            }
        }
    }

    /**
     * Wraps the component's existing handler: file-like drops are attached here, and everything
     * else goes to the previous handler. The client property keeps handlers from stacking.
     */
    private fun installFileDropHandling(component: JComponent?) {
        if (component == null) return
        if (component.getClientProperty(fileDropHandlerKey) == true) return
        component.putClientProperty(fileDropHandlerKey, true)

        val previousHandler = component.transferHandler
        component.transferHandler = object : TransferHandler() {
            override fun canImport(support: TransferSupport): Boolean {
                // Any file-like flavor is accepted up front; if the drop then yields no existing
                // path, importData falls back to the previous handler.
                if (supportsFileLikeFlavor(support)) return true
                return previousHandler?.canImport(support) ?: false
            }

            override fun importData(support: TransferSupport): Boolean {
                val droppedPaths = extractDroppedPaths(support.transferable)
                if (droppedPaths.isNotEmpty()) {
                    droppedPaths.forEach { attachFile(it) }
                    return true
                }
                return previousHandler?.importData(support) ?: false
            }
        }
    }

    private fun supportsFileLikeFlavor(support: TransferHandler.TransferSupport): Boolean {
        if (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) return true
        // Matches loosely on substrings of the MIME type, representation class or display name.
        // For example, a flavor whose name contains "uri" or "file" passes.
        return support.dataFlavors.any { flavor ->
            val mime = flavor.mimeType.lowercase(Locale.ROOT)
            val repr = flavor.representationClass?.name?.lowercase(Locale.ROOT).orEmpty()
            val human = flavor.humanPresentableName.lowercase(Locale.ROOT)
            mime.startsWith("text/uri-list") ||
                mime.contains("x-java-jvm-local-objectref") ||
                repr.contains("virtualfile") ||
                human.contains("file") ||
                human.contains("uri")
        }
    }

    /**
     * Consumes the key event only when something was attached; otherwise the normal paste still
     * runs.
     */
    private fun installClipboardPasteHandling(component: JComponent?) {
        if (component == null) return
        if (component.getClientProperty(pasteListenerKey) == true) return
        component.putClientProperty(pasteListenerKey, true)
        component.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                if (!isPasteShortcut(e)) return
                if (attachFromClipboard()) {
                    e.consume()
                }
            }
        })
    }

    /**
     * Mac needs Cmd without Ctrl or Alt; other systems need Ctrl without Alt; Shift is allowed on
     * both.
     */
    private fun isPasteShortcut(e: KeyEvent): Boolean {
        if (e.keyCode != KeyEvent.VK_V) return false
        val isMac = SystemInfo.isMac
        return if (isMac) {
            e.isMetaDown && !e.isControlDown && !e.isAltDown
        } else {
            e.isControlDown && !e.isAltDown
        }
    }

    /**
     * Tries file paths first, then an image, and returns false on any failure so the key event
     * proceeds as an ordinary paste.
     */
    private fun attachFromClipboard(): Boolean {
        // Clipboard access can throw, for example when it is unavailable; that is treated as
        // nothing to attach.
        val clipboard = runCatching { Toolkit.getDefaultToolkit().systemClipboard }.getOrNull() ?: return false
        val transferable = runCatching { clipboard.getContents(null) }.getOrNull() ?: return false

        // Text that does not consist of existing paths skips path extraction, so typed-like text
        // pastes normally.
        val droppedPaths = if (isPlainTextPaste(transferable)) emptyList() else extractDroppedPaths(transferable)
        if (droppedPaths.isNotEmpty()) {
            droppedPaths.forEach { attachFile(it) }
            return true
        }

        // The image is written to disk and attached as a file, so it goes through the same
        // attachFile path as dropped files.
        if (transferable.isDataFlavorSupported(DataFlavor.imageFlavor)) {
            val image = runCatching {
                transferable.getTransferData(DataFlavor.imageFlavor) as? Image
            }.getOrNull() ?: return false
            val savedImagePath = persistClipboardImage(image) ?: return false
            attachFile(savedImagePath)
            return true
        }

        return false
    }

    // Text whose lines are not all existing paths is pasted as ordinary text
    private fun isPlainTextPaste(transferable: Transferable): Boolean {
        // A file list is never plain text, and text without a string flavor is not treated as
        // plain either, leaving other flavors to path extraction.
        if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) return false
        if (!transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) return false
        val raw = runCatching {
            transferable.getTransferData(DataFlavor.stringFlavor) as? String
        }.getOrNull()
        if (raw.isNullOrBlank()) return false
        // Example: "/a\n/b" where only /a exists gives 1 < 2, so it is pasted as text; if both
        // exist, 2 < 2 is false and the paths are attached. Lines that fail to parse still count
        // toward lineCount.
        val lineCount = raw.lineSequence().map { it.trim() }.count { it.isNotEmpty() && !it.startsWith("#") }
        return parseStringDropPaths(raw).count { Files.exists(it) } < lineCount
    }

    /**
     * Collects paths from the file list, the string flavor, and every flavor's payload. A map
     * keyed by the normalized absolute path removes duplicates in first-seen order, and only
     * existing paths are returned.
     */
    private fun extractDroppedPaths(transferable: Transferable?): List<Path> {
        if (transferable == null) return emptyList()
        val resolved = LinkedHashMap<String, Path>()

        if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            val files = runCatching {
                @Suppress("UNCHECKED_CAST")
                (transferable.getTransferData(DataFlavor.javaFileListFlavor) as? List<Any?>).orEmpty()
            }.getOrDefault(emptyList())
            files.forEach { item ->
                when (item) {
                    is File -> addPath(resolved, item.toPath())
                    is Path -> addPath(resolved, item)
                    is VirtualFile -> addPath(resolved, Paths.get(item.path))
                }
            }
        }

        if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            val raw = runCatching {
                transferable.getTransferData(DataFlavor.stringFlavor) as? String
            }.getOrNull()
            parseStringDropPaths(raw).forEach { addPath(resolved, it) }
        }

        // Every flavor is read again, including the two above, so the same path often arrives
        // several times and the map collapses it; a failing flavor is skipped.
        transferable.transferDataFlavors.forEach { flavor ->
            val payload = runCatching { transferable.getTransferData(flavor) }.getOrNull() ?: return@forEach
            when (payload) {
                is VirtualFile -> addPath(resolved, Paths.get(payload.path))
                is File -> addPath(resolved, payload.toPath())
                is Path -> addPath(resolved, payload)
                is String -> parseStringDropPaths(payload).forEach { addPath(resolved, it) }
                is Array<*> -> payload.forEach { item ->
                    when (item) {
                        is VirtualFile -> addPath(resolved, Paths.get(item.path))
                        is File -> addPath(resolved, item.toPath())
                        is Path -> addPath(resolved, item)
                        is String -> parseStringDropPaths(item).forEach { path -> addPath(resolved, path) }
                    }
                }
                is List<*> -> payload.forEach { item ->
                    when (item) {
                        is VirtualFile -> addPath(resolved, Paths.get(item.path))
                        is File -> addPath(resolved, item.toPath())
                        is Path -> addPath(resolved, item)
                        is String -> parseStringDropPaths(item).forEach { path -> addPath(resolved, path) }
                    }
                }
            }
        }

        return resolved.values.filter { Files.exists(it) }
    }

    // Accepts one path or file URI per line; blank lines and '#' comments are skipped
    private fun parseStringDropPaths(raw: String?): List<Path> {
        if (raw.isNullOrBlank()) return emptyList()
        return raw.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .mapNotNull { line ->
                if (line.startsWith("file:/", ignoreCase = true)) {
                    runCatching { Paths.get(URI(line)) }.getOrNull()
                } else {
                    runCatching { Paths.get(line) }.getOrNull()
                }
            }
            .toList()
    }

    /**
     * Relative paths resolve against the process working directory; the string form of the
     * normalized path is the deduplication key.
     */
    private fun addPath(resolved: LinkedHashMap<String, Path>, path: Path?) {
        if (path == null) return
        val normalized = runCatching { path.toAbsolutePath().normalize() }.getOrNull() ?: return
        resolved[normalized.toString()] = normalized
    }

    /**
     * Existence is checked again, since the file may vanish after extraction. A path without a
     * file name, such as a root, uses the full path as its title, and the file type is chosen from
     * the name alone.
     */
    private fun attachFile(path: Path) {
        if (!Files.exists(path)) return
        val fileName = path.fileName?.toString().orEmpty().ifBlank { path.toString() }
        val fileType = FileTypeManager.getInstance().getFileTypeByFileName(fileName)
        val icon = when {
            Files.isDirectory(path) -> AllIcons.Nodes.Folder
            else -> fileType.icon ?: AllIcons.FileTypes.Any_type
        }
        val content = buildAttachmentContent(path, fileType.isBinary)
        addAttachment(
            title = fileName,
            content = content,
            navigationPath = path.toString(),
            icon = icon
        )
    }

    /**
     * Directories, images and binary-typed files get a one-line description instead of content.
     * Text is read up to 8000 bytes. Example: a 10000-byte file reads 8001 bytes, is marked
     * truncated, and keeps 8000 bytes plus a trailing "…" line; a file of exactly 8000 bytes is
     * not truncated.
     */
    private fun buildAttachmentContent(path: Path, isBinaryFileType: Boolean): String {
        if (Files.isDirectory(path)) {
            return "Directory: ${path.normalize()}"
        }
        if (ImageSupport.isImage(path)) {
            return "Image attachment: ${path.normalize()}"
        }
        if (isBinaryFileType) {
            return "Binary file attachment: ${path.normalize()}"
        }

        val maxBytes = 8_000
        // Read one extra byte to detect truncation
        val bytes = runCatching {
            Files.newInputStream(path).use { it.readNBytes(maxBytes + 1) }
        }.getOrNull() ?: return "Unable to read file: ${path.normalize()}"

        // An empty file yields empty content rather than a description.
        if (bytes.isEmpty()) return ""
        // A zero byte anywhere in the read prefix marks the file as binary-like.
        if (bytes.any { it == 0.toByte() }) {
            return "Binary-like file attachment: ${path.normalize()}"
        }

        val truncated = bytes.size > maxBytes
        val visibleBytes = if (truncated) bytes.copyOf(maxBytes) else bytes
        // Decoding replaces malformed sequences rather than throwing, so a multi-byte character
        // cut at the 8000-byte boundary becomes a replacement character.
        val text = runCatching { visibleBytes.toString(StandardCharsets.UTF_8) }
            .getOrNull()
            ?: return "Unable to decode file as UTF-8: ${path.normalize()}"
        return if (truncated) "$text\n…" else text
    }

    /**
     * Saves under the project base, or the user home when there is none, in
     * .cod3/clipboard-images. If that directory cannot be created, a temp directory is used. The
     * time and a random UUID keep names distinct, and null is returned if the PNG cannot be
     * written.
     */
    private fun persistClipboardImage(image: Image): Path? {
        val bufferedImage = toBufferedImage(image) ?: return null
        val targetDir = runCatching {
            val base = project?.basePath?.let { Paths.get(it) } ?: Paths.get(SystemProperties.getUserHome())
            base.resolve(".cod3").resolve("clipboard-images").also { Files.createDirectories(it) }
        }.getOrNull() ?: runCatching {
            val tmp = Paths.get(System.getProperty("java.io.tmpdir"), "cod3-clipboard-images")
            tmp.also { Files.createDirectories(it) }
        }.getOrNull() ?: return null
        val fileName = "clipboard-${System.currentTimeMillis()}-${UUID.randomUUID()}.png"
        val target = targetDir.resolve(fileName)
        val saved = runCatching {
            ImageIO.write(bufferedImage, "png", target.toFile())
        }.getOrDefault(false)
        return if (saved) target else null
    }

    /**
     * ImageIcon loads the image so its size is known; non-positive sizes mean no usable image.
     * Drawing onto an ARGB buffer keeps transparency.
     */
    private fun toBufferedImage(image: Image): BufferedImage? {
        if (image is BufferedImage) return image
        val icon = ImageIcon(image)
        val width = icon.iconWidth
        val height = icon.iconHeight
        if (width <= 0 || height <= 0) return null
        return BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB).also { buffered ->
            val g = buffered.createGraphics()
            try {
                g.drawImage(icon.image, 0, 0, null)
            } finally {
                g.dispose()
            }
        }
    }
}
