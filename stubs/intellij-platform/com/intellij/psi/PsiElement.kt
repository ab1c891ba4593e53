// Stand-in for the IntelliJ Platform (the host, which can't be had here): PsiElement with the members Cod3 calls.
package com.intellij.psi

/**
 * A node of a file's syntax tree. The stand-in has no parsers: a file is one element with no
 * children (PsiFile), so tree walks find no symbols.
 */
interface PsiElement {
    val text: String

    /** Where the element's text starts in its file. */
    val textOffset: Int
    val containingFile: PsiFile
    val children: Array<PsiElement>

    /** The stand-in resolves no references. */
    val reference: PsiReference? get() = null

    fun accept(visitor: PsiElementVisitor)
}
