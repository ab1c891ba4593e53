// Stand-in for the IntelliJ Platform (the host, which can't be had here): Computable, the block of
// runReadAction/runWriteAction.
package com.intellij.openapi.util

fun interface Computable<T> {
    fun compute(): T
}
