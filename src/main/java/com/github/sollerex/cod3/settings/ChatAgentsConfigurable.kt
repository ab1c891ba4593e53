/*
 * Builds the chat and agent settings page as a Swing form laid out with the Kotlin UI DSL and
 * bound to the shared settings object. createComponent must run before the other overrides, since
 * it creates every control, seeds each from the stored settings and then assembles the grouped
 * panel. isModified compares the controls with the stored values. apply writes them back, keeps
 * the minimum completion iterations no higher than the maximum tool iterations, and reports a
 * metric. reset copies the stored values back into the controls.
 */
package com.github.sollerex.cod3.settings

import com.github.sollerex.cod3.MyBundle
import com.github.sollerex.cod3.koog.KoogModelCatalog
import com.github.sollerex.cod3.services.metrics.Metric
import com.github.sollerex.cod3.ui.components.combo.ModelComboBox
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import java.awt.Dimension
import javax.swing.JComponent
import javax.swing.JSpinner
import javax.swing.SpinnerNumberModel

/**
 * Hands the base class a settings id and a localized display name; all reads and writes go through
 * the inherited settings object.
 */
class ChatAgentsConfigurable : BaseCod3Configurable(
    "cod3.settings.chat",
    MyBundle.message("settings.chatAgents.displayName")
) {
    /**
     * Every control is lateinit and assigned only in createComponent, so calling isModified, apply
     * or reset earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var blockedCommandsField: JBTextField
    private lateinit var koogModelCombo: ComboBox<KoogModelCatalog.Entry>
    /**
     * Typed as a plain JComponent and only placed in the panel; isModified, apply and reset never
     * read it, so this page's apply saves nothing from it.
     */
    private lateinit var chatModelSelector: JComponent
    private lateinit var systemPromptArea: JBTextArea
    private lateinit var verboseAgentLoggingCheckbox: JBCheckBox
    private lateinit var compressionThresholdSpinner: JSpinner
    private lateinit var keepRecentMessagesSpinner: JSpinner
    private lateinit var maxToolIterationsSpinner: JSpinner
    private lateinit var minCompletionIterationsSpinner: JSpinner
    private lateinit var enableAutoContextCheckbox: JBCheckBox
    private lateinit var webSearchUrlField: JBTextField
    private lateinit var webSearchApiKeyField: JBTextField
    private lateinit var benchmarkModeCheckbox: JBCheckBox

    override fun createComponent(): JComponent {
        // Runs before any stored value is read to seed the controls below.
        settings.ensureMcpServersMigrated()
        chatModelSelector = ModelComboBox()
        blockedCommandsField = JBTextField(settings.blockedCommands, 40)
        koogModelCombo = createKoogModelComboBox(settings.koogModelId)
        systemPromptArea = JBTextArea(settings.koogSystemPrompt, 6, 50)
        verboseAgentLoggingCheckbox = JBCheckBox(MyBundle.message("settings.chatAgents.verboseLogging")).apply {
            isSelected = settings.verboseAgentLogging
        }
        compressionThresholdSpinner =
            JSpinner(SpinnerNumberModel(settings.historyCompressionThreshold, 10, 100, 5))
        keepRecentMessagesSpinner =
            JSpinner(SpinnerNumberModel(settings.historyKeepRecentMessages, 2, 20, 1))
        // SpinnerNumberModel rejects an initial value outside its bounds, so the stored value is
        // clamped to 5..500 first. A stored 1000 shows as 500, and isModified then reports a
        // change (500 != 1000), so the next apply saves 500.
        maxToolIterationsSpinner =
            JSpinner(SpinnerNumberModel(settings.maxToolIterations.coerceIn(5, 500), 5, 500, 10))
        // Same clamping for the 1..500 range: a stored 0 is shown as 1 and counts as modified
        // until applied.
        minCompletionIterationsSpinner =
            JSpinner(SpinnerNumberModel(settings.minAgentIterationsBeforeComplete.coerceIn(1, 500), 1, 500, 1))
        enableAutoContextCheckbox = JBCheckBox(MyBundle.message("settings.chatAgents.autoAttachFiles")).apply {
            isSelected = settings.enableAutoContextFiles
        }
        webSearchUrlField = JBTextField(settings.webSearchUrl, 40)
        webSearchApiKeyField = JBTextField(settings.webSearchApiKey, 40)
        benchmarkModeCheckbox = JBCheckBox(MyBundle.message("settings.chatAgents.enableBenchmarkMode")).apply {
            isSelected = settings.benchmarkModeEnabled
        }

        registerModelCatalogListener()

        return panel {
            group(MyBundle.message("settings.chatAgents.group.chat")) {
                row(MyBundle.message("settings.chatAgents.row.model")) {
                    cell(chatModelSelector).align(AlignX.FILL)
                }
            }
            group(MyBundle.message("settings.chatAgents.group.agents")) {
                row(MyBundle.message("settings.chatAgents.row.agentModel")) {
                    cell(koogModelCombo).align(AlignX.FILL)
                }
                row(MyBundle.message("settings.chatAgents.row.blockedCommands")) {
                    cell(blockedCommandsField).align(AlignX.FILL)
                }
                row(MyBundle.message("settings.chatAgents.row.systemPrompt")) {
                    cell(JBScrollPane(systemPromptArea).apply {
                        // A preferred width of 0 leaves the width to AlignX.FILL, while the
                        // heights give the six-row text area room to scroll instead of collapsing.
                        preferredSize = Dimension(0, 140)
                        minimumSize = Dimension(0, 120)
                    }).align(AlignX.FILL)
                    // Only replaces the text in the area. The stored prompt changes on apply, and
                    // isModified sees the difference until then.
                    button(MyBundle.message("settings.chatAgents.button.reset")) {
                        systemPromptArea.text = PluginSettingsState.defaultKoogSystemPrompt()
                    }
                }.comment(MyBundle.message("settings.chatAgents.comment.systemPrompt"))
                row {
                    cell(verboseAgentLoggingCheckbox)
                }
            }
            group(MyBundle.message("settings.chatAgents.group.contextManagement")) {
                row(MyBundle.message("settings.chatAgents.row.maxToolIterations")) {
                    cell(maxToolIterationsSpinner)
                }.comment(
                    MyBundle.message("settings.chatAgents.comment.maxToolIterations")
                )
                row(MyBundle.message("settings.chatAgents.row.minCompletionIterations")) {
                    cell(minCompletionIterationsSpinner)
                }.comment(
                    MyBundle.message("settings.chatAgents.comment.minCompletionIterations")
                )
                row(MyBundle.message("settings.chatAgents.row.historyCompressionThreshold")) {
                    cell(compressionThresholdSpinner)
                }.comment(
                    MyBundle.message("settings.chatAgents.comment.historyCompressionThreshold")
                )
                row(MyBundle.message("settings.chatAgents.row.keepRecentMessages")) {
                    cell(keepRecentMessagesSpinner)
                }.comment(
                    MyBundle.message("settings.chatAgents.comment.keepRecentMessages")
                )
                row {
                    cell(enableAutoContextCheckbox)
                }
            }
            group(MyBundle.message("settings.chatAgents.group.webSearch")) {
                row(MyBundle.message("settings.chatAgents.row.apiUrl")) {
                    cell(webSearchUrlField).align(AlignX.FILL)
                }.comment(MyBundle.message("settings.chatAgents.comment.apiUrl"))
                row(MyBundle.message("settings.chatAgents.row.apiKey")) {
                    cell(webSearchApiKeyField).align(AlignX.FILL)
                }
            }
            collapsibleGroup(MyBundle.message("settings.chatAgents.group.developer")) {
                row {
                    cell(benchmarkModeCheckbox)
                }.comment(MyBundle.message("settings.chatAgents.comment.benchmarkMode"))
            }
        }
    }

    /**
     * Text fields are compared after trim because apply stores trimmed text. A field holding " rm
     * " against a stored "rm" is therefore not a change.
     */
    override fun isModified(): Boolean {
        return blockedCommandsField.text.trim() != settings.blockedCommands ||
            // An empty combo keeps the stored id on apply, so it is no change.
            ((koogModelCombo.selectedItem as? KoogModelCatalog.Entry)?.id ?: settings.koogModelId) != settings.koogModelId ||
            systemPromptArea.text.trim() != settings.koogSystemPrompt ||
            verboseAgentLoggingCheckbox.isSelected != settings.verboseAgentLogging ||
            (compressionThresholdSpinner.value as Int) != settings.historyCompressionThreshold ||
            (keepRecentMessagesSpinner.value as Int) != settings.historyKeepRecentMessages ||
            (maxToolIterationsSpinner.value as Int) != settings.maxToolIterations ||
            (minCompletionIterationsSpinner.value as Int) != settings.minAgentIterationsBeforeComplete ||
            enableAutoContextCheckbox.isSelected != settings.enableAutoContextFiles ||
            webSearchUrlField.text.trim() != settings.webSearchUrl ||
            webSearchApiKeyField.text.trim() != settings.webSearchApiKey ||
            benchmarkModeCheckbox.isSelected != settings.benchmarkModeEnabled
    }

    /**
     * useKoogAgents is forced to true on every apply, although no control on this page shows it.
     * The spinner casts hold because each SpinnerNumberModel was built from Int arguments.
     */
    override fun apply() {
        settings.useKoogAgents = true
        settings.blockedCommands = blockedCommandsField.text.trim()
        val selectedModelId = (koogModelCombo.selectedItem as? KoogModelCatalog.Entry)?.id
            ?: settings.koogModelId
        settings.koogModelId = selectedModelId
        settings.koogSystemPrompt = systemPromptArea.text.trim()
        settings.verboseAgentLogging = verboseAgentLoggingCheckbox.isSelected
        settings.historyCompressionThreshold = compressionThresholdSpinner.value as Int
        settings.historyKeepRecentMessages = keepRecentMessagesSpinner.value as Int
        settings.maxToolIterations = maxToolIterationsSpinner.value as Int
        // Runs after maxToolIterations is saved, so the clamp uses the new maximum. With a maximum
        // of 50 and a minimum spinner at 80, the stored minimum becomes 50. The spinner still
        // shows 80, so isModified stays true (80 != 50) until reset.
        settings.minAgentIterationsBeforeComplete =
            (minCompletionIterationsSpinner.value as Int)
                .coerceAtMost(settings.maxToolIterations)
        settings.enableAutoContextFiles = enableAutoContextCheckbox.isSelected
        settings.webSearchUrl = webSearchUrlField.text.trim()
        settings.webSearchApiKey = webSearchApiKeyField.text.trim()
        settings.benchmarkModeEnabled = benchmarkModeCheckbox.isSelected
        // When metricService() returns null, no metric is sent and apply still completes. The
        // value string looks like "autoContext=true;benchmark=false".
        metricService()?.collect(
            Metric.MetricID.SETTINGS_CHAT_APPLY,
            mapOf(
                Metric.MetricParams.SECTION.key to "chat_agents",
                Metric.MetricParams.VALUE.key to "autoContext=${settings.enableAutoContextFiles};benchmark=${settings.benchmarkModeEnabled}"
            )
        )
    }

    /**
     * Restores every control from the stored settings, which discards unsaved edits.
     */
    override fun reset() {
        blockedCommandsField.text = settings.blockedCommands
        // If the stored id is missing from the catalog, the first entry is selected instead. Its
        // id then differs from the stored one, so isModified reports a change and apply would
        // store that entry's id. An empty catalog selects null, which isModified and apply treat
        // as keeping the stored id.
        val selectedModel = KoogModelCatalog.availableModels
            .firstOrNull { it.id == settings.koogModelId }
            ?: KoogModelCatalog.availableModels.firstOrNull()
        koogModelCombo.selectedItem = selectedModel
        systemPromptArea.text = settings.koogSystemPrompt
        verboseAgentLoggingCheckbox.isSelected = settings.verboseAgentLogging
        compressionThresholdSpinner.value = settings.historyCompressionThreshold
        keepRecentMessagesSpinner.value = settings.historyKeepRecentMessages
        maxToolIterationsSpinner.value = settings.maxToolIterations
        minCompletionIterationsSpinner.value = settings.minAgentIterationsBeforeComplete
        enableAutoContextCheckbox.isSelected = settings.enableAutoContextFiles
        webSearchUrlField.text = settings.webSearchUrl
        webSearchApiKeyField.text = settings.webSearchApiKey
        benchmarkModeCheckbox.isSelected = settings.benchmarkModeEnabled
    }

}
