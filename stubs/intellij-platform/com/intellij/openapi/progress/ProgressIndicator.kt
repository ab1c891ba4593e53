// Stand-in for the IntelliJ Platform (the host, which can't be had here): ProgressIndicator with the members Cod3 calls.
package com.intellij.openapi.progress

interface ProgressIndicator {
    var text: String?
    var fraction: Double
    var isIndeterminate: Boolean
    val isCanceled: Boolean
    fun cancel()
    fun checkCanceled() {
        if (isCanceled) throw ProcessCanceledException()
    }
}

/** Thrown when the user cancels a task. */
class ProcessCanceledException(cause: Throwable? = null) : RuntimeException(cause)
