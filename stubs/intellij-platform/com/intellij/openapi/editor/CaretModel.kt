// Stand-in for the IntelliJ Platform (the host, which can't be had here): CaretModel with the members Cod3 calls.
package com.intellij.openapi.editor

/** The editor's caret (the stand-in has exactly one). */
interface CaretModel {
    val offset: Int
    val logicalPosition: LogicalPosition
    val currentCaret: Caret

    fun moveToOffset(offset: Int)
}
