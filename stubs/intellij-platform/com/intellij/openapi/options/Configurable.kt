// Stand-in for the IntelliJ Platform (the host, which can't be had here): Configurable with the members Cod3 calls.
package com.intellij.openapi.options

import javax.swing.JComponent

/**
 * One page of the Settings dialog. The dialog calls [createComponent] once when the page is first
 * shown and [reset] right after it; [isModified] drives the Apply button; [apply] stores the page;
 * [disposeUIResources] runs when the dialog closes.
 */
interface Configurable {
    fun getDisplayName(): String

    fun createComponent(): JComponent?

    fun isModified(): Boolean

    @Throws(ConfigurationException::class)
    fun apply()

    fun reset() {}

    fun disposeUIResources() {}

    /** A page with child pages, listed under it in the Settings tree. */
    interface Composite {
        fun getConfigurables(): Array<Configurable>
    }
}
