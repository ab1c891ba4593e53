// Stand-in for the IntelliJ Platform (the host, which can't be had here): PsiReference with the members Cod3 calls.
package com.intellij.psi

import com.intellij.openapi.util.TextRange

/** A reference from an element's text to a declaration. */
interface PsiReference {
    /** Where the referring name lies within the element's text. */
    val rangeInElement: TextRange
}
