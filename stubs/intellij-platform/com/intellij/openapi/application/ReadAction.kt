// Stand-in for the IntelliJ Platform (the host, which can't be had here): ReadAction with the members Cod3 calls.
// The stand-in has no read/write lock: the block simply runs.
package com.intellij.openapi.application

import com.intellij.openapi.util.ThrowableComputable

object ReadAction {
    @JvmStatic
    fun <T, E : Throwable> compute(action: ThrowableComputable<T, E>): T = action.compute()
}
