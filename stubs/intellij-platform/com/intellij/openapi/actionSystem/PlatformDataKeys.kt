// Stand-in for the IntelliJ Platform (the host, which can't be had here): PlatformDataKeys with the key the host's popups use to find where they were asked for.
package com.intellij.openapi.actionSystem

import java.awt.Component

object PlatformDataKeys {
    /** The component a DataManager context was made for (DataManager.getDataContext(component)). */
    @JvmField
    val CONTEXT_COMPONENT: DataKey<Component> = DataKey.create("contextComponent")
}
