// Stand-in for the IntelliJ Platform (the host, which can't be had here): JBPopup with the members Cod3 calls.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.ui.awt.RelativePoint
import java.awt.Component
import java.awt.Dimension
import javax.swing.JComponent

/** A lightweight window showing [content] over the IDE window until it is cancelled. */
interface JBPopup : Disposable {
    /** Shows the popup with its top-left corner at [point]. */
    fun show(point: RelativePoint)

    /** Shows the popup just below [component], left edges aligned. */
    fun showUnderneathOf(component: Component)

    /** Shows the popup under the caret (or selection end) of the data context's editor, else under the focused component. */
    fun showInBestPositionFor(dataContext: DataContext)

    /** Shows the popup centred over [component]. */
    fun showInCenterOf(component: Component)

    /** Closes the popup; listeners get onClosed with isOk false. */
    fun cancel()

    fun addListener(listener: JBPopupListener)

    val isVisible: Boolean

    val isDisposed: Boolean

    val content: JComponent

    var size: Dimension
}
