// Stand-in for the IntelliJ Platform (the host, which can't be had here): Disposable with the members Cod3 calls.
package com.intellij.openapi

fun interface Disposable {
    fun dispose()
}
