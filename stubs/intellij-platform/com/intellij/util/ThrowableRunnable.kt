// Stand-in for the IntelliJ Platform (the host, which can't be had here): ThrowableRunnable, the block of WriteAction.run.
package com.intellij.util

fun interface ThrowableRunnable<E : Throwable> {
    fun run()
}
