// Stand-in for the IntelliJ Platform (the host, which can't be had here): TextRange with the members Cod3 calls.
package com.intellij.openapi.util

/** The offsets from [startOffset] up to, not including, [endOffset]. */
class TextRange(val startOffset: Int, val endOffset: Int) {
    fun substring(str: String): String = str.substring(startOffset, endOffset)
}
