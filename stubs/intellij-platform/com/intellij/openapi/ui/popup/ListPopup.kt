// Stand-in for the IntelliJ Platform (the host, which can't be had here): ListPopup, a popup that lets the user pick from a list.
package com.intellij.openapi.ui.popup

interface ListPopup : JBPopup {
    val listStep: ListPopupStep<*>
}
