// Stand-in for the IntelliJ Platform (the host, which can't be had here): DataContext with the members Cod3 calls.
package com.intellij.openapi.actionSystem

/** Answers data ids (see DataKey) with values, or null when it doesn't have one. */
fun interface DataContext {
    fun getData(dataId: String): Any?

    @Suppress("UNCHECKED_CAST")
    fun <T> getData(key: DataKey<T>): T? = getData(key.name) as T?
}
