// Stand-in for the IntelliJ Platform (the host, which can't be had here): DialogWrapper with the members Cod3 calls.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dialog
import java.awt.FlowLayout
import java.awt.KeyboardFocusManager
import java.awt.event.KeyEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.AbstractAction
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.WindowConstants
import javax.swing.border.EmptyBorder

/**
 * A modal dialog around [createCenterPanel] with OK and Cancel buttons. OK first runs
 * [doValidate]: a returned [ValidationInfo] is shown in red above the buttons, its component gets
 * focus and the dialog stays open; otherwise [doOKAction] closes it with [OK_EXIT_CODE].
 * Subclasses call [init] once their fields exist.
 */
abstract class DialogWrapper protected constructor(
    @Suppress("unused") private val project: Project?,
    @Suppress("unused") private val canBeParent: Boolean,
) {
    protected constructor(canBeParent: Boolean) : this(null, canBeParent)

    private var dialog: JDialog? = null
    private var okButton: JButton? = null
    private val errorLabel = JLabel().apply {
        foreground = Color(0xC7, 0x22, 0x2D)
        border = EmptyBorder(0, 0, 6, 0)
        isVisible = false
    }

    var title: String? = null
        set(value) {
            field = value
            dialog?.title = value
        }

    var isOKActionEnabled: Boolean = true
        set(value) {
            field = value
            okButton?.isEnabled = value
        }

    var exitCode: Int = CANCEL_EXIT_CODE
        private set

    val isOK: Boolean
        get() = exitCode == OK_EXIT_CODE

    protected abstract fun createCenterPanel(): JComponent?

    /** Checks the input when OK is pressed; null means valid. */
    protected open fun doValidate(): ValidationInfo? = null

    open fun getPreferredFocusedComponent(): JComponent? = null

    /** Builds the dialog window; called by subclasses at the end of their constructor. */
    protected fun init() {
        if (dialog != null) return
        val owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
        val d = JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL)
        d.defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
        d.addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent) = doCancelAction()

            override fun windowOpened(e: WindowEvent) {
                getPreferredFocusedComponent()?.requestFocusInWindow()
            }
        })

        val root = JPanel(BorderLayout())
        root.border = EmptyBorder(12, 12, 10, 12)
        createCenterPanel()?.let { root.add(it, BorderLayout.CENTER) }

        val ok = JButton("OK")
        ok.isEnabled = isOKActionEnabled
        ok.addActionListener { pressOk() }
        val cancel = JButton("Cancel")
        cancel.addActionListener { doCancelAction() }
        okButton = ok
        val buttons = JPanel(FlowLayout(FlowLayout.RIGHT, 6, 0))
        buttons.add(ok)
        buttons.add(cancel)
        val south = JPanel(BorderLayout())
        south.border = EmptyBorder(10, 0, 0, 0)
        south.add(errorLabel, BorderLayout.NORTH)
        south.add(buttons, BorderLayout.SOUTH)
        root.add(south, BorderLayout.SOUTH)

        d.contentPane = root
        d.rootPane.defaultButton = ok
        d.rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "standin.dialog.cancel")
        d.rootPane.actionMap.put("standin.dialog.cancel", object : AbstractAction() {
            override fun actionPerformed(e: java.awt.event.ActionEvent) = doCancelAction()
        })
        d.pack()
        d.setLocationRelativeTo(owner)
        dialog = d
    }

    private fun pressOk() {
        if (!isOKActionEnabled) return
        val info = doValidate()
        if (info != null) {
            errorLabel.text = info.message
            errorLabel.isVisible = true
            dialog?.let { if (it.height < it.preferredSize.height) it.pack() }
            errorLabel.revalidate()
            info.component?.requestFocusInWindow()
            return
        }
        errorLabel.isVisible = false
        doOKAction()
    }

    protected open fun doOKAction() = close(OK_EXIT_CODE)

    open fun doCancelAction() = close(CANCEL_EXIT_CODE)

    fun close(exitCode: Int) {
        this.exitCode = exitCode
        dialog?.let {
            it.isVisible = false
            it.dispose()
        }
    }

    /** Shows the dialog and waits until it is closed. */
    fun show() {
        check(SwingUtilities.isEventDispatchThread()) { "DialogWrapper.show must run on the event dispatch thread" }
        init()
        exitCode = CANCEL_EXIT_CODE
        dialog!!.isVisible = true
    }

    /** Shows the dialog, waits, and returns true when it was closed with OK. */
    fun showAndGet(): Boolean {
        show()
        return isOK
    }

    companion object {
        const val OK_EXIT_CODE = 0
        const val CANCEL_EXIT_CODE = 1
    }
}
