// Stand-in for the IntelliJ Platform (the host, which can't be had here): UserDataHolderBase with the members Cod3 calls.
package com.intellij.openapi.util

import java.util.concurrent.ConcurrentHashMap

open class UserDataHolderBase : UserDataHolder {
    private val userData = ConcurrentHashMap<Key<*>, Any>()

    @Suppress("UNCHECKED_CAST")
    override fun <T> getUserData(key: Key<T>): T? = userData[key] as T?

    override fun <T> putUserData(key: Key<T>, value: T?) {
        if (value == null) userData.remove(key) else userData[key] = value
    }
}
