/*
 * Builds the chat input bar as one panel stacked top to bottom: a header that scrolls the
 * context-reference panel sideways, the editor text field in the middle, and a footer. The footer
 * holds the add-context and route controls on the left and the auto-context toggle and action
 * button on the right. The constructor callbacks connect the bar to its owner: auto-context state
 * is read once when the bar is built, each toggle is reported back, and every attachment change
 * passes on the editor text. File drop targets go on the panels at once and on the editor's inner
 * parts one event-queue turn later.
 */
package com.github.sollerex.cod3.toolWindow.chat.ui

import com.github.sollerex.cod3.ui.components.buttons.AutoContextButton
import com.github.sollerex.cod3.ui.components.popup.ReferencePopupProvider
import com.intellij.icons.AllIcons
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.ui.components.IconLabelButton
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Graphics
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.ScrollPaneConstants
import javax.swing.SwingConstants
import javax.swing.SwingUtilities

/**
 * isAutoContextEnabled is read once per createInputBar call, onAutoContextToggled gets the
 * toggle's new selection, and onBudgetTextChanged gets the editor text after each attachment
 * change.
 */
internal class ChatInputBarBuilder(
    private val isAutoContextEnabled: () -> Boolean,
    private val onAutoContextToggled: (Boolean) -> Unit,
    private val onBudgetTextChanged: (String) -> Unit,
) {
    /**
     * Each call builds a new component tree and registers a new attachments-changed callback on
     * the given provider.
     */
    fun createInputBar(
        referencePopupProvider: ReferencePopupProvider,
        actionButton: JComponent,
        routeControls: JComponent,
    ): JPanel {
        val root = object : JPanel(BorderLayout()) {
            init {
                isOpaque = false
            }

            // Painting of any border on the root is suppressed, so it only contributes its 2-pixel
            // empty inset.
            override fun paintBorder(g: Graphics) = Unit

            override fun paintComponent(g: Graphics) {
                super.paintComponent(g)
            }
        }.apply {
            border = JBUI.Borders.empty(2)
        }

        // A click calls checkPopup(true) on the provider; the size is a fixed 24 by 24 pixels.
        val addContextButton = IconLabelButton(AllIcons.General.Add) {
            referencePopupProvider.checkPopup(true)
        }.apply {
            minimumSize = Dimension(24, 24)
            preferredSize = Dimension(24, 24)
            cursor = Cursor(Cursor.HAND_CURSOR)
        }

        // Vertical scrolling is turned off, so a reference panel wider than the bar can only be
        // scrolled horizontally.
        val scrollPane = JBScrollPane(referencePopupProvider.contextReferencePanel).apply {
            isOpaque = false
            viewport.isOpaque = false
            viewport.background = UIUtil.TRANSPARENT_COLOR
            border = JBUI.Borders.empty()
            horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
            verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER
        }
        // With empty centred text and no icon gap, the button shows only its icon, sized 28 scaled
        // pixels square (56 at a scale of 2).
        val autoContextButton = AutoContextButton().apply {
            text = ""
            horizontalTextPosition = SwingConstants.CENTER
            iconTextGap = 0
            toolTipText = "Auto context"
            minimumSize = Dimension(JBUI.scale(28), JBUI.scale(28))
            preferredSize = minimumSize
            // Selection comes from the callback only here; after that, each action reports the
            // button's own isSelected.
            isSelected = isAutoContextEnabled()
            addActionListener { onAutoContextToggled(isSelected) }
        }

        // The header is hidden until attachments exist; its padding is 6 on top and sides and 0
        // below.
        val header = JPanel(BorderLayout()).apply {
            isOpaque = false
            border = JBUI.Borders.empty(6, 6, 0, 6)
            add(scrollPane, BorderLayout.CENTER)
            isVisible = referencePopupProvider.hasContextAttachments()
        }
        // Visibility toggles and revalidation of the header and its parent let the root give space
        // to the header or take it back. The budget callback then gets the current editor text.
        referencePopupProvider.setOnAttachmentsChanged { hasAttachments ->
            header.isVisible = hasAttachments
            header.revalidate()
            header.parent?.revalidate()
            onBudgetTextChanged(referencePopupProvider.editorTextField.text)
        }

        root.add(header, BorderLayout.NORTH)
        // CENTER gives the editor all the height not used by the header and footer.
        root.add(referencePopupProvider.editorTextField, BorderLayout.CENTER)

        val footerLeft = JPanel(FlowLayout(FlowLayout.LEFT, JBUI.scale(6), 0)).apply {
            isOpaque = false
            add(addContextButton)
            add(routeControls)
        }
        val footerRight = JPanel(FlowLayout(FlowLayout.RIGHT, JBUI.scale(8), 0)).apply {
            isOpaque = false
            add(autoContextButton)
            add(actionButton)
        }
        // The footer is padded 8 on top, 4 below and 2 at the sides.
        val footer = JPanel(BorderLayout()).apply {
            isOpaque = false
            border = JBUI.Borders.empty(8, 2, 4, 2)
            add(footerLeft, BorderLayout.WEST)
            add(footerRight, BorderLayout.EAST)
        }
        root.add(footer, BorderLayout.SOUTH)

        referencePopupProvider.installFileDropTargets(
            *arrayOf(root, header, referencePopupProvider.editorTextField, referencePopupProvider.contextReferencePanel, footer)
        )
        // Also accept drops on the editor's inner components once the editor is available.
        SwingUtilities.invokeLater {
            // If the editor is still absent or is not an EditorEx, this deferred step installs
            // nothing, and it is not retried.
            val editor = referencePopupProvider.editorTextField.editor as? EditorEx ?: return@invokeLater
            referencePopupProvider.installFileDropTargets(
                *arrayOf(editor.component, editor.contentComponent, editor.scrollPane, editor.scrollPane.viewport)
            )
        }
        return root
    }
}
