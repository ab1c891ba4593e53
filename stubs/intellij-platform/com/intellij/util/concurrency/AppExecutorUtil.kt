// Stand-in for the IntelliJ Platform (the host, which can't be had here): AppExecutorUtil with the members Cod3 calls.
package com.intellij.util.concurrency

import com.intellij.standin.ApplicationImpl
import java.util.concurrent.ExecutorService

object AppExecutorUtil {
    /** The application's pooled threads (the same pool as Application.executeOnPooledThread). */
    @JvmStatic
    fun getAppExecutorService(): ExecutorService = ApplicationImpl.pool
}
