/*
 * Comparator that applies the wrapped comparator first and, on a tie, orders elements by their map
 * entry keys in descending order.
 */
package com.github.sollerex.cod3.toolWindow

import java.util.Comparator

class SessionsThenByDescendingComparator<T>(
    private val thisComparator: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = thisComparator.compare(a, b)
        if (previousCompare != 0) return previousCompare

        // Taking b's key as the first operand reverses the order. A T that is not a Map.Entry with
        // a Comparable key throws ClassCastException.
        val aValue = (b as Map.Entry<*, *>).key as Comparable<*>
        val bValue = (a as Map.Entry<*, *>).key as Comparable<*>

        @Suppress("UNCHECKED_CAST")
        return compareValues(aValue, bValue as Comparable<Nothing>)
    }
}
