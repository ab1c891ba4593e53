// Stand-in for the IntelliJ Platform (the host, which can't be had here): CollectionListModel with the members Cod3 calls.
package com.intellij.ui

import javax.swing.AbstractListModel

/** A list model backed by a mutable list; every change fires the matching list event. */
open class CollectionListModel<T>(items: Collection<T>) : AbstractListModel<T>() {
    private val elements: MutableList<T> = ArrayList(items)

    constructor() : this(emptyList())

    /** A snapshot of the current elements. */
    val items: List<T>
        get() = ArrayList(elements)

    override fun getSize(): Int = elements.size

    override fun getElementAt(index: Int): T = elements[index]

    fun add(element: T) {
        elements.add(element)
        fireIntervalAdded(this, elements.size - 1, elements.size - 1)
    }

    fun setElementAt(item: T, index: Int) {
        elements[index] = item
        fireContentsChanged(this, index, index)
    }

    fun remove(index: Int): T {
        val removed = elements.removeAt(index)
        fireIntervalRemoved(this, index, index)
        return removed
    }

    fun removeAll() {
        val size = elements.size
        if (size == 0) return
        elements.clear()
        fireIntervalRemoved(this, 0, size - 1)
    }
}
