/*
 * Base class for settings providers whose page is offered only while simplified onboarding is off.
 */
package com.github.sollerex.cod3.settings

import com.github.sollerex.cod3.features.FeatureFlags
import com.intellij.openapi.options.ConfigurableProvider

abstract class HiddenInSimplifiedModeConfigurableProvider : ConfigurableProvider() {
    /**
     * Declared final so subclasses cannot show their page in simplified mode.
     */
    final override fun canCreateConfigurable(): Boolean {
        return !FeatureFlags.simplifiedChatOnboardingEnabled()
    }
}
