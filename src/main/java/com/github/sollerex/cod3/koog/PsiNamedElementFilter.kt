/*
 * Predicate that is true only for PsiNamedElement instances; null gives false.
 */
package com.github.sollerex.cod3.koog

import com.intellij.psi.PsiNamedElement

internal object PsiNamedElementFilter : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean = value is PsiNamedElement
}
