// Stand-in for the IntelliJ Platform (the host, which can't be had here): Messages with the members Cod3 calls.
package com.intellij.openapi.ui

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.awt.Component
import java.awt.GraphicsEnvironment
import java.awt.KeyboardFocusManager
import javax.swing.Icon
import javax.swing.JOptionPane
import javax.swing.SwingUtilities
import javax.swing.UIManager

/**
 * Modal message boxes on JOptionPane, owned by the active window. They may be called from any
 * thread; off the event thread they wait on it. The return values are the platform's constants.
 * Without a display (headless) an info or error message goes to the log instead.
 */
object Messages {
    const val OK = 0
    const val YES = 0
    const val NO = 1
    const val CANCEL = 2

    @JvmStatic
    fun getYesButton(): String = "Yes"

    @JvmStatic
    fun getNoButton(): String = "No"

    @JvmStatic
    fun getQuestionIcon(): Icon? = UIManager.getIcon("OptionPane.questionIcon")

    private fun getErrorIcon(): Icon? = UIManager.getIcon("OptionPane.errorIcon")

    private fun getInformationIcon(): Icon? = UIManager.getIcon("OptionPane.informationIcon")

    @JvmStatic
    fun showInfoMessage(message: String?, title: String?) = showInfoMessage(null, message, title)

    @JvmStatic
    fun showInfoMessage(project: Project?, message: String?, title: String?) {
        if (logIfHeadless("INFO", message, title)) return
        onEdt {
            JOptionPane.showMessageDialog(parent(), message.orEmpty(), title.orEmpty(), JOptionPane.INFORMATION_MESSAGE, getInformationIcon())
        }
    }

    @JvmStatic
    fun showErrorDialog(project: Project?, message: String?, title: String?) {
        if (logIfHeadless("ERROR", message, title)) return
        onEdt {
            JOptionPane.showMessageDialog(parent(), message.orEmpty(), title.orEmpty(), JOptionPane.ERROR_MESSAGE, getErrorIcon())
        }
    }

    /** Yes/No question with the default button texts; returns [YES] or [NO] (closing counts as No). */
    @JvmStatic
    fun showYesNoDialog(project: Project?, message: String?, title: String?, icon: Icon?): Int =
        showYesNoDialog(project, message, title, getYesButton(), getNoButton(), icon)

    /** Yes/No question with the given button texts; returns [YES] or [NO] (closing counts as No). */
    @JvmStatic
    fun showYesNoDialog(project: Project?, message: String?, title: String?, yesText: String, noText: String, icon: Icon?): Int =
        onEdt {
            val options = arrayOf<Any>(yesText, noText)
            val choice = JOptionPane.showOptionDialog(
                parent(), message.orEmpty(), title.orEmpty(), JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE, icon, options, options[0],
            )
            if (choice == 0) YES else NO
        }

    /**
     * Asks for one line of text, prefilled with [initialValue]. Returns the text on OK, or null
     * when cancelled. A [validator] keeps OK disabled while checkInput is false and the dialog
     * open while canClose is false.
     */
    @JvmStatic
    fun showInputDialog(
        project: Project?,
        message: String?,
        title: String?,
        icon: Icon?,
        initialValue: String?,
        validator: InputValidator?,
    ): String? = onEdt {
        val owner = parent() as? java.awt.Window
        val dialog = javax.swing.JDialog(owner, title.orEmpty(), java.awt.Dialog.ModalityType.APPLICATION_MODAL)
        val field = javax.swing.JTextField(initialValue.orEmpty(), 30)
        val ok = javax.swing.JButton("OK")
        val cancel = javax.swing.JButton("Cancel")
        var result: String? = null
        fun sync() {
            ok.isEnabled = validator?.checkInput(field.text) ?: true
        }
        field.document.addDocumentListener(object : javax.swing.event.DocumentListener {
            override fun insertUpdate(e: javax.swing.event.DocumentEvent) = sync()
            override fun removeUpdate(e: javax.swing.event.DocumentEvent) = sync()
            override fun changedUpdate(e: javax.swing.event.DocumentEvent) = sync()
        })
        ok.addActionListener {
            if (validator == null || validator.canClose(field.text)) {
                result = field.text
                dialog.dispose()
            }
        }
        cancel.addActionListener { dialog.dispose() }
        val center = javax.swing.JPanel(java.awt.BorderLayout(0, 6))
        center.add(javax.swing.JLabel(message.orEmpty()), java.awt.BorderLayout.NORTH)
        center.add(field, java.awt.BorderLayout.CENTER)
        val buttons = javax.swing.JPanel(java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 6, 0))
        buttons.add(ok)
        buttons.add(cancel)
        val root = javax.swing.JPanel(java.awt.BorderLayout(12, 10))
        root.border = javax.swing.border.EmptyBorder(12, 12, 10, 12)
        (icon ?: getQuestionIcon())?.let { root.add(javax.swing.JLabel(it), java.awt.BorderLayout.WEST) }
        root.add(center, java.awt.BorderLayout.CENTER)
        root.add(buttons, java.awt.BorderLayout.SOUTH)
        dialog.contentPane = root
        dialog.rootPane.defaultButton = ok
        dialog.rootPane.registerKeyboardAction(
            { dialog.dispose() },
            javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0),
            javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW,
        )
        sync()
        field.selectAll()
        dialog.pack()
        dialog.setLocationRelativeTo(owner)
        dialog.isVisible = true
        result
    }

    /** Headless: writes "Messages KIND [title]: message" to the log and says so. */
    private fun logIfHeadless(kind: String, message: String?, title: String?): Boolean {
        if (!GraphicsEnvironment.isHeadless()) return false
        Logger.getInstance(Messages::class.java).info("Messages $kind [${title.orEmpty()}]: ${message.orEmpty()}")
        return true
    }

    private fun parent(): Component? = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow

    private fun <T> onEdt(block: () -> T): T {
        if (SwingUtilities.isEventDispatchThread()) return block()
        var result: Result<T>? = null
        SwingUtilities.invokeAndWait { result = runCatching(block) }
        return result!!.getOrThrow()
    }
}
