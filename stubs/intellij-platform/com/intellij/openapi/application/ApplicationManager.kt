// Stand-in for the IntelliJ Platform (the host, which can't be had here): ApplicationManager with the members Cod3 calls.
package com.intellij.openapi.application

import com.intellij.standin.StandInHost

object ApplicationManager {
    @JvmStatic
    fun getApplication(): Application = StandInHost.application
}
