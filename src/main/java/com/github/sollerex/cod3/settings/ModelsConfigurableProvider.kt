/*
 * Supplies the models settings page, hidden whenever simplified onboarding is on.
 */
package com.github.sollerex.cod3.settings

import com.intellij.openapi.options.Configurable

class ModelsConfigurableProvider : HiddenInSimplifiedModeConfigurableProvider() {
    override fun createConfigurable(): Configurable = ModelsConfigurable()
}
