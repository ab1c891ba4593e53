/*
 * Supplies a new ChatAgentsConfigurable each time this provider is asked.
 */
package com.github.sollerex.cod3.settings

import com.intellij.openapi.options.Configurable

class ChatAgentsConfigurableProvider : HiddenInSimplifiedModeConfigurableProvider() {
  override fun createConfigurable(): Configurable = ChatAgentsConfigurable()
}
