// Stand-in for the IntelliJ Platform (the host, which can't be had here): ThrowableComputable, the
// block of ReadAction.compute and ProgressManager.runProcessWithProgressSynchronously.
package com.intellij.openapi.util

fun interface ThrowableComputable<T, E : Throwable> {
    fun compute(): T
}
