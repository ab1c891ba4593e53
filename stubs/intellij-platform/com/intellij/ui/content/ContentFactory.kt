// Stand-in for the IntelliJ Platform (the host, which can't be had here): ContentFactory with the members Cod3's factory uses.
package com.intellij.ui.content

import com.intellij.standin.StandInContent
import javax.swing.JComponent
import javax.swing.JPanel

/** Makes tool window contents. */
interface ContentFactory {
    /** [isLockable] is accepted for the call form; stand-in contents aren't pinned. */
    fun createContent(component: JComponent?, displayName: String?, isLockable: Boolean): Content

    companion object {
        private val instance: ContentFactory = object : ContentFactory {
            override fun createContent(component: JComponent?, displayName: String?, isLockable: Boolean): Content =
                StandInContent(component ?: JPanel(), displayName)
        }

        @JvmStatic
        fun getInstance(): ContentFactory = instance
    }
}
