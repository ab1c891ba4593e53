// Stand-in for the IntelliJ Platform (the host, which can't be had here): Application with the members Cod3 calls.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.util.Computable
import java.util.concurrent.Callable
import java.util.concurrent.Future

interface Application : ComponentManager {
    fun invokeLater(runnable: Runnable)
    fun invokeLater(runnable: Runnable, state: ModalityState)
    fun invokeAndWait(runnable: Runnable)
    fun invokeAndWait(runnable: Runnable, modalityState: ModalityState)
    fun executeOnPooledThread(action: Runnable): Future<*>
    fun <T> executeOnPooledThread(action: Callable<T>): Future<T>
    fun <T> runReadAction(computable: Computable<T>): T
    fun <T> runWriteAction(computable: Computable<T>): T
    val isDispatchThread: Boolean
    val isUnitTestMode: Boolean
    val isHeadlessEnvironment: Boolean
    val isReadAccessAllowed: Boolean
    val isWriteAccessAllowed: Boolean
    fun assertIsDispatchThread()
}
