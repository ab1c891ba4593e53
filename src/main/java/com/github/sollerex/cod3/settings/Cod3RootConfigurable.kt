/*
 * Top-level settings node with no page of its own. Apply, reset and dispose do nothing, and it is
 * never modified. Its child pages are chosen from a feature flag.
 */
package com.github.sollerex.cod3.settings

import com.github.sollerex.cod3.features.FeatureFlags
import com.github.sollerex.cod3.util.Branding
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.SearchableConfigurable
import javax.swing.JComponent

/** Groups plugin settings under a single parent. */
class Cod3RootConfigurable : SearchableConfigurable.Parent {
  override fun getId(): String = "cod3.settings"

  override fun getDisplayName(): String = Branding.name

  override fun createComponent(): JComponent? = null

  override fun isModified(): Boolean = false

  override fun apply() = Unit

  override fun reset() = Unit

  override fun disposeUIResources() = Unit

  override fun hasOwnContent(): Boolean = false

  /**
   * Each call builds new page instances. With the simplified-onboarding flag on, only three pages
   * are listed; otherwise all eight are listed, in this order.
   */
  override fun getConfigurables(): Array<Configurable> =
    if (FeatureFlags.simplifiedChatOnboardingEnabled()) {
      arrayOf(GeneralConfigurable(), AgentsConfigurable(), ToolsMcpConfigurable())
    } else {
      arrayOf(
        GeneralConfigurable(),
        AccountConfigurable(),
        ChatAgentsConfigurable(),
        AgentsConfigurable(),
        CompletionConfigurable(),
        ModelsConfigurable(),
        IndexingConfigurable(),
        ToolsMcpConfigurable(),
      )
    }
}
