// Stand-in for the IntelliJ Platform (the host, which can't be had here): DataKey with the members Cod3 calls.
package com.intellij.openapi.actionSystem

import java.util.concurrent.ConcurrentHashMap

/** A typed name for a value a DataContext can hold. Keys with the same name are the same key. */
class DataKey<T> private constructor(val name: String) {

    fun getData(dataContext: DataContext): T? = dataContext.getData(this)

    override fun toString(): String = name

    companion object {
        private val keys = ConcurrentHashMap<String, DataKey<*>>()

        @Suppress("UNCHECKED_CAST")
        @JvmStatic
        fun <T> create(name: String): DataKey<T> = keys.computeIfAbsent(name) { DataKey<T>(it) } as DataKey<T>
    }
}
