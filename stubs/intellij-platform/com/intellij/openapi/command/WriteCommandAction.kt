// Stand-in for the IntelliJ Platform (the host, which can't be had here): WriteCommandAction with the members Cod3 calls —
// the block runs on the EDT (invokeAndWait when called from another thread).
package com.intellij.openapi.command

import com.intellij.openapi.project.Project
import java.lang.reflect.InvocationTargetException
import javax.swing.SwingUtilities

object WriteCommandAction {
    @JvmStatic
    fun <T> runWriteCommandAction(project: Project?, computable: () -> T): T {
        if (SwingUtilities.isEventDispatchThread()) return computable()
        var result: Result<T>? = null
        try {
            SwingUtilities.invokeAndWait { result = runCatching(computable) }
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
        return result!!.getOrThrow()
    }

    @JvmStatic
    fun runWriteCommandAction(project: Project?, commandName: String?, groupId: String?, runnable: Runnable) {
        runWriteCommandAction(project) { runnable.run() }
    }
}
