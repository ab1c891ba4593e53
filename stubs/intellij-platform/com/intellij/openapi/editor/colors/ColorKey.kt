// Stand-in for the IntelliJ Platform (the host, which can't be had here): ColorKey, the name of a color in an EditorColorsScheme.
package com.intellij.openapi.editor.colors

/** Names a color of a scheme; keys with the same name are the same key. */
class ColorKey private constructor(val externalName: String) {
    override fun toString(): String = externalName

    companion object {
        private val keys = java.util.concurrent.ConcurrentHashMap<String, ColorKey>()

        @JvmStatic
        fun createColorKey(externalName: String): ColorKey = keys.computeIfAbsent(externalName) { ColorKey(it) }
    }
}
