// Stand-in for the IntelliJ Platform (the host, which can't be had here): PsiRecursiveElementVisitor with the members Cod3 calls.
package com.intellij.psi

/** Visits an element and then, through visitElement, all elements below it. */
abstract class PsiRecursiveElementVisitor : PsiElementVisitor() {
    override fun visitElement(element: PsiElement) {
        for (child in element.children) child.accept(this)
    }
}
