// Stand-in for the IntelliJ Platform (the host, which can't be had here): ProgressManager with the members Cod3 calls —
// tasks run on a pooled thread; called on the EDT, a modal progress dialog (with Cancel when cancelable)
// keeps the UI painting until the task ends.
package com.intellij.openapi.progress

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ThrowableComputable
import com.intellij.standin.ApplicationImpl
import java.awt.BorderLayout
import java.awt.Dialog
import java.awt.GraphicsEnvironment
import java.awt.KeyboardFocusManager
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.SwingUtilities

class ProgressManager private constructor() {

    /** Runs [process] on a pooled thread and returns its result; its exception is rethrown here. */
    fun <T, E : Exception> runProcessWithProgressSynchronously(
        process: ThrowableComputable<T, E>,
        progressTitle: String,
        canBeCanceled: Boolean,
        project: Project?,
    ): T {
        val indicator = SimpleIndicator().also { it.text = progressTitle }
        val future = ApplicationImpl.pool.submit<T> {
            current.set(indicator)
            try { process.compute() } finally { current.remove() }
        }
        if (SwingUtilities.isEventDispatchThread() && !GraphicsEnvironment.isHeadless()) {
            showModalUntilDone(future, progressTitle, canBeCanceled, indicator)
        }
        try {
            return future.get()
        } catch (e: ExecutionException) {
            throw e.cause ?: e
        } catch (e: java.util.concurrent.CancellationException) {
            throw ProcessCanceledException(e)
        }
    }

    private fun showModalUntilDone(future: Future<*>, title: String, cancelable: Boolean, indicator: SimpleIndicator) {
        val owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
        val dialog = JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL)
        dialog.defaultCloseOperation = JDialog.DO_NOTHING_ON_CLOSE
        val bar = JProgressBar().apply { isIndeterminate = true }
        val panel = JPanel(BorderLayout(8, 8)).apply {
            border = BorderFactory.createEmptyBorder(12, 12, 12, 12)
            add(JLabel(title), BorderLayout.NORTH)
            add(bar, BorderLayout.CENTER)
            if (cancelable) add(JButton("Cancel").apply {
                addActionListener { indicator.cancel(); future.cancel(true) }
            }, BorderLayout.EAST)
        }
        dialog.contentPane = panel
        dialog.pack()
        dialog.setSize(dialog.width.coerceAtLeast(360), dialog.height)
        dialog.setLocationRelativeTo(owner)
        // Closes the dialog once the task is over; the watcher runs off the EDT.
        ApplicationImpl.pool.execute {
            runCatching { future.get() }
            SwingUtilities.invokeLater { dialog.isVisible = false; dialog.dispose() }
        }
        if (!future.isDone) dialog.isVisible = true
    }

    /** The indicator of the task running on this thread, if any. */
    fun getProgressIndicator(): ProgressIndicator? = current.get()

    private class SimpleIndicator : ProgressIndicator {
        @Volatile override var text: String? = null
        @Volatile override var fraction: Double = 0.0
        @Volatile override var isIndeterminate: Boolean = true
        @Volatile override var isCanceled: Boolean = false
        override fun cancel() { isCanceled = true }
    }

    companion object {
        private val INSTANCE = ProgressManager()
        private val current = ThreadLocal<ProgressIndicator>()

        @JvmStatic fun getInstance(): ProgressManager = INSTANCE

        @JvmStatic fun checkCanceled() {
            current.get()?.checkCanceled()
            if (Thread.currentThread().isInterrupted) throw ProcessCanceledException()
        }
    }
}
