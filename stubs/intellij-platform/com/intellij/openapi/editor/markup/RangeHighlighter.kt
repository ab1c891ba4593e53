// Stand-in for the IntelliJ Platform (the host, which can't be had here): RangeHighlighter with the members Cod3 calls.
package com.intellij.openapi.editor.markup

import com.intellij.openapi.editor.RangeMarker

/** A range of an editor painted with text attributes (a background, for the stand-in). */
interface RangeHighlighter : RangeMarker
