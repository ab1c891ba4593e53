// Stand-in for the IntelliJ Platform (the host, which can't be had here): ComboBox with the members Cod3 calls.
package com.intellij.openapi.ui

import javax.swing.ComboBoxModel
import javax.swing.DefaultComboBoxModel
import javax.swing.JComboBox

/** A JComboBox with a typed [item] for the selection. */
open class ComboBox<E>(model: ComboBoxModel<E>) : JComboBox<E>(model) {
    constructor(items: Array<E>) : this(DefaultComboBoxModel(items))
    constructor() : this(DefaultComboBoxModel<E>())

    /** The selected item (null at run time when nothing is selected, as on the platform). */
    @Suppress("UNCHECKED_CAST")
    var item: E
        get() = selectedItem as E
        set(value) {
            selectedItem = value
        }
}
