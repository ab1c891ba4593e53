// Stand-in for the IntelliJ Platform (the host, which can't be had here): BaseListPopupStep, a list popup model over fixed values.
package com.intellij.openapi.ui.popup

import javax.swing.Icon

/** A step over [values]; texts come from toString unless overridden, icons from [icons] by index. */
open class BaseListPopupStep<T>(
    private val title: String?,
    private val values: List<T>,
    private val icons: List<Icon?>? = null,
) : ListPopupStep<T> {
    private var defaultOptionIndex = -1

    override fun getTitle(): String? = title

    override fun getValues(): List<T> = values

    override fun getTextFor(value: T): String = value.toString()

    override fun getIconFor(value: T): Icon? = icons?.getOrNull(values.indexOf(value))

    override fun onChosen(selectedValue: T, finalChoice: Boolean): PopupStep<*>? = PopupStep.FINAL_CHOICE

    override fun getDefaultOptionIndex(): Int = defaultOptionIndex

    fun setDefaultOptionIndex(index: Int) {
        defaultOptionIndex = index
    }
}
