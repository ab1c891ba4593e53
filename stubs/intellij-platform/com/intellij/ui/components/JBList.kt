// Stand-in for the IntelliJ Platform (the host, which can't be had here): JBList with the members Cod3 calls.
package com.intellij.ui.components

import javax.swing.DefaultListModel
import javax.swing.JList
import javax.swing.ListModel

/** A plain JList over the given model. */
open class JBList<E>(model: ListModel<E>) : JList<E>(model) {
    constructor() : this(DefaultListModel<E>())
}
