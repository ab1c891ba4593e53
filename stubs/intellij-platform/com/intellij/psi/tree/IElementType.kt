// Stand-in for the IntelliJ Platform (the host, which can't be had here): IElementType with the members Cod3 calls.
package com.intellij.psi.tree

import com.intellij.lang.Language

/** The type of a token or tree node; each instance is its own type (compared by identity). */
open class IElementType(val debugName: String, val language: Language?) {
    override fun toString(): String = debugName
}
