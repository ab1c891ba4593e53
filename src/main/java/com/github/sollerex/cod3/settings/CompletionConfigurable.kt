/*
 * Settings page that hands its form state to CompletionSettingsSection and reports a metric on
 * apply. createComponent must run before isModified, apply or reset, because the section is set up
 * late there.
 */
package com.github.sollerex.cod3.settings

import com.github.sollerex.cod3.MyBundle
import com.github.sollerex.cod3.services.metrics.Metric
import com.intellij.ui.dsl.builder.panel
import javax.swing.JComponent

class CompletionConfigurable :
  BaseCod3Configurable(
    "cod3.settings.completion",
    MyBundle.message("settings.completion.displayName"),
  ) {

  private lateinit var completionSettingsSection: CompletionSettingsSection

  override fun createComponent(): JComponent {
    completionSettingsSection = CompletionSettingsSection(settings)
    return panel { completionSettingsSection.build(this) }
  }

  override fun isModified(): Boolean = completionSettingsSection.isModified(settings)

  override fun apply() {
    completionSettingsSection.apply(settings)
    // Values are read back from settings after apply, so the metric records the saved state. VALUE
    // packs two flags, for example "enabled=true;fim=false".
    metricService()?.collect(
      Metric.MetricID.SETTINGS_COMPLETION_APPLY,
      mapOf(
        Metric.MetricParams.SECTION.key to "completion",
        Metric.MetricParams.PROVIDER.key to settings.codeCompletionProvider,
        Metric.MetricParams.MODEL.key to settings.codeCompletionModelId,
        Metric.MetricParams.VALUE.key to
          "enabled=${settings.codeCompletionEnabled};fim=${settings.codeCompletionUseFim}",
      ),
    )
  }

  override fun reset() {
    completionSettingsSection.reset(settings)
  }
}
