// Stand-in for the IntelliJ Platform (the host, which can't be had here): TextAttributesKey, the name of text attributes in an EditorColorsScheme.
package com.intellij.openapi.editor.colors

/** Names the attributes (colors, font style) of a kind of text; keys with the same name are the same key. */
class TextAttributesKey private constructor(val externalName: String) {
    override fun toString(): String = externalName

    companion object {
        private val keys = java.util.concurrent.ConcurrentHashMap<String, TextAttributesKey>()

        @JvmStatic
        fun createTextAttributesKey(externalName: String): TextAttributesKey =
            keys.computeIfAbsent(externalName) { TextAttributesKey(it) }
    }
}
