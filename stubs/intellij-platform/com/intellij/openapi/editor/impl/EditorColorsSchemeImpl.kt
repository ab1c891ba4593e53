// Stand-in for the IntelliJ Platform (the host, which can't be had here): the EditorColorsScheme implementation. Values that were
// never set come from the Swing look and feel at the time they are read.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.HighlighterColors
import com.intellij.openapi.editor.colors.ColorKey
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Color
import java.awt.Font
import java.awt.GraphicsEnvironment
import java.util.concurrent.ConcurrentHashMap
import javax.swing.UIManager

class EditorColorsSchemeImpl private constructor(
    override var editorFontName: String,
    override var editorFontSize: Int,
    private val colors: MutableMap<ColorKey, Color>,
    private val attributes: MutableMap<TextAttributesKey, TextAttributes>,
) : EditorColorsScheme {

    /**
     * Only caret, selection background and caret-row colors get defaults (see defaultColor); any
     * other key that was never set gives null here, where the platform's bundled schemes define
     * colors for many more keys.
     */
    constructor() : this(defaultFontName(), 13, ConcurrentHashMap(), ConcurrentHashMap())

    override val defaultBackground: Color
        get() = attributes[HighlighterColors.TEXT]?.backgroundColor ?: lafColor("TextPane.background", "TextArea.background", Color.WHITE)

    override val defaultForeground: Color
        get() = attributes[HighlighterColors.TEXT]?.foregroundColor ?: lafColor("TextPane.foreground", "TextArea.foreground", Color.BLACK)

    override fun getFont(key: EditorFontType): Font = Font(editorFontName, key.awtStyle, editorFontSize)

    override fun getColor(key: ColorKey): Color? = colors[key] ?: defaultColor(key)

    override fun setColor(key: ColorKey, color: Color?) {
        if (color == null) colors.remove(key) else colors[key] = color
    }

    override fun setAttributes(key: TextAttributesKey, attributes: TextAttributes?) {
        if (attributes == null) this.attributes.remove(key) else this.attributes[key] = attributes.clone()
    }

    override fun clone(): Any = EditorColorsSchemeImpl(
        editorFontName,
        editorFontSize,
        ConcurrentHashMap(colors),
        ConcurrentHashMap(attributes.mapValues { it.value.clone() }),
    )

    private fun defaultColor(key: ColorKey): Color? = when (key) {
        EditorColors.CARET_COLOR -> defaultForeground
        EditorColors.SELECTION_BACKGROUND_COLOR ->
            lafColor("TextPane.selectionBackground", "TextArea.selectionBackground", Color(0xA6D2FF))
        EditorColors.CARET_ROW_COLOR -> mix(defaultBackground, defaultForeground, 0.06f)
        else -> null
    }

    companion object {
        private fun lafColor(key: String, fallbackKey: String, fallback: Color): Color =
            UIManager.getColor(key) ?: UIManager.getColor(fallbackKey) ?: fallback

        private fun mix(a: Color, b: Color, t: Float): Color = Color(
            (a.red + (b.red - a.red) * t).toInt().coerceIn(0, 255),
            (a.green + (b.green - a.green) * t).toInt().coerceIn(0, 255),
            (a.blue + (b.blue - a.blue) * t).toInt().coerceIn(0, 255),
        )

        /** A monospaced family that is installed, else the logical "Monospaced" font. */
        private fun defaultFontName(): String {
            val installed = try {
                GraphicsEnvironment.getLocalGraphicsEnvironment().availableFontFamilyNames.toSet()
            } catch (t: Throwable) {
                emptySet()
            }
            return listOf("JetBrains Mono", "DejaVu Sans Mono", "Menlo", "Consolas", "Liberation Mono")
                .firstOrNull { it in installed } ?: Font.MONOSPACED
        }
    }
}
