// Stand-in for the IntelliJ Platform (the host, which can't be had here): Separator with the members Cod3 calls.
package com.intellij.openapi.actionSystem

/** A line (with an optional caption) between the actions of a group. */
class Separator(val text: String? = null) : AnAction(text) {

    override fun actionPerformed(e: AnActionEvent) {}

    companion object {
        private val INSTANCE = Separator()

        @JvmStatic
        fun getInstance(): Separator = INSTANCE
    }
}
