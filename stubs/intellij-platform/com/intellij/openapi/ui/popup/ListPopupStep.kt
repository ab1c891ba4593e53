// Stand-in for the IntelliJ Platform (the host, which can't be had here): ListPopupStep, the model of a list popup.
package com.intellij.openapi.ui.popup

import javax.swing.Icon

interface ListPopupStep<T> : PopupStep<T> {
    fun getValues(): List<T>

    fun getTextFor(value: T): String

    fun getIconFor(value: T): Icon?

    /** The row selected when the popup opens, or -1 for none. */
    fun getDefaultOptionIndex(): Int
}
