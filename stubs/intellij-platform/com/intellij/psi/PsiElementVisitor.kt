// Stand-in for the IntelliJ Platform (the host, which can't be had here): PsiElementVisitor, what PsiElement.accept calls.
package com.intellij.psi

abstract class PsiElementVisitor {
    open fun visitElement(element: PsiElement) {}

    open fun visitFile(file: PsiFile) = visitElement(file)
}
