// Stand-in for the IntelliJ Platform (the host, which can't be had here): EditorColorsManager with the members Cod3 calls.
package com.intellij.openapi.editor.colors

import com.intellij.openapi.editor.impl.EditorColorsSchemeImpl

/** Holds the global scheme every new editor starts from. */
abstract class EditorColorsManager {
    abstract val globalScheme: EditorColorsScheme

    companion object {
        private val instance: EditorColorsManager = object : EditorColorsManager() {
            override val globalScheme: EditorColorsScheme = EditorColorsSchemeImpl()
        }

        @JvmStatic
        fun getInstance(): EditorColorsManager = instance
    }
}
