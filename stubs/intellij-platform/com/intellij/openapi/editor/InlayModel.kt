// Stand-in for the IntelliJ Platform (the host, which can't be had here): InlayModel with the members Cod3 calls.
package com.intellij.openapi.editor

/** The inlays of one editor. */
interface InlayModel {
    /** An element shown inside the line, before the character at [offset]. */
    fun <T : EditorCustomElementRenderer> addInlineElement(offset: Int, relatesToPrecedingText: Boolean, renderer: T): Inlay<T>?

    /**
     * A band shown above ([showAbove]) or below the line holding [offset]; among bands on the same
     * side of a line, higher [priority] comes closer to the line.
     */
    fun <T : EditorCustomElementRenderer> addBlockElement(
        offset: Int,
        relatesToPrecedingText: Boolean,
        showAbove: Boolean,
        priority: Int,
        renderer: T,
    ): Inlay<T>?
}
