/*
 * Builds the general settings page and keeps it in step with the shared settings object, with the
 * simplified onboarding flag choosing one of two layouts. With the flag on, building, change
 * checks, saving and resetting go to the provider and completion sections. With it off, the page
 * uses its own checkbox and two dropdowns. Both layouts include the metrics section. The other
 * methods read lateinit fields that createComponent assigns, and each reads the flag again, so the
 * flag must give the same answer across these calls.
 */
package com.github.sollerex.cod3.settings

import com.github.sollerex.cod3.MyBundle
import com.github.sollerex.cod3.features.FeatureFlags
import com.github.sollerex.cod3.services.metrics.Metric
import com.github.sollerex.cod3.services.metrics.MetricService
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import javax.swing.JComponent

class GeneralConfigurable : BaseCod3Configurable(
    configurableId = "cod3.settings.general",
    configurableName = MyBundle.message("settings.general.displayName")
) {
    /**
     * Plain-layout widgets, assigned only when createComponent runs with the flag off.
     */
    private lateinit var richMarkdownCheckbox: JBCheckBox
    private lateinit var retryQuantityDropdown: ComboBox<Int>
    private lateinit var indexingStepsDropdown: ComboBox<Int>
    /**
     * Simplified-layout sections, assigned only when createComponent runs with the flag on.
     */
    private lateinit var completionSettingsSection: CompletionSettingsSection
    private lateinit var providerSettingsSection: SimplifiedProviderSettingsSection
    /**
     * Built and refreshed in both layouts.
     */
    private lateinit var metricsSettingsSection: MetricsSettingsSection

    override fun createComponent(): JComponent {
        // Created before the branch so both layouts can add it.
        metricsSettingsSection = MetricsSettingsSection("general")

        // The early return leaves the plain-layout widgets unassigned.
        if (FeatureFlags.simplifiedChatOnboardingEnabled()) {
            providerSettingsSection = SimplifiedProviderSettingsSection(settings)
            completionSettingsSection = CompletionSettingsSection(settings)
            return panel {
                providerSettingsSection.build(this)
                completionSettingsSection.build(this)
                metricsSettingsSection.build(this)
            }
        }

        richMarkdownCheckbox = JBCheckBox(MyBundle.message("settings.general.enableRichMarkdown")).apply {
            isSelected = settings.richMarkdownEnabled
            toolTipText = MyBundle.message("settings.general.enableRichMarkdown.tooltip")
        }
        // Choices are fixed at 1, 3, 5, 10 and 20, with the stored value preselected.
        retryQuantityDropdown = ComboBox(arrayOf(1, 3, 5, 10, 20)).apply {
            item = settings.retryQuantity
        }
        // Choices are fixed at 1, 2 and 3, with the stored value preselected.
        indexingStepsDropdown = ComboBox(arrayOf(1, 2, 3)).apply {
            item = settings.indexingSteps
        }

        return panel {
            group(MyBundle.message("settings.general.group.general")) {
                row { cell(richMarkdownCheckbox) }
                row(MyBundle.message("settings.general.row.retryCount")) { cell(retryQuantityDropdown).align(AlignX.LEFT) }
                row(MyBundle.message("settings.general.row.indexingSteps")) { cell(indexingStepsDropdown).align(AlignX.LEFT) }
            }
            metricsSettingsSection.build(this)
        }
    }

    /**
     * Reports unsaved edits by comparing widgets against stored settings; the metrics section is
     * never consulted.
     */
    override fun isModified(): Boolean {
        if (FeatureFlags.simplifiedChatOnboardingEnabled()) {
            return providerSettingsSection.isModified(settings) || completionSettingsSection.isModified(settings)
        }

        // Any one difference is enough; for example, unticking the checkbox while the setting is
        // true returns true.
        return richMarkdownCheckbox.isSelected != settings.richMarkdownEnabled ||
            retryQuantityDropdown.item != settings.retryQuantity ||
            indexingStepsDropdown.item != settings.indexingSteps
    }

    /**
     * Saves through whichever layout is active, then records a metric.
     */
    override fun apply() {
        if (FeatureFlags.simplifiedChatOnboardingEnabled()) {
            providerSettingsSection.apply(settings)
            completionSettingsSection.apply(settings)
            // When metricService() returns null, no metric is recorded, but the settings above are
            // already saved. The value string reads, for example,
            // "cloudruModels=2;yandexModels=1".
            metricService()?.collect(
                id = Metric.MetricID.SETTINGS_MODELS_APPLY,
                params = mapOf(
                    Metric.MetricParams.SECTION.key to "general",
                    Metric.MetricParams.PROVIDER.key to providerSettingsSection.selectedProviderId(),
                    Metric.MetricParams.VALUE.key to "cloudruModels=${providerSettingsSection.selectedCloudRuModelCount()};yandexModels=${providerSettingsSection.selectedYandexModelCount()}",
                ),
            )
            // Reads settings after the sections have applied, so the metric reports the saved
            // completion values.
            metricService()?.collect(
                id = Metric.MetricID.SETTINGS_COMPLETION_APPLY,
                params = mapOf(
                    Metric.MetricParams.SECTION.key to "general",
                    Metric.MetricParams.PROVIDER.key to settings.codeCompletionProvider,
                    Metric.MetricParams.MODEL.key to settings.codeCompletionModelId,
                    Metric.MetricParams.VALUE.key to "enabled=${settings.codeCompletionEnabled};fim=${settings.codeCompletionUseFim}",
                ),
            )
            // Returning here keeps the plain-layout path from touching its unassigned widgets.
            return
        }

        // Settings are written before the metric so that VALUE reports saved values, for example
        // "richMarkdown=true;retry=3;indexSteps=2".
        settings.richMarkdownEnabled = richMarkdownCheckbox.isSelected
        settings.retryQuantity = retryQuantityDropdown.item
        settings.indexingSteps = indexingStepsDropdown.item
        metricService()?.collect(
            id = Metric.MetricID.SETTINGS_GENERAL_APPLY,
            params = mapOf(
                Metric.MetricParams.SECTION.key to "general",
                Metric.MetricParams.VALUE.key to "richMarkdown=${settings.richMarkdownEnabled};retry=${settings.retryQuantity};indexSteps=${settings.indexingSteps}",
            ),
        )
    }

    /**
     * Reloads the widgets or sections from stored settings, discarding edits.
     */
    override fun reset() {
        if (FeatureFlags.simplifiedChatOnboardingEnabled()) {
            providerSettingsSection.reset(settings)
            completionSettingsSection.reset(settings)
            metricsSettingsSection.refresh()
            return
        }

        richMarkdownCheckbox.isSelected = settings.richMarkdownEnabled
        retryQuantityDropdown.item = settings.retryQuantity
        indexingStepsDropdown.item = settings.indexingSteps
        metricsSettingsSection.refresh()
    }
}
