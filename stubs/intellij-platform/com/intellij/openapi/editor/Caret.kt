// Stand-in for the IntelliJ Platform (the host, which can't be had here): Caret with the members Cod3 calls.
package com.intellij.openapi.editor

/** One caret of an editor: where typing goes. */
interface Caret {
    val offset: Int

    fun moveToOffset(offset: Int)
}
