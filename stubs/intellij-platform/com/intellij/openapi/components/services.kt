// Stand-in for the IntelliJ Platform (the host, which can't be had here): service<T>() with the call forms Cod3 uses.
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager

/** The application service T. */
inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)

/** The service T of this project (or application). */
inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)

inline fun <reified T : Any> serviceOrNull(): T? =
    runCatching { ApplicationManager.getApplication().getService(T::class.java) }.getOrNull()

inline fun <reified T : Any> serviceIfCreated(): T? = ApplicationManager.getApplication().getServiceIfCreated(T::class.java)
