// Stand-in for the IntelliJ Platform (the host, which can't be had here): SoftWrap, a place where a long line is wrapped on screen.
package com.intellij.openapi.editor

/** A wrap of a long line: the text from [start] on is shown on the next row. */
interface SoftWrap {
    val start: Int
}
