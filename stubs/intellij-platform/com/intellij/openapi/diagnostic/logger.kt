// Stand-in for the IntelliJ Platform (the host, which can't be had here): thisLogger() and logger<T>() with the call forms Cod3 uses.
package com.intellij.openapi.diagnostic

/** The logger of the receiver's class. */
inline fun <reified T : Any> T.thisLogger(): Logger = Logger.getInstance(T::class.java)

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)
