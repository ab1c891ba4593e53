/*
 * Holds the inline completion controls for whichever settings page embeds them. build creates the
 * controls and lays them out inside the caller's panel; isModified, apply and reset then compare,
 * write and reload the same PluginSettingsState fields. build must run before the other three,
 * since they read the lateinit controls it creates. build reads the constructor's settings, while
 * the other three work on the instance they are given. Values are normalised the same way when
 * shown and when stored: text is trimmed, a blank model becomes DEFAULT_MODEL and the provider is
 * lowercased and kept within PROVIDERS, so a page that was just applied compares as unmodified.
 */
package com.github.sollerex.cod3.settings

import com.github.sollerex.cod3.MyBundle
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBPasswordField
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Panel
import java.util.Locale
import javax.swing.JList
import javax.swing.JSpinner
import javax.swing.SpinnerNumberModel

/**
 * The inline code completion settings: on/off, provider, model, FIM, key, URL and the Ollama port.
 * Used by the Completion page and, in simplified mode, by the General page.
 */
class CompletionSettingsSection(
    private val settings: PluginSettingsState,
) {
    /**
     * Assigned in build; isModified, apply and reset throw if they are called before it.
     */
    private lateinit var enabledCheckbox: JBCheckBox
    private lateinit var providerCombo: ComboBox<String>
    private lateinit var modelField: JBTextField
    private lateinit var useFimCheckbox: JBCheckBox
    private lateinit var apiKeyField: JBPasswordField
    private lateinit var apiUrlField: JBTextField
    private lateinit var ollamaPortSpinner: JSpinner

    fun build(panel: Panel) {
        enabledCheckbox = JBCheckBox(MyBundle.message("settings.completion.enable")).apply {
            isSelected = settings.codeCompletionEnabled
        }
        // Offers only PROVIDERS, and storedProvider maps the saved value onto one of them, so the
        // combo never opens on an item outside its list.
        providerCombo = ComboBox(PROVIDERS.toTypedArray()).apply {
            selectedItem = storedProvider(settings)
            renderer = object : SimpleListCellRenderer<String>() {
                override fun customize(
                    list: JList<out String>,
                    value: String?,
                    index: Int,
                    selected: Boolean,
                    hasFocus: Boolean
                ) {
                    // The display text comes from the bundle key
                    // settings.completion.provider.<name>; for example, "ollama" reads
                    // settings.completion.provider.ollama, while the item value stays the plain
                    // name.
                    text = value?.let { MyBundle.message("settings.completion.provider.$it") } ?: ""
                }
            }
        }
        // A blank saved model shows the default, matching how apply stores an empty field.
        modelField = JBTextField(settings.codeCompletionModelId.ifBlank { DEFAULT_MODEL }, 30)
        useFimCheckbox = JBCheckBox(MyBundle.message("settings.completion.useFim")).apply {
            isSelected = settings.codeCompletionUseFim
        }
        apiKeyField = JBPasswordField().apply {
            columns = 30
            text = settings.codeCompletionApiKey
        }
        apiUrlField = JBTextField(settings.codeCompletionApiUrl, 40)
        // Clamped to the model's 1..65535 range, because SpinnerNumberModel rejects an initial
        // value outside its min and max; a stored 0, for example, shows as 1.
        ollamaPortSpinner = JSpinner(SpinnerNumberModel(settings.ollamaPort.coerceIn(1, 65535), 1, 65535, 1))

        panel.group(MyBundle.message("settings.completion.group.completion")) {
            row { cell(enabledCheckbox) }
            row(MyBundle.message("settings.indexing.row.provider")) {
                cell(providerCombo).align(AlignX.LEFT)
            }
            row(MyBundle.message("settings.chatAgents.row.model")) {
                cell(modelField).align(AlignX.FILL)
            }
            row { cell(useFimCheckbox) }.comment(MyBundle.message("settings.completion.comment.useFim"))
            row(MyBundle.message("settings.models.row.apiKey")) {
                cell(apiKeyField).align(AlignX.FILL)
            }.comment(MyBundle.message("settings.completion.comment.apiKey"))
            row(MyBundle.message("settings.models.row.baseUrl")) {
                cell(apiUrlField).align(AlignX.FILL)
            }.comment(MyBundle.message("settings.completion.comment.baseUrl"))
            row(MyBundle.message("settings.completion.row.ollamaPort")) {
                cell(ollamaPortSpinner)
            }.comment(MyBundle.message("settings.completion.comment.ollamaPort"))
        }
    }

    fun isModified(settings: PluginSettingsState): Boolean {
        // Text is compared trimmed and the model after both sides fall back to the default, the
        // same way apply stores them, so an untouched page never counts as modified.
        return enabledCheckbox.isSelected != settings.codeCompletionEnabled ||
            selectedProvider() != storedProvider(settings) ||
            modelField.text.trim().ifEmpty { DEFAULT_MODEL } != settings.codeCompletionModelId.ifBlank { DEFAULT_MODEL } ||
            useFimCheckbox.isSelected != settings.codeCompletionUseFim ||
            String(apiKeyField.password).trim() != settings.codeCompletionApiKey ||
            apiUrlField.text.trim() != settings.codeCompletionApiUrl ||
            ollamaPortSpinner.value as Int != settings.ollamaPort
    }

    fun apply(settings: PluginSettingsState) {
        settings.codeCompletionEnabled = enabledCheckbox.isSelected
        // Always writes a lowercase name from PROVIDERS, so applying the page replaces an odd
        // stored value such as " Ollama " with "ollama".
        settings.codeCompletionProvider = selectedProvider()
        // An emptied field stores DEFAULT_MODEL rather than a blank string.
        settings.codeCompletionModelId = modelField.text.trim().ifEmpty { DEFAULT_MODEL }
        settings.codeCompletionUseFim = useFimCheckbox.isSelected
        // The password field hands back a char array, which is turned into a String so it can be
        // trimmed before storing.
        settings.codeCompletionApiKey = String(apiKeyField.password).trim()
        settings.codeCompletionApiUrl = apiUrlField.text.trim()
        // The cast holds because the spinner model was built from Int arguments, so its value is
        // an Integer.
        settings.ollamaPort = ollamaPortSpinner.value as Int
    }

    fun reset(settings: PluginSettingsState) {
        enabledCheckbox.isSelected = settings.codeCompletionEnabled
        providerCombo.selectedItem = storedProvider(settings)
        modelField.text = settings.codeCompletionModelId.ifBlank { DEFAULT_MODEL }
        useFimCheckbox.isSelected = settings.codeCompletionUseFim
        apiKeyField.text = settings.codeCompletionApiKey
        apiUrlField.text = settings.codeCompletionApiUrl
        // Clamped as in build, so the spinner shows a value inside its 1..65535 range even if the
        // stored port is outside it.
        ollamaPortSpinner.value = settings.ollamaPort.coerceIn(1, 65535)
    }

    /**
     * Falls back to "openai" when the combo has no String selected.
     */
    private fun selectedProvider(): String = providerCombo.selectedItem as? String ?: PROVIDERS.first()

    /**
     * The resolver matches the provider ignoring case and treats anything else as OpenAI, so an
     * unknown stored value shows, and compares, as "openai".
     */
    private fun storedProvider(settings: PluginSettingsState): String =
        settings.codeCompletionProvider.trim().lowercase(Locale.ROOT).takeIf { it in PROVIDERS } ?: PROVIDERS.first()

    companion object {
        /** The names ProviderConfigResolver.resolveForCompletion knows; the first is its fallback. */
        private val PROVIDERS = listOf("openai", "ollama", "deepseek", "codestral", "mistral")
        // Used both when a blank stored model is shown and when an emptied field is stored, so the
        // two sides of isModified fall back to the same value.
        private const val DEFAULT_MODEL = "gpt-4o-mini"
    }
}
