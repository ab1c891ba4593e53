// Stand-in for the IntelliJ Platform (the host, which can't be had here): PsiNamedElement with the members Cod3 calls.
package com.intellij.psi

/** An element with a name (a class, a function, a file …). */
interface PsiNamedElement : PsiElement {
    val name: String?
}
