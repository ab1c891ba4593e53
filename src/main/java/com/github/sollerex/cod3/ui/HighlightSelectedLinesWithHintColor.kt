/*
 * Highlights every line that the editor selection touches with a soft background tint, returning
 * null when there is nothing to mark. The selection is widened to whole-line bounds. The tint
 * comes from blending a scheme color into the editor background. The result is added as a
 * line-area range highlighter on a layer below the selection. Two private Color helpers supply the
 * blend and the dark-background test.
 */
package com.github.sollerex.cod3.ui

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.markup.HighlighterLayer
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Color
import kotlin.math.roundToInt

fun highlightSelectedLinesWithHintColor(editor: Editor): RangeHighlighter? {
    val selectionModel = editor.selectionModel
    if (!selectionModel.hasSelection()) return null

    val document = editor.document
    val rawStart = selectionModel.selectionStart.coerceAtLeast(0)
    var rawEnd = selectionModel.selectionEnd.coerceAtLeast(rawStart)

    if (rawEnd <= rawStart) return null
    if (document.textLength <= 0) return null

    if (rawEnd > rawStart && rawEnd <= document.textLength) {
        val endLine = document.getLineNumber(rawEnd.coerceAtMost(document.textLength - 1))
        if (document.getLineStartOffset(endLine) == rawEnd && rawEnd > 0) {
            rawEnd -= 1
        }
    }

    val startLine = document.getLineNumber(rawStart)
    val endLine = document.getLineNumber(rawEnd.coerceAtMost(document.textLength - 1))
    val startOffset = document.getLineStartOffset(startLine)
    val endOffset = document.getLineEndOffset(endLine)

    val scheme = editor.colorsScheme
    val editorBg = scheme.defaultBackground
    // Falls back from the caret-row color to the selection color and finally to the background
    // itself, which yields an unchanged background.
    val hintBase = (scheme.getColor(EditorColors.CARET_ROW_COLOR)
        ?: scheme.getColor(EditorColors.SELECTION_BACKGROUND_COLOR)
        ?: editorBg)

    // Mix the hint color into the background, more strongly on dark themes
    val alpha = if (editorBg.isDark()) 0.35f else 0.22f
    val hintBackground = editorBg.blend(hintBase, alpha)

    val attrs = TextAttributes().apply {
        backgroundColor = hintBackground
    }

    // Sitting below SELECTION keeps the real selection painted on top of the tint.
    val layer = HighlighterLayer.SELECTION - 100

    // The caller owns the returned highlighter and must remove it from the markup model to clear
    // the tint.
    return editor.markupModel.addRangeHighlighter(
        startOffset,
        endOffset,
        layer,
        attrs,
        HighlighterTargetArea.LINES_IN_RANGE
    )
}

private fun Color.blend(overlay: Color, alpha: Float): Color {
    val a = alpha.coerceIn(0.0f, 1.0f)
    val inv = 1.0f - a
    // Linear mix per channel; with a background of 40, an overlay of 100 and alpha 0.35, the
    // result is 40×0.65 + 100×0.35 = 61.
    val r = (this.red * inv + overlay.red * a).roundToInt().coerceIn(0, 255)
    val g = (this.green * inv + overlay.green * a).roundToInt().coerceIn(0, 255)
    val b = (this.blue * inv + overlay.blue * a).roundToInt().coerceIn(0, 255)
    return Color(r, g, b)
}

private fun Color.isDark(): Boolean {
    // relative luminance approximation
    val l = 0.299 * red + 0.587 * green + 0.114 * blue
    // Threshold on the 0–255 scale: a gray of 127 counts as dark, while 128 counts as light.
    return l < 128.0
}
