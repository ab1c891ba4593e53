// Stand-in for the IntelliJ Platform (the host, which can't be had here): AnActionButtonRunnable, the callback type of ToolbarDecorator's buttons.
package com.intellij.ui

import javax.swing.AbstractButton

/** Runs when a ToolbarDecorator button is pressed; [button] is the pressed toolbar button. */
fun interface AnActionButtonRunnable {
    fun run(button: AbstractButton)
}
