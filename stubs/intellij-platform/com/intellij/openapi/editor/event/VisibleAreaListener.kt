// Stand-in for the IntelliJ Platform (the host, which can't be had here): VisibleAreaListener with the members Cod3 implements.
package com.intellij.openapi.editor.event

import java.util.EventListener

fun interface VisibleAreaListener : EventListener {
    fun visibleAreaChanged(e: VisibleAreaEvent)
}
