// Stand-in for the IntelliJ Platform (the host, which can't be had here): SelectionListener with the members Cod3 implements.
package com.intellij.openapi.editor.event

import java.util.EventListener

interface SelectionListener : EventListener {
    fun selectionChanged(e: SelectionEvent) {}
}
