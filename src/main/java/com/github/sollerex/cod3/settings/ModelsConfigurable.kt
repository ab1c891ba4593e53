/*
 * Builds and backs a settings page where the user enters credentials and endpoints for several
 * model providers and picks which catalog models each provider offers. createComponent fills text
 * fields from the stored settings and lays them out in one group per provider. It also adds
 * per-provider checkbox lists whose ticks live in selectedByProvider, not in the stored settings,
 * until apply. Model lists come from KoogModelCatalog through a snapshot that overlays the
 * current, unsaved field text on a copy of the stored state, so a refresh reflects edits made
 * before Apply. isModified, apply and reset compare, write back and restore both the fields and
 * the selections, and apply then starts a forced asynchronous catalog refresh and records a
 * metric.
 */
package com.github.sollerex.cod3.settings

import com.github.sollerex.cod3.MyBundle
import com.github.sollerex.cod3.koog.KoogModelCatalog
import com.github.sollerex.cod3.services.metrics.Metric
import com.github.sollerex.cod3.services.metrics.MetricService
import com.github.sollerex.cod3.ui.Icons
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.Dimension
import javax.swing.BoxLayout
import javax.swing.Icon
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.UIManager
import javax.swing.border.EmptyBorder

/**
 * Settings page registered under the id and display name passed to BaseCod3Configurable.
 * createComponent must run before isModified, apply or reset, because those three read the
 * lateinit fields without checking isInitialized.
 */
class ModelsConfigurable : BaseCod3Configurable(
    "cod3.settings.models",
    MyBundle.message("settings.models.displayName")
) {
    /**
     * Text fields are assigned only in createComponent. Of the methods here, only snapshotSettings
     * checks whether they are initialized.
     */
    private lateinit var openAiApiKeyField: JBTextField
    private lateinit var openAiApiUrlField: JBTextField

    private lateinit var openRouterApiKeyField: JBTextField
    private lateinit var openRouterApiUrlField: JBTextField
    private lateinit var openRouterRefererField: JBTextField
    private lateinit var openRouterTitleField: JBTextField

    private lateinit var anthropicApiKeyField: JBTextField
    private lateinit var anthropicApiUrlField: JBTextField
    private lateinit var anthropicApiVersionField: JBTextField

    private lateinit var googleApiKeyField: JBTextField
    private lateinit var googleApiUrlField: JBTextField

    private lateinit var cloudRuApiKeyField: JBTextField
    private lateinit var cloudRuApiUrlField: JBTextField

    private lateinit var gigaChatAuthKeyField: JBTextField
    private lateinit var gigaChatScopeField: JBTextField
    private lateinit var gigaChatApiUrlField: JBTextField
    private lateinit var gigaChatOAuthUrlField: JBTextField

    private lateinit var deepSeekApiKeyField: JBTextField
    private lateinit var codestralApiKeyField: JBTextField
    private lateinit var voyageApiKeyField: JBTextField

    /**
     * Working copy of the ticked model ids per provider. syncSelectedFromSettings fills it from
     * the stored settings, and only apply writes it back. Checkbox listeners mutate whichever set
     * instance was in the map when their list was built.
     */
    private val selectedByProvider = mutableMapOf<KoogModelCatalog.Provider, MutableSet<String>>()
    /**
     * Checkbox container per provider, registered by modelRow. A provider with no entry here is
     * skipped by reloadModelsForProvider.
     */
    private val modelPanels = mutableMapOf<KoogModelCatalog.Provider, JPanel>()
    /**
     * Status label per provider, written only when a reload runs with showStatus set.
     */
    private val refreshStatusLabels = mutableMapOf<KoogModelCatalog.Provider, JBLabel>()

    /**
     * Order matters here. Selections are synced first so the initial ticks match the stored
     * settings. Every field is assigned before snapshotSettings reads it. The panel DSL runs
     * modelRow for each provider before reloadAllModelLists, which would otherwise find no panels
     * and return early for every provider.
     */
    override fun createComponent(): JComponent {
        syncSelectedFromSettings()

        // Blank stored URLs, scope and version are shown as their built-in defaults, the same
        // values apply would save for an empty field. openAiApiUrlField and all key fields start
        // with the stored text as is.
        openAiApiKeyField = JBTextField(settings.openAIApiKey, 40)
        openAiApiUrlField = JBTextField(settings.openAIApiUrl, 40)

        openRouterApiKeyField = JBTextField(settings.openRouterApiKey, 40)
        openRouterApiUrlField = JBTextField(settings.openRouterApiUrl.ifBlank { "https://openrouter.ai" }, 40)
        openRouterRefererField = JBTextField(settings.openRouterReferer, 40)
        openRouterTitleField = JBTextField(settings.openRouterAppTitle, 40)

        anthropicApiKeyField = JBTextField(settings.claudeApiKey, 40)
        anthropicApiUrlField = JBTextField(settings.claudeApiUrl.ifBlank { "https://api.anthropic.com" }, 40)
        anthropicApiVersionField = JBTextField(settings.claudeApiVersion.ifBlank { "2023-06-01" }, 20)

        googleApiKeyField = JBTextField(settings.googleApiKey, 40)
        googleApiUrlField = JBTextField(settings.googleApiUrl.ifBlank { "https://generativelanguage.googleapis.com" }, 40)

        cloudRuApiKeyField = JBTextField(settings.cloudRuApiKey, 40)
        cloudRuApiUrlField =
            JBTextField(settings.cloudRuApiUrl.ifBlank { "https://foundation-models.api.cloud.ru" }, 40)

        gigaChatAuthKeyField = JBTextField(settings.gigaChatAuthKey, 40)
        gigaChatScopeField = JBTextField(settings.gigaChatScope.ifBlank { "GIGACHAT_API_PERS" }, 30)
        gigaChatApiUrlField =
            JBTextField(settings.gigaChatApiUrl.ifBlank { "https://gigachat.devices.sberbank.ru/api" }, 40)
        gigaChatOAuthUrlField = JBTextField(
            settings.gigaChatOAuthUrl.ifBlank { "https://ngw.devices.sberbank.ru:9443/api/v2/oauth" },
            40
        )

        deepSeekApiKeyField = JBTextField(settings.deepSeekApiKey, 40)
        codestralApiKeyField = JBTextField(settings.codestralApiKey, 40)
        voyageApiKeyField = JBTextField(settings.voyageApiKey, 40)

        // Each group has an icon header row, then its credential and endpoint rows, then the model
        // list and buttons added by modelRow. The last group has key rows only and no model list.
        val root = panel {
            group(MyBundle.message("settings.models.group.openai")) {
                row { labelWithIcon(this, MyBundle.message("settings.models.provider.openai"), Icons.openAI) }
                row(MyBundle.message("settings.models.row.apiKey")) { cell(openAiApiKeyField).align(AlignX.FILL) }
                row(MyBundle.message("settings.models.row.baseUrl")) { cell(openAiApiUrlField).align(AlignX.FILL) }
                modelRow(this, KoogModelCatalog.Provider.OPENAI)
            }

            group(MyBundle.message("settings.models.group.openRouter")) {
                row { labelWithIcon(this, MyBundle.message("settings.models.provider.openRouter"), Icons.openRouter) }
                row(MyBundle.message("settings.models.row.apiKey")) { cell(openRouterApiKeyField).align(AlignX.FILL) }
                row(MyBundle.message("settings.models.row.baseUrl")) { cell(openRouterApiUrlField).align(AlignX.FILL) }
                row(MyBundle.message("settings.models.row.httpRefererOptional")) { cell(openRouterRefererField).align(AlignX.FILL) }
                row(MyBundle.message("settings.models.row.xTitleOptional")) { cell(openRouterTitleField).align(AlignX.FILL) }
                modelRow(this, KoogModelCatalog.Provider.OPENROUTER)
            }

            group(MyBundle.message("settings.models.group.anthropic")) {
                row { labelWithIcon(this, MyBundle.message("settings.models.provider.anthropic"), Icons.anthropic) }
                row(MyBundle.message("settings.models.row.apiKey")) { cell(anthropicApiKeyField).align(AlignX.FILL) }
                row(MyBundle.message("settings.models.row.baseUrl")) { cell(anthropicApiUrlField).align(AlignX.FILL) }
                row(MyBundle.message("settings.models.row.apiVersion")) { cell(anthropicApiVersionField).align(AlignX.FILL) }
                modelRow(this, KoogModelCatalog.Provider.ANTHROPIC)
            }

            group(MyBundle.message("settings.models.group.googleGemini")) {
                row { labelWithIcon(this, MyBundle.message("settings.models.provider.googleGemini"), Icons.google) }
                row(MyBundle.message("settings.models.row.apiKey")) { cell(googleApiKeyField).align(AlignX.FILL) }
                row(MyBundle.message("settings.models.row.baseUrl")) { cell(googleApiUrlField).align(AlignX.FILL) }
                modelRow(this, KoogModelCatalog.Provider.GOOGLE)
            }

            group(MyBundle.message("settings.models.group.cloudRu")) {
                row { labelWithIcon(this, MyBundle.message("settings.models.provider.cloudRu"), Icons.cloudRu) }
                row(MyBundle.message("settings.models.row.apiKey")) { cell(cloudRuApiKeyField).align(AlignX.FILL) }
                row(MyBundle.message("settings.models.row.baseUrl")) { cell(cloudRuApiUrlField).align(AlignX.FILL) }
                modelRow(this, KoogModelCatalog.Provider.CLOUD_RU)
            }

            group(MyBundle.message("settings.models.group.gigaChat")) {
                row { labelWithIcon(this, MyBundle.message("settings.models.provider.gigaChat"), Icons.gigaChat) }
                row(MyBundle.message("settings.models.row.authKeyBasic")) { cell(gigaChatAuthKeyField).align(AlignX.FILL) }
                row(MyBundle.message("settings.models.row.scope")) { cell(gigaChatScopeField).align(AlignX.FILL) }
                row(MyBundle.message("settings.models.row.apiBaseUrl")) { cell(gigaChatApiUrlField).align(AlignX.FILL) }
                row(MyBundle.message("settings.models.row.oauthUrl")) { cell(gigaChatOAuthUrlField).align(AlignX.FILL) }
                modelRow(this, KoogModelCatalog.Provider.GIGACHAT)
            }

            group(MyBundle.message("settings.models.group.otherProviders")) {
                row(MyBundle.message("settings.models.row.deepSeekApiKey")) { cell(deepSeekApiKeyField).align(AlignX.FILL) }
                row(MyBundle.message("settings.models.row.codestralApiKey")) { cell(codestralApiKeyField).align(AlignX.FILL) }
                row(MyBundle.message("settings.models.row.voyageApiKey")) { cell(voyageApiKeyField).align(AlignX.FILL) }
            }.comment(MyBundle.message("settings.models.comment.fallbackOpenAi"))
        }

        // Uses a snapshot rather than settings so the fetch sees the field text. At this point
        // that text equals the stored values, except blank ones replaced by defaults.
        reloadAllModelLists(snapshotSettings())
        return root
    }

    /**
     * Adds two labels to the row: an empty one that carries only the icon, followed by the
     * provider name.
     */
    private fun labelWithIcon(row: Row, text: String, icon: Icon) {
        // A right inset of 6 scaled pixels separates the icon from the text label.
        row.label("").also { (it.component as JLabel).icon = icon }
            .apply { component.border = EmptyBorder(0, 0, 0, JBUI.scale(6)) }
        // The provider name is drawn half a point larger than the label's current font.
        row.label(text).apply {
            (component as JLabel).font = component.font.deriveFont(component.font.size2D + 0.5f)
        }
    }

    /**
     * Adds the model list, its action buttons and a status label for one provider to the given
     * panel. It records the list container and label in the maps so later reloads can find them by
     * provider.
     */
    private fun modelRow(panel: Panel, provider: KoogModelCatalog.Provider) {
        val modelsPanel = JPanel()
        modelsPanel.layout = BoxLayout(modelsPanel, BoxLayout.Y_AXIS)
        modelsPanel.border = JBUI.Borders.empty(4, 0)
        modelPanels[provider] = modelsPanel

        val statusLabel = JBLabel()
        // Falls back to the label's own colour if no disabled colour is returned.
        statusLabel.foreground = UIUtil.getLabelDisabledForeground() ?: statusLabel.foreground
        refreshStatusLabels[provider] = statusLabel

        val scroll = JBScrollPane(modelsPanel).apply {
            // Sizes go through JBUI.scale so the list keeps its proportions on scaled displays.
            preferredSize = Dimension(JBUI.scale(400), JBUI.scale(160))
            minimumSize = Dimension(JBUI.scale(320), JBUI.scale(120))
            border = JBUI.Borders.empty()
        }

        panel.row(MyBundle.message("settings.models.row.models")) {
            cell(scroll).align(AlignX.FILL)
        }.comment(MyBundle.message("settings.models.comment.selectModels"))

        panel.row {
            // Records the refresh metric with the provider name, then reloads from a fresh
            // snapshot so unsaved key and URL edits are used. It passes showStatus as true, so
            // only this button updates the status label.
            button(MyBundle.message("settings.models.button.refreshModels")) {
                metricService()?.collect(
                    Metric.MetricID.SETTINGS_MODELS_REFRESH,
                    mapOf(Metric.MetricParams.PROVIDER.key to provider.name),
                )
                reloadModelsForProvider(provider, snapshotSettings(), true)
            }
            // Select all and Clear also fetch the catalog again before rebuilding the list.
            button(MyBundle.message("settings.models.button.selectAll")) { selectAll(provider) }
            button(MyBundle.message("settings.models.button.clear")) { clearAll(provider) }
            cell(statusLabel).align(AlignX.RIGHT)
        }
    }

    /**
     * Fetches once and hands the grouped result to every provider. Providers without a registered
     * panel are ignored by the overload.
     */
    private fun reloadAllModelLists(snapshot: PluginSettingsState) {
        val grouped = fetchModels(snapshot)
        KoogModelCatalog.Provider.values().forEach { provider ->
            reloadModelsForProvider(provider, grouped)
        }
    }

    /**
     * Overload for a single provider that fetches the whole catalog from the snapshot and then
     * renders only this provider's part.
     */
    private fun reloadModelsForProvider(
        provider: KoogModelCatalog.Provider,
        snapshot: PluginSettingsState,
        showStatus: Boolean = false
    ) {
        val grouped = fetchModels(snapshot)
        reloadModelsForProvider(provider, grouped, showStatus)
    }

    /**
     * Rebuilds one provider's checkbox list from already grouped entries. When showStatus is set,
     * it also reports the outcome on the status label.
     */
    private fun reloadModelsForProvider(
        provider: KoogModelCatalog.Provider,
        grouped: Map<KoogModelCatalog.Provider, List<KoogModelCatalog.Entry>>,
        showStatus: Boolean = false
    ) {
        val modelsPanel = modelPanels[provider] ?: return
        // getOrPut creates a set for providers that syncSelectedFromSettings does not cover. The
        // checkboxes below capture this exact instance, so selectAll and clearAll, which replace
        // the set, must rebuild the list afterwards; otherwise the visible boxes would edit a set
        // that is no longer in the map.
        val selected = selectedByProvider.getOrPut(provider) { mutableSetOf() }
        // Rebuilding from scratch discards the old checkboxes together with their listeners.
        modelsPanel.removeAll()

        // Ids ticked earlier but absent from this list stay in the set; only what is shown is
        // limited to the loaded entries. For example, a selection of {a, b} with entries for a
        // only shows one ticked box, yet apply still saves both ids.
        val entries = grouped[provider].orEmpty().sortedBy { it.label }
        if (entries.isEmpty()) {
            modelsPanel.add(JBLabel(MyBundle.message("settings.models.noModelsLoaded")))
        } else {
            entries.forEach { entry ->
                val checkBox = JCheckBox("${entry.label} (${entry.id})", selected.contains(entry.id)).apply {
                    addActionListener {
                        if (isSelected) {
                            selected.add(entry.id)
                        } else {
                            selected.remove(entry.id)
                        }
                    }
                    toolTipText = entry.id
                }
                modelsPanel.add(checkBox)
            }
        }

        // Needed after removeAll and add on a container that is already shown, or the new boxes
        // would not be laid out and painted.
        modelsPanel.revalidate()
        modelsPanel.repaint()

        // For example, three entries give the loaded message with 3 in the disabled colour, while
        // zero entries give the not-loaded message in the error colour.
        if (showStatus) {
            val label = if (entries.isEmpty()) {
                MyBundle.message("settings.models.refreshStatus.notLoaded")
            } else {
                MyBundle.message("settings.models.refreshStatus.loaded", entries.size)
            }
            updateRefreshStatus(provider, label, isError = entries.isEmpty())
        }
    }

    /**
     * Calls the catalog with false as the second argument and groups the entries by provider. A
     * provider with no entries gets no key, which callers handle with orEmpty.
     */
    private fun fetchModels(snapshot: PluginSettingsState): Map<KoogModelCatalog.Provider, List<KoogModelCatalog.Entry>> {
        return KoogModelCatalog.refreshModelsNow(snapshot, false).groupBy { it.provider }
    }

    /**
     * Replaces the sets of the six listed providers with fresh mutable copies of the stored lists,
     * so edits never touch the stored collections before apply. Checkboxes already built still
     * hold the old sets until the next reload.
     */
    private fun syncSelectedFromSettings() {
        selectedByProvider[KoogModelCatalog.Provider.OPENAI] = settings.openAISelectedModels.toMutableSet()
        selectedByProvider[KoogModelCatalog.Provider.OPENROUTER] = settings.openRouterSelectedModels.toMutableSet()
        selectedByProvider[KoogModelCatalog.Provider.ANTHROPIC] = settings.claudeSelectedModels.toMutableSet()
        selectedByProvider[KoogModelCatalog.Provider.GOOGLE] = settings.googleSelectedModels.toMutableSet()
        selectedByProvider[KoogModelCatalog.Provider.CLOUD_RU] = settings.cloudRuSelectedModels.toMutableSet()
        selectedByProvider[KoogModelCatalog.Provider.GIGACHAT] = settings.gigaChatSelectedModels.toMutableSet()
    }

    /**
     * Ticks exactly the ids currently loaded and drops any earlier tick the catalog no longer
     * lists. With no entries the selection becomes empty.
     */
    private fun selectAll(provider: KoogModelCatalog.Provider) {
        val grouped = fetchModels(snapshotSettings())
        val all = grouped[provider].orEmpty().map { it.id }
        selectedByProvider[provider] = all.toMutableSet()
        reloadModelsForProvider(provider, grouped)
    }

    /**
     * Swaps in a new empty set and then rebuilds, so the new boxes bind to the new set.
     */
    private fun clearAll(provider: KoogModelCatalog.Provider) {
        selectedByProvider[provider] = mutableSetOf()
        reloadModelsForProvider(provider, fetchModels(snapshotSettings()))
    }

    /**
     * Shows the text in the error colour when isError is set and in the disabled colour otherwise.
     * If the lookup returns no colour, the current one is kept.
     */
    private fun updateRefreshStatus(provider: KoogModelCatalog.Provider, text: String, isError: Boolean = false) {
        val label = refreshStatusLabels[provider] ?: return
        label.text = text
        label.foreground = if (isError) UIManager.getColor("Label.errorForeground") ?: label.foreground
        else UIUtil.getLabelDisabledForeground() ?: label.foreground
    }

    /**
     * Copies the stored state into a new PluginSettingsState via copyStateTo and then overlays the
     * trimmed field text, leaving the stored settings unchanged. Each isInitialized check guards
     * one group before createComponent has run. Empty fields pass through as empty, without the
     * defaults that apply substitutes, and the keys in the other-providers group keep their stored
     * values.
     */
    private fun snapshotSettings(): PluginSettingsState {
        val updated = PluginSettingsState().also { settings.copyStateTo(it) }
        if (::openAiApiKeyField.isInitialized) {
            updated.openAIApiKey = openAiApiKeyField.text.trim()
            updated.openAIApiUrl = openAiApiUrlField.text.trim()
        }
        if (::openRouterApiKeyField.isInitialized) {
            updated.openRouterApiKey = openRouterApiKeyField.text.trim()
            updated.openRouterApiUrl = openRouterApiUrlField.text.trim()
            updated.openRouterReferer = openRouterRefererField.text.trim()
            updated.openRouterAppTitle = openRouterTitleField.text.trim()
        }
        if (::anthropicApiKeyField.isInitialized) {
            updated.claudeApiKey = anthropicApiKeyField.text.trim()
            updated.claudeApiUrl = anthropicApiUrlField.text.trim()
            updated.claudeApiVersion = anthropicApiVersionField.text.trim()
        }
        if (::googleApiKeyField.isInitialized) {
            updated.googleApiKey = googleApiKeyField.text.trim()
            updated.googleApiUrl = googleApiUrlField.text.trim()
        }
        if (::cloudRuApiKeyField.isInitialized) {
            updated.cloudRuApiKey = cloudRuApiKeyField.text.trim()
            updated.cloudRuApiUrl = cloudRuApiUrlField.text.trim()
        }
        if (::gigaChatAuthKeyField.isInitialized) {
            updated.gigaChatAuthKey = gigaChatAuthKeyField.text.trim()
            updated.gigaChatScope = gigaChatScopeField.text.trim()
            updated.gigaChatApiUrl = gigaChatApiUrlField.text.trim()
            updated.gigaChatOAuthUrl = gigaChatOAuthUrlField.text.trim()
        }
        return updated
    }

    /**
     * Both sides are mapped to the same default before comparison: an empty field through ifEmpty
     * and a blank stored value through ifBlank. So a field showing the default equals a blank
     * stored value, and clearing the scope field while the stored scope is blank reports no
     * change. Key fields compare trimmed text directly, and selections compare the working sets
     * with the stored lists.
     */
    override fun isModified(): Boolean {
        return openAiApiKeyField.text.trim() != settings.openAIApiKey ||
            openAiApiUrlField.text.trim().ifEmpty { "https://api.openai.com/v1/chat/completions" } != settings.openAIApiUrl.ifBlank { "https://api.openai.com/v1/chat/completions" } ||
            openRouterApiKeyField.text.trim() != settings.openRouterApiKey ||
            openRouterApiUrlField.text.trim().ifEmpty { "https://openrouter.ai" } != settings.openRouterApiUrl.ifBlank { "https://openrouter.ai" } ||
            openRouterRefererField.text.trim() != settings.openRouterReferer ||
            openRouterTitleField.text.trim() != settings.openRouterAppTitle ||
            anthropicApiKeyField.text.trim() != settings.claudeApiKey ||
            anthropicApiUrlField.text.trim().ifEmpty { "https://api.anthropic.com" } != settings.claudeApiUrl.ifBlank { "https://api.anthropic.com" } ||
            anthropicApiVersionField.text.trim().ifEmpty { "2023-06-01" } != settings.claudeApiVersion.ifBlank { "2023-06-01" } ||
            googleApiKeyField.text.trim() != settings.googleApiKey ||
            googleApiUrlField.text.trim().ifEmpty { "https://generativelanguage.googleapis.com" } != settings.googleApiUrl.ifBlank { "https://generativelanguage.googleapis.com" } ||
            cloudRuApiKeyField.text.trim() != settings.cloudRuApiKey ||
            cloudRuApiUrlField.text.trim().ifEmpty { "https://foundation-models.api.cloud.ru" } != settings.cloudRuApiUrl.ifBlank { "https://foundation-models.api.cloud.ru" } ||
            gigaChatAuthKeyField.text.trim() != settings.gigaChatAuthKey ||
            gigaChatScopeField.text.trim().ifEmpty { "GIGACHAT_API_PERS" } != settings.gigaChatScope.ifBlank { "GIGACHAT_API_PERS" } ||
            gigaChatApiUrlField.text.trim().ifEmpty { "https://gigachat.devices.sberbank.ru/api" } != settings.gigaChatApiUrl.ifBlank { "https://gigachat.devices.sberbank.ru/api" } ||
            gigaChatOAuthUrlField.text.trim().ifEmpty { "https://ngw.devices.sberbank.ru:9443/api/v2/oauth" } != settings.gigaChatOAuthUrl.ifBlank { "https://ngw.devices.sberbank.ru:9443/api/v2/oauth" } ||
            deepSeekApiKeyField.text.trim() != settings.deepSeekApiKey ||
            codestralApiKeyField.text.trim() != settings.codestralApiKey ||
            voyageApiKeyField.text.trim() != settings.voyageApiKey ||
            selectedModelsFor(KoogModelCatalog.Provider.OPENAI) != settings.openAISelectedModels ||
            selectedModelsFor(KoogModelCatalog.Provider.OPENROUTER) != settings.openRouterSelectedModels ||
            selectedModelsFor(KoogModelCatalog.Provider.ANTHROPIC) != settings.claudeSelectedModels ||
            selectedModelsFor(KoogModelCatalog.Provider.GOOGLE) != settings.googleSelectedModels ||
            selectedModelsFor(KoogModelCatalog.Provider.CLOUD_RU) != settings.cloudRuSelectedModels ||
            selectedModelsFor(KoogModelCatalog.Provider.GIGACHAT) != settings.gigaChatSelectedModels
    }

    /**
     * A provider with no entry in the map counts as having an empty selection.
     */
    private fun selectedModelsFor(provider: KoogModelCatalog.Provider): Set<String> =
        selectedByProvider[provider].orEmpty()

    /**
     * Saves trimmed text. Empty URL, scope and version fields are stored as their defaults, while
     * empty keys stay empty.
     */
    override fun apply() {
        settings.openAIApiKey = openAiApiKeyField.text.trim()
        settings.openAIApiUrl = openAiApiUrlField.text.trim()
            .ifEmpty { "https://api.openai.com/v1/chat/completions" }

        settings.openRouterApiKey = openRouterApiKeyField.text.trim()
        settings.openRouterApiUrl = openRouterApiUrlField.text.trim().ifEmpty { "https://openrouter.ai" }
        settings.openRouterReferer = openRouterRefererField.text.trim()
        settings.openRouterAppTitle = openRouterTitleField.text.trim()

        settings.claudeApiKey = anthropicApiKeyField.text.trim()
        settings.claudeApiUrl = anthropicApiUrlField.text.trim().ifEmpty { "https://api.anthropic.com" }
        settings.claudeApiVersion = anthropicApiVersionField.text.trim().ifEmpty { "2023-06-01" }

        settings.googleApiKey = googleApiKeyField.text.trim()
        settings.googleApiUrl = googleApiUrlField.text.trim().ifEmpty { "https://generativelanguage.googleapis.com" }

        settings.cloudRuApiKey = cloudRuApiKeyField.text.trim()
        settings.cloudRuApiUrl = cloudRuApiUrlField.text.trim().ifEmpty { "https://foundation-models.api.cloud.ru" }

        settings.gigaChatAuthKey = gigaChatAuthKeyField.text.trim()
        settings.gigaChatScope = gigaChatScopeField.text.trim().ifEmpty { "GIGACHAT_API_PERS" }
        settings.gigaChatApiUrl = gigaChatApiUrlField.text.trim().ifEmpty { "https://gigachat.devices.sberbank.ru/api" }
        settings.gigaChatOAuthUrl = gigaChatOAuthUrlField.text.trim()
            .ifEmpty { "https://ngw.devices.sberbank.ru:9443/api/v2/oauth" }

        settings.deepSeekApiKey = deepSeekApiKeyField.text.trim()
        settings.codestralApiKey = codestralApiKeyField.text.trim()
        settings.voyageApiKey = voyageApiKeyField.text.trim()

        // toMutableSet stores copies, so later checkbox toggles change only the working sets until
        // the next apply.
        settings.openAISelectedModels = selectedByProvider[KoogModelCatalog.Provider.OPENAI].orEmpty().toMutableSet()
        settings.openRouterSelectedModels = selectedByProvider[KoogModelCatalog.Provider.OPENROUTER].orEmpty().toMutableSet()
        settings.claudeSelectedModels = selectedByProvider[KoogModelCatalog.Provider.ANTHROPIC].orEmpty().toMutableSet()
        settings.googleSelectedModels = selectedByProvider[KoogModelCatalog.Provider.GOOGLE].orEmpty().toMutableSet()
        settings.cloudRuSelectedModels = selectedByProvider[KoogModelCatalog.Provider.CLOUD_RU].orEmpty().toMutableSet()
        settings.gigaChatSelectedModels = selectedByProvider[KoogModelCatalog.Provider.GIGACHAT].orEmpty().toMutableSet()

        // Starts a forced refresh using the settings just saved. The metric value joins each
        // provider's string form with its ticked count, for example "X:2,Y:0", and providers
        // absent from the map count as 0.
        KoogModelCatalog.refreshModelsAsync(settings, force = true)
        val providersCount = KoogModelCatalog.Provider.values().joinToString(",") { provider ->
            "${provider}:${selectedByProvider[provider]?.size ?: 0}"
        }
        metricService()?.collect(
            Metric.MetricID.SETTINGS_MODELS_APPLY,
            mapOf(
                Metric.MetricParams.SECTION.key to "models",
                Metric.MetricParams.VALUE.key to providersCount,
            ),
        )
    }

    /**
     * Restores the fields with the same blank-to-default display rules as createComponent and
     * reads the selections into new sets. It then rebuilds every list from the stored settings
     * rather than a snapshot; at this point fields and settings match apart from those defaults.
     */
    override fun reset() {
        openAiApiKeyField.text = settings.openAIApiKey
        openAiApiUrlField.text = settings.openAIApiUrl
        openRouterApiKeyField.text = settings.openRouterApiKey
        openRouterApiUrlField.text = settings.openRouterApiUrl.ifBlank { "https://openrouter.ai" }
        openRouterRefererField.text = settings.openRouterReferer
        openRouterTitleField.text = settings.openRouterAppTitle
        anthropicApiKeyField.text = settings.claudeApiKey
        anthropicApiUrlField.text = settings.claudeApiUrl.ifBlank { "https://api.anthropic.com" }
        anthropicApiVersionField.text = settings.claudeApiVersion.ifBlank { "2023-06-01" }
        googleApiKeyField.text = settings.googleApiKey
        googleApiUrlField.text = settings.googleApiUrl.ifBlank { "https://generativelanguage.googleapis.com" }
        cloudRuApiKeyField.text = settings.cloudRuApiKey
        cloudRuApiUrlField.text = settings.cloudRuApiUrl.ifBlank { "https://foundation-models.api.cloud.ru" }
        gigaChatAuthKeyField.text = settings.gigaChatAuthKey
        gigaChatScopeField.text = settings.gigaChatScope.ifBlank { "GIGACHAT_API_PERS" }
        gigaChatApiUrlField.text = settings.gigaChatApiUrl.ifBlank { "https://gigachat.devices.sberbank.ru/api" }
        gigaChatOAuthUrlField.text =
            settings.gigaChatOAuthUrl.ifBlank { "https://ngw.devices.sberbank.ru:9443/api/v2/oauth" }
        deepSeekApiKeyField.text = settings.deepSeekApiKey
        codestralApiKeyField.text = settings.codestralApiKey
        voyageApiKeyField.text = settings.voyageApiKey

        syncSelectedFromSettings()
        reloadAllModelLists(settings)
    }
}
