// Stand-in for the IntelliJ Platform (the host, which can't be had here): Editor with the members Cod3 calls.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import java.awt.Point
import javax.swing.JComponent

/**
 * A text view of a Document. The stand-in's editor (com.intellij.openapi.editor.impl.EditorImpl)
 * is a Swing text pane in a scroll pane: [contentComponent] is the text pane, [component] the
 * whole editor (scroll pane, line numbers, floating toolbar).
 */
interface Editor : UserDataHolder {
    val document: Document
    val project: Project?
    val isDisposed: Boolean

    /** The component the text is painted on and that takes the keys. */
    val contentComponent: JComponent

    /** The outermost component of the editor. */
    val component: JComponent

    val caretModel: CaretModel
    val selectionModel: SelectionModel
    val scrollingModel: ScrollingModel
    val markupModel: MarkupModel
    val inlayModel: InlayModel
    val softWrapModel: SoftWrapModel
    val settings: EditorSettings
    val colorsScheme: EditorColorsScheme

    /** The height of one line of text in pixels. */
    val lineHeight: Int

    fun offsetToLogicalPosition(offset: Int): LogicalPosition
    fun logicalPositionToOffset(pos: LogicalPosition): Int
    fun offsetToVisualPosition(offset: Int): VisualPosition

    /** The top left corner of the character at [offset], in contentComponent coordinates. */
    fun offsetToXY(offset: Int): Point
    fun visualPositionToXY(pos: VisualPosition): Point
    fun xyToLogicalPosition(p: Point): LogicalPosition
}
