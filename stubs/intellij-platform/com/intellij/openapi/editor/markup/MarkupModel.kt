// Stand-in for the IntelliJ Platform (the host, which can't be had here): MarkupModel with the members Cod3 calls.
package com.intellij.openapi.editor.markup

/** The highlighters of one editor. */
interface MarkupModel {
    fun addRangeHighlighter(
        startOffset: Int,
        endOffset: Int,
        layer: Int,
        textAttributes: TextAttributes?,
        targetArea: HighlighterTargetArea,
    ): RangeHighlighter

    fun removeHighlighter(rangeHighlighter: RangeHighlighter)
}
