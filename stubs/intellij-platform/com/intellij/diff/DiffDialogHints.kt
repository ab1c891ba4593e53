// Stand-in for the IntelliJ Platform (the host, which can't be had here): DiffDialogHints with the members Cod3 calls.
package com.intellij.diff

/** How a diff window opens; DEFAULT: modal only over a modal dialog, else a window of its own. */
class DiffDialogHints private constructor() {
    companion object {
        @JvmField
        val DEFAULT: DiffDialogHints = DiffDialogHints()
    }
}
