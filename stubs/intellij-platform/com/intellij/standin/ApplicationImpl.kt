// Stand-in for the IntelliJ Platform (the host, which can't be had here): the Application —
// invokeLater/invokeAndWait on the Swing EDT, a cached thread pool for pooled work, read and write
// actions that run their block, and the application-level services.
package com.intellij.standin

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.UserDataHolderBase
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.SwingUtilities

/**
 * Unlike IntelliJ's Application, runReadAction and runWriteAction here run the block with no
 * read-write lock, read and write access are always reported allowed, invokeLater ignores its
 * ModalityState and isUnitTestMode is always false.
 */
class ApplicationImpl : UserDataHolderBase(), Application {
    internal val services = ServiceContainer(this, null)
    @Volatile private var disposed = false

    override fun <T : Any> getService(serviceClass: Class<T>): T =
        services.getService(serviceClass)
            ?: throw IllegalStateException("${serviceClass.name} is not an application service (no @Service, no applicationService in plugin.xml)")

    override fun <T : Any> getServiceIfCreated(serviceClass: Class<T>): T? = services.getServiceIfCreated(serviceClass)

    override val isDisposed: Boolean get() = disposed

    override fun dispose() {
        disposed = true
    }

    override fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

    override fun invokeLater(runnable: Runnable, state: ModalityState) = SwingUtilities.invokeLater(runnable)

    override fun invokeAndWait(runnable: Runnable) = invokeAndWait(runnable, ModalityState.defaultModalityState())

    override fun invokeAndWait(runnable: Runnable, modalityState: ModalityState) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run()
            return
        }
        try {
            SwingUtilities.invokeAndWait(runnable)
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    }

    override fun executeOnPooledThread(action: Runnable): Future<*> = pool.submit(action)

    override fun <T> executeOnPooledThread(action: Callable<T>): Future<T> = pool.submit(action)

    override fun <T> runReadAction(computable: Computable<T>): T = computable.compute()

    override fun <T> runWriteAction(computable: Computable<T>): T = computable.compute()

    override val isDispatchThread: Boolean get() = SwingUtilities.isEventDispatchThread()

    override val isUnitTestMode: Boolean get() = false

    override val isHeadlessEnvironment: Boolean get() = java.awt.GraphicsEnvironment.isHeadless()

    override val isReadAccessAllowed: Boolean get() = true

    override val isWriteAccessAllowed: Boolean get() = true

    override fun assertIsDispatchThread() {
        check(SwingUtilities.isEventDispatchThread()) { "Access is allowed from the event dispatch thread only" }
    }

    override fun toString(): String = "Application"

    companion object {
        /** The pool behind executeOnPooledThread and AppExecutorUtil. */
        val pool: ExecutorService = Executors.newCachedThreadPool(object : ThreadFactory {
            private val n = AtomicInteger()
            override fun newThread(r: Runnable): Thread =
                Thread(r, "ApplicationImpl pooled thread ${n.incrementAndGet()}").apply { isDaemon = true }
        })
    }
}
