// Stand-in for the IntelliJ Platform (the host, which can't be had here): Language, the type IElementType names (Cod3 passes null).
package com.intellij.lang

/** A language, by its id. */
open class Language(val id: String) {
    override fun toString(): String = "Language: $id"
}
