// Stand-in for the IntelliJ Platform (the host, which can't be had here): HighlighterLayer with the layers Cod3 uses.
package com.intellij.openapi.editor.markup

/** Highlighters on a higher layer are painted over those on a lower one. */
object HighlighterLayer {
    /** The layer of the selection. */
    const val SELECTION: Int = 6000
}
