/*
 * Supplies the indexing settings page, which its base class hides whenever simplified onboarding
 * is on.
 */
package com.github.sollerex.cod3.settings

import com.intellij.openapi.options.Configurable

class IndexingConfigurableProvider : HiddenInSimplifiedModeConfigurableProvider() {
    override fun createConfigurable(): Configurable = IndexingConfigurable()
}
