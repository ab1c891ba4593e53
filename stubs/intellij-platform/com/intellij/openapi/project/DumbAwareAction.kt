// Stand-in for the IntelliJ Platform (the host, which can't be had here): DumbAwareAction with the constructor forms Cod3 calls.
package com.intellij.openapi.project

import com.intellij.openapi.actionSystem.AnAction
import javax.swing.Icon

abstract class DumbAwareAction(
    text: String? = null,
    description: String? = null,
    icon: Icon? = null,
) : AnAction(text, description, icon), DumbAware
