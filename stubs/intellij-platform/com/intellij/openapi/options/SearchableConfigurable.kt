// Stand-in for the IntelliJ Platform (the host, which can't be had here): SearchableConfigurable with the members Cod3 calls.
package com.intellij.openapi.options

/** A page with a stable [getId], by which the Settings dialog can be opened at it. */
interface SearchableConfigurable : Configurable {
    fun getId(): String

    /** A page that groups child pages; without own content, selecting it shows the first child. */
    interface Parent : SearchableConfigurable, Configurable.Composite {
        fun hasOwnContent(): Boolean = false
    }
}
