// Stand-in for the IntelliJ Platform (the host, which can't be had here): LookupManager with the members Cod3 calls.
package com.intellij.codeInsight.lookup

import com.intellij.openapi.editor.Editor

/** Knows the completion popup of each editor. The stand-in has no code completion popup. */
abstract class LookupManager {
    companion object {
        @JvmStatic
        fun getActiveLookup(editor: Editor?): Lookup? = null
    }
}
