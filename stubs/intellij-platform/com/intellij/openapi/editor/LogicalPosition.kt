// Stand-in for the IntelliJ Platform (the host, which can't be had here): LogicalPosition, a line and column of a document.
package com.intellij.openapi.editor

/** Zero-based line and column (in characters) of a document position. */
data class LogicalPosition(@JvmField val line: Int, @JvmField val column: Int)
