// Stand-in for the IntelliJ Platform (the host, which can't be had here): ActionUpdateThread with the members Cod3 calls.
package com.intellij.openapi.actionSystem

/** The thread an action's update() is meant to run on. The stand-in runs every update on the EDT. */
enum class ActionUpdateThread {
    BGT,
    EDT,
}
