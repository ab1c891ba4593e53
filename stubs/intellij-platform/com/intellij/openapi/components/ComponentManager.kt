// Stand-in for the IntelliJ Platform (the host, which can't be had here): ComponentManager, the part
// Application and Project share (services, user data, disposal).
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.UserDataHolder

interface ComponentManager : UserDataHolder, Disposable {
    /** The service, created on first request (throws when the class is no service of this level). */
    fun <T : Any> getService(serviceClass: Class<T>): T
    fun <T : Any> getServiceIfCreated(serviceClass: Class<T>): T?
    val isDisposed: Boolean
}
