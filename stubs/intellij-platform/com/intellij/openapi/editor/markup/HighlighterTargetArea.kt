// Stand-in for the IntelliJ Platform (the host, which can't be had here): HighlighterTargetArea, what a RangeHighlighter covers.
package com.intellij.openapi.editor.markup

enum class HighlighterTargetArea {
    /** Only the characters of the range. */
    EXACT_RANGE,

    /** The whole width of every line the range touches. */
    LINES_IN_RANGE,
}
