// Stand-in for the IntelliJ Platform (the host, which can't be had here): the UI DSL's panel { } entry point.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.impl.PanelImpl

/** Builds a [DialogPanel] from the rows and groups declared in [init]. */
fun panel(init: Panel.() -> Unit): DialogPanel {
    val model = PanelImpl()
    model.init()
    val result = DialogPanel(null)
    model.layoutInto(result)
    return result
}
