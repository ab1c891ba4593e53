// Stand-in for the IntelliJ Platform (the host, which can't be had here): PopupStep, the model behind a list popup.
package com.intellij.openapi.ui.popup

interface PopupStep<T> {
    fun getTitle(): String?

    /** Called when [selectedValue] is picked; returns the next step, or [FINAL_CHOICE] to close. */
    fun onChosen(selectedValue: T, finalChoice: Boolean): PopupStep<*>?

    fun isSelectable(value: T): Boolean = true

    fun canceled() {}

    companion object {
        @JvmField
        val FINAL_CHOICE: PopupStep<*>? = null
    }
}
