// Stand-in for the IntelliJ Platform (the host, which can't be had here): TextAttributes with the members Cod3 calls.
package com.intellij.openapi.editor.markup

import java.awt.Color
import java.awt.Font

/** Colors and font style of a piece of text; null means "not set, use the editor's". */
class TextAttributes(
    var foregroundColor: Color?,
    var backgroundColor: Color?,
    var effectColor: Color?,
    var effectType: EffectType?,
    /** Font.PLAIN, Font.BOLD, Font.ITALIC or both. */
    var fontType: Int,
) : Cloneable {
    constructor() : this(null, null, null, null, Font.PLAIN)

    public override fun clone(): TextAttributes =
        TextAttributes(foregroundColor, backgroundColor, effectColor, effectType, fontType)
}
