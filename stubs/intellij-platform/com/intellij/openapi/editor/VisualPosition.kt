// Stand-in for the IntelliJ Platform (the host, which can't be had here): VisualPosition, a line and column as shown (the stand-in folds nothing, so it equals the logical one).
package com.intellij.openapi.editor

/** Zero-based line and column as shown on screen. */
data class VisualPosition(@JvmField val line: Int, @JvmField val column: Int)
