// Stand-in for the IntelliJ Platform (the host, which can't be had here): UserDataHolder, the
// key/value store behind getUserData/putUserData.
package com.intellij.openapi.util

interface UserDataHolder {
    fun <T> getUserData(key: Key<T>): T?
    fun <T> putUserData(key: Key<T>, value: T?)
}
