/*
 * A settings section that lets the user choose between the Cloud.ru and Yandex OpenCode providers,
 * enter that provider's credentials and pick its models. build creates the Swing controls, fills
 * them from the settings state and nests them in one DSL group. reset reloads the controls,
 * isModified compares them with the saved state, and apply writes them back, then updates
 * installed agents, writes the global config, drops ACP sessions and refreshes the model catalog.
 * The two selected-model sets are state shared by the checkbox listeners and by apply and
 * isModified. Cloud.ru models are fetched off the EDT with the form's unapplied credentials, while
 * Yandex models come from a list supplied by the onboarding support.
 */
package com.github.sollerex.cod3.settings

import com.github.sollerex.cod3.MyBundle
import com.github.sollerex.cod3.acp.AcpClientService
import com.github.sollerex.cod3.acp.OpenCodeCustomProvider
import com.github.sollerex.cod3.acp.OpenCodeOnboardingSupport
import com.github.sollerex.cod3.koog.KoogModelCatalog
import com.github.sollerex.cod3.ui.Icons
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBPanel
import com.intellij.ui.components.JBPasswordField
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextField
import com.intellij.ui.components.panels.VerticalLayout
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Panel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.BoxLayout
import javax.swing.ButtonGroup
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JRadioButton
import javax.swing.SwingUtilities
import javax.swing.UIManager

/**
 * All controls are lateinit and are created only in build, so build must run before reset, apply,
 * isModified or the selection getters, which would otherwise throw an uninitialized-property
 * error.
 */
class SimplifiedProviderSettingsSection(
    private val settings: PluginSettingsState,
) {
    private lateinit var cloudRuRadio: JRadioButton
    private lateinit var yandexRadio: JRadioButton
    private lateinit var cloudRuApiKeyField: JBPasswordField
    private lateinit var cloudRuApiUrlField: JBTextField
    private lateinit var yandexApiKeyField: JBPasswordField
    private lateinit var yandexFolderIdField: JBTextField
    private lateinit var cloudRuModelsPanel: JPanel
    private lateinit var yandexModelsPanel: JPanel
    private lateinit var cloudRuRefreshStatusLabel: JBLabel
    private lateinit var cloudRuSettingsPanel: JBPanel<JBPanel<*>>
    private lateinit var yandexSettingsPanel: JBPanel<JBPanel<*>>
    /**
     * Ordered sets of checked model ids that the checkboxes edit in place; isModified compares
     * them with the saved sets by set equality, so order never counts as a change.
     */
    private val selectedCloudRuModels = linkedSetOf<String>()
    private val selectedYandexModels = linkedSetOf<String>()

    fun build(panel: Panel) {
        // The saved provider picks which radio starts selected; the other starts unselected.
        val selectedProvider = OpenCodeOnboardingSupport.selectedProvider(settings)
        cloudRuRadio = JRadioButton(providerDisplayName(OpenCodeCustomProvider.CLOUD_RU)).apply {
            isOpaque = false
            isSelected = selectedProvider == OpenCodeCustomProvider.CLOUD_RU
        }
        yandexRadio = JRadioButton(providerDisplayName(OpenCodeCustomProvider.YANDEX)).apply {
            isOpaque = false
            isSelected = selectedProvider == OpenCodeCustomProvider.YANDEX
        }
        // The group makes the two radios exclusive; it is not stored because each button keeps a
        // reference to its group.
        ButtonGroup().apply {
            add(cloudRuRadio)
            add(yandexRadio)
        }

        cloudRuApiKeyField = JBPasswordField().apply {
            columns = 40
            text = settings.cloudRuApiKey
        }
        // A blank saved URL is shown as the default, so the field never starts empty.
        cloudRuApiUrlField = JBTextField(settings.cloudRuApiUrl.ifBlank { DEFAULT_CLOUD_RU_URL }, 40)
        yandexApiKeyField = JBPasswordField().apply {
            columns = 40
            text = settings.openCodeYandexApiKey
        }
        yandexFolderIdField = JBTextField(settings.openCodeYandexFolderId, 40)
        // Cleared before refilling so only the saved ids remain if build runs again on the same
        // instance.
        selectedCloudRuModels.clear()
        selectedCloudRuModels.addAll(settings.cloudRuSelectedModels)
        selectedYandexModels.clear()
        selectedYandexModels.addAll(settings.openCodeYandexSelectedModels)
        cloudRuModelsPanel = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            border = JBUI.Borders.empty(4, 0)
        }
        yandexModelsPanel = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            border = JBUI.Borders.empty(4, 0)
        }
        cloudRuRefreshStatusLabel = JBLabel().apply {
            // Falls back to the label's current colour when the theme gives no disabled colour.
            foreground = UIUtil.getLabelDisabledForeground() ?: foreground
        }
        cloudRuSettingsPanel = createCloudRuSettingsPanel()
        yandexSettingsPanel = createYandexSettingsPanel()

        val providerSelection = JBPanel<JBPanel<*>>(VerticalLayout(JBUI.scale(6))).apply {
            isOpaque = false
            add(
                providerRow(
                    button = cloudRuRadio,
                    description = MyBundle.message("chat.onboarding.ne0.provider.cloudRu.description"),
                    icon = Icons.cloudRu
                )
            )
            add(
                providerRow(
                    button = yandexRadio,
                    description = MyBundle.message("chat.onboarding.ne0.provider.yandex.description"),
                    icon = AllIcons.General.Web
                )
            )
        }
        // Clicks and action events both call the same idempotent method, so a click that fires
        // both only sets the same visibility twice.
        val providerListener = object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent?) {
                updateProviderFields()
            }
        }
        cloudRuRadio.addMouseListener(providerListener)
        yandexRadio.addMouseListener(providerListener)
        cloudRuRadio.addActionListener { updateProviderFields() }
        yandexRadio.addActionListener { updateProviderFields() }

        panel.group(MyBundle.message("settings.general.group.agentProvider")) {
            row {
                cell(JBPanel<JBPanel<*>>(VerticalLayout(JBUI.scale(8))).apply {
                    isOpaque = false
                    add(providerSelection)
                    add(cloudRuSettingsPanel)
                    add(yandexSettingsPanel)
                }).align(AlignX.FILL)
            }
        }

        // The first load uses a snapshot of the form, which here carries the field's URL, so a
        // blank saved URL reaches the catalog as the default URL.
        reloadCloudRuModels(snapshotSettings())
        renderYandexModels()
        // Hides the panel of the provider that is not selected; the Cloud.ru list fills in later,
        // when the background fetch returns.
        updateProviderFields()
    }

    /**
     * Both URLs are normalised to the default before comparing, so a blank saved URL and a field
     * showing the default count as equal; example: saved "" and field equal to the default both
     * become the default and report no change. Keys and folder id are trimmed before comparing.
     */
    fun isModified(settings: PluginSettingsState): Boolean {
        val currentCloudRuUrl = cloudRuApiUrlField.text.trim().ifEmpty { DEFAULT_CLOUD_RU_URL }
        val savedCloudRuUrl = settings.cloudRuApiUrl.ifBlank { DEFAULT_CLOUD_RU_URL }
        return selectedProvider() != OpenCodeOnboardingSupport.selectedProvider(settings) ||
            String(cloudRuApiKeyField.password).trim() != settings.cloudRuApiKey ||
            currentCloudRuUrl != savedCloudRuUrl ||
            selectedCloudRuModels != settings.cloudRuSelectedModels ||
            String(yandexApiKeyField.password).trim() != settings.openCodeYandexApiKey ||
            yandexFolderIdField.text.trim() != settings.openCodeYandexFolderId ||
            selectedYandexModels != settings.openCodeYandexSelectedModels
    }

    /**
     * Form values are stored first, because every later step here reads them from settings.
     */
    fun apply(settings: PluginSettingsState) {
        settings.openCodeOnboardingProvider = selectedProvider().id
        settings.cloudRuApiKey = String(cloudRuApiKeyField.password).trim()
        settings.cloudRuApiUrl = cloudRuApiUrlField.text.trim().ifEmpty { DEFAULT_CLOUD_RU_URL }
        settings.cloudRuSelectedModels = selectedCloudRuModels.toMutableSet()
        settings.openCodeYandexApiKey = String(yandexApiKeyField.password).trim()
        settings.openCodeYandexFolderId = yandexFolderIdField.text.trim()
        // toMutableSet stores separate sets, so later checkbox clicks don't alter the saved state
        // until the next apply.
        settings.openCodeYandexSelectedModels = selectedYandexModels.toMutableSet()

        // Runs before the config is written and before sessions are dropped, with the provider and
        // keys already stored.
        OpenCodeOnboardingSupport.updateInstalledOpenCodeAgents(settings)

        // Writes the global config for the chosen provider, and only when its credentials are
        // present.
        syncManagedOpenCodeConfig(settings)

        // Each open project's ACP session is invalidated so the next session starts with the new
        // provider settings.
        ProjectManager.getInstance().openProjects.forEach { project ->
            project.service<AcpClientService>().invalidateSession()
        }
        // Refreshes the catalog from the newly saved settings in interactive mode.
        KoogModelCatalog.refreshModelsAsync(settings = settings, interactive = true)
    }

    fun reset(settings: PluginSettingsState) {
        cloudRuRadio.isSelected = OpenCodeOnboardingSupport.selectedProvider(settings) == OpenCodeCustomProvider.CLOUD_RU
        // Yandex is set to the inverse, so exactly one radio is selected after reset, whatever the
        // saved provider id.
        yandexRadio.isSelected = !cloudRuRadio.isSelected
        cloudRuApiKeyField.text = settings.cloudRuApiKey
        cloudRuApiUrlField.text = settings.cloudRuApiUrl.ifBlank { DEFAULT_CLOUD_RU_URL }
        selectedCloudRuModels.clear()
        selectedCloudRuModels.addAll(settings.cloudRuSelectedModels)
        yandexApiKeyField.text = settings.openCodeYandexApiKey
        yandexFolderIdField.text = settings.openCodeYandexFolderId
        selectedYandexModels.clear()
        selectedYandexModels.addAll(settings.openCodeYandexSelectedModels)
        // Passes the given settings as they are, not a form snapshot, so a blank saved URL reaches
        // the catalog blank.
        reloadCloudRuModels(settings)
        renderYandexModels()
        updateProviderFields()
    }

    /**
     * Reads the radio state, not the saved settings, so it reflects unapplied choices.
     */
    fun selectedProviderId(): String = selectedProvider().id

    fun selectedCloudRuModelCount(): Int = selectedCloudRuModels.size

    fun selectedYandexModelCount(): Int = selectedYandexModels.size

    /**
     * The Cloud.ru panel holds the key and URL rows, a scrollable checkbox list, and Refresh,
     * Select all and Clear buttons with a status label.
     */
    private fun createCloudRuSettingsPanel(): JBPanel<JBPanel<*>> = JBPanel<JBPanel<*>>(VerticalLayout(JBUI.scale(8))).apply {
        isOpaque = false
        add(fieldRow(MyBundle.message("settings.models.row.apiKey"), cloudRuApiKeyField))
        add(fieldRow(MyBundle.message("settings.models.row.baseUrl"), cloudRuApiUrlField))

        val modelsContent = JBPanel<JBPanel<*>>(VerticalLayout(JBUI.scale(6))).apply {
            isOpaque = false
            add(
                JBLabel(MyBundle.message("settings.models.row.models")).apply {
                    foreground = UIUtil.getLabelForeground()
                }
            )
            add(
                JBScrollPane(cloudRuModelsPanel).apply {
                    preferredSize = Dimension(JBUI.scale(400), JBUI.scale(160))
                    minimumSize = Dimension(JBUI.scale(320), JBUI.scale(120))
                    border = JBUI.Borders.empty()
                }
            )
            add(infoLabel(MyBundle.message("settings.models.comment.selectModels")))
            add(
                JBPanel<JBPanel<*>>(FlowLayout(FlowLayout.LEFT, JBUI.scale(8), 0)).apply {
                    isOpaque = false
                    add(
                        JButton(MyBundle.message("settings.models.button.refreshModels")).apply {
                            // Refresh is the only action that writes the status label, because it
                            // passes showStatus as true.
                            addActionListener { reloadCloudRuModels(snapshotSettings(), showStatus = true) }
                        }
                    )
                    add(
                        JButton(MyBundle.message("settings.models.button.selectAll")).apply {
                            // The fetched entries are not kept between renders, so Select all
                            // fetches again and then checks every returned id; checked ids missing
                            // from that result are dropped.
                            addActionListener {
                                fetchCloudRuModels(snapshotSettings()) { entries ->
                                    selectedCloudRuModels.clear()
                                    selectedCloudRuModels.addAll(entries.map { it.id })
                                    renderCloudRuModels(entries, showStatus = false)
                                }
                            }
                        }
                    )
                    add(
                        JButton(MyBundle.message("settings.models.button.clear")).apply {
                            addActionListener {
                                // The set is emptied at once, but the checkboxes show it only
                                // after the fetch returns and the list is rebuilt.
                                selectedCloudRuModels.clear()
                                fetchCloudRuModels(snapshotSettings()) { renderCloudRuModels(it, showStatus = false) }
                            }
                        }
                    )
                    add(cloudRuRefreshStatusLabel)
                }
            )
        }
        add(modelsContent)
    }

    /**
     * The Yandex panel matches the Cloud.ru one but has no refresh button or status, since its
     * model list is not fetched.
     */
    private fun createYandexSettingsPanel(): JBPanel<JBPanel<*>> = JBPanel<JBPanel<*>>(VerticalLayout(JBUI.scale(8))).apply {
        isOpaque = false
        add(fieldRow(MyBundle.message("chat.onboarding.ne0.field.yandexApiKey"), yandexApiKeyField))
        add(fieldRow(MyBundle.message("chat.onboarding.ne0.field.yandexFolderId"), yandexFolderIdField))

        val modelsContent = JBPanel<JBPanel<*>>(VerticalLayout(JBUI.scale(6))).apply {
            isOpaque = false
            add(
                JBLabel(MyBundle.message("settings.models.row.models")).apply {
                    foreground = UIUtil.getLabelForeground()
                }
            )
            add(
                JBScrollPane(yandexModelsPanel).apply {
                    preferredSize = Dimension(JBUI.scale(400), JBUI.scale(160))
                    minimumSize = Dimension(JBUI.scale(320), JBUI.scale(120))
                    border = JBUI.Borders.empty()
                }
            )
            add(infoLabel(MyBundle.message("settings.models.comment.selectModels")))
            add(
                JBPanel<JBPanel<*>>(FlowLayout(FlowLayout.LEFT, JBUI.scale(8), 0)).apply {
                    isOpaque = false
                    add(
                        JButton(MyBundle.message("settings.models.button.selectAll")).apply {
                            addActionListener {
                                selectedYandexModels.clear()
                                // Select all here runs synchronously on the supplied list and
                                // replaces any ids not on it.
                                selectedYandexModels.addAll(OpenCodeOnboardingSupport.yandexSelectableModels().map { it.id })
                                renderYandexModels()
                            }
                        }
                    )
                    add(
                        JButton(MyBundle.message("settings.models.button.clear")).apply {
                            addActionListener {
                                selectedYandexModels.clear()
                                renderYandexModels()
                            }
                        }
                    )
                }
            )
        }
        add(modelsContent)
    }

    /**
     * showStatus defaults to false, so loads from build and reset leave the status label
     * untouched.
     */
    private fun reloadCloudRuModels(snapshot: PluginSettingsState, showStatus: Boolean = false) {
        fetchCloudRuModels(snapshot) { renderCloudRuModels(it, showStatus) }
    }

    /**
     * Rebuilds every checkbox from the selectable list, sorted case-insensitively by label; each
     * box starts checked when its id is in the set and its listener adds or removes only that id.
     * Saved ids absent from the list stay in the set but get no checkbox.
     */
    private fun renderYandexModels() {
        yandexModelsPanel.removeAll()
        OpenCodeOnboardingSupport.yandexSelectableModels()
            .sortedBy { it.label.lowercase() }
            .forEach { model ->
                val checkbox = JCheckBox(
                    "${model.label} (${model.id})",
                    selectedYandexModels.contains(model.id)
                )
                checkbox.toolTipText = model.id
                checkbox.addActionListener {
                    if (checkbox.isSelected) {
                        selectedYandexModels += model.id
                    } else {
                        selectedYandexModels -= model.id
                    }
                }
                yandexModelsPanel.add(checkbox)
            }

        // Revalidation after removeAll and add lets the layout size the new children; repaint
        // clears the old ones from the screen.
        yandexModelsPanel.revalidate()
        yandexModelsPanel.repaint()
    }

    /**
     * Entries arrive already filtered and sorted by the fetch, so they render in the given order;
     * an empty list shows a single no-models label instead of checkboxes.
     */
    private fun renderCloudRuModels(entries: List<KoogModelCatalog.Entry>, showStatus: Boolean) {
        cloudRuModelsPanel.removeAll()

        if (entries.isEmpty()) {
            cloudRuModelsPanel.add(JBLabel(MyBundle.message("settings.models.noModelsLoaded")))
        } else {
            entries.forEach { entry ->
                val checkbox = JCheckBox(
                    "${entry.label} (${entry.id})",
                    selectedCloudRuModels.contains(entry.id)
                )
                checkbox.toolTipText = entry.id
                checkbox.addActionListener {
                    if (checkbox.isSelected) {
                        selectedCloudRuModels += entry.id
                    } else {
                        selectedCloudRuModels -= entry.id
                    }
                }
                cloudRuModelsPanel.add(checkbox)
            }
        }

        cloudRuModelsPanel.revalidate()
        cloudRuModelsPanel.repaint()

        // Example: 12 entries give the loaded message with 12 in the normal info colour, while 0
        // entries give the not-loaded message in the error colour.
        if (showStatus) {
            updateRefreshStatus(
                if (entries.isEmpty()) {
                    MyBundle.message("settings.models.refreshStatus.notLoaded")
                } else {
                    MyBundle.message("settings.models.refreshStatus.loaded", entries.size)
                },
                isError = entries.isEmpty()
            )
        }
    }

    /**
     * The catalog call runs on a pooled thread, so the page stays responsive while the provider
     * answers, and [onLoaded] gets the result back on the EDT, filtered to Cloud.ru entries.
     * Sorting on the lowercased label gives a case-insensitive order.
     */
    private fun fetchCloudRuModels(snapshot: PluginSettingsState, onLoaded: (List<KoogModelCatalog.Entry>) -> Unit) {
        // The pooled thread gets the snapshot, not the live form, so the Swing fields are never
        // read off the EDT.
        ApplicationManager.getApplication().executeOnPooledThread {
            val entries = KoogModelCatalog
                .refreshModelsNow(settings = snapshot, remapToggles = false)
                .filter { it.provider == KoogModelCatalog.Provider.CLOUD_RU }
                .sortedBy { it.label.lowercase() }
            SwingUtilities.invokeLater { onLoaded(entries) }
        }
    }

    // Copy of the saved settings carrying the not yet applied Cloud.ru credentials from the form.
    private fun snapshotSettings(): PluginSettingsState = PluginSettingsState().also { snapshot ->
        settings.copyStateTo(snapshot)
        snapshot.cloudRuApiKey = String(cloudRuApiKeyField.password).trim()
        // The URL is not defaulted here; a field the user cleared gives the catalog a blank URL.
        snapshot.cloudRuApiUrl = cloudRuApiUrlField.text.trim()
    }

    /**
     * The provider comes from the radios, which match the just-stored settings when this runs from
     * apply.
     */
    private fun syncManagedOpenCodeConfig(settings: PluginSettingsState) {
        val provider = selectedProvider()
        // Cloud.ru needs only a key, while Yandex needs both key and folder id; whitespace-only
        // values count as missing.
        val hasRequiredProviderData = when (provider) {
            OpenCodeCustomProvider.CLOUD_RU -> settings.cloudRuApiKey.trim().isNotEmpty()
            OpenCodeCustomProvider.YANDEX ->
                settings.openCodeYandexApiKey.trim().isNotEmpty() &&
                    settings.openCodeYandexFolderId.trim().isNotEmpty()
        }
        if (!hasRequiredProviderData) return
        // A failure while writing the config is discarded, so apply still invalidates sessions and
        // refreshes the catalog.
        runCatching {
            OpenCodeOnboardingSupport.writeGlobalConfig(settings, provider)
        }
    }

    private fun updateRefreshStatus(text: String, isError: Boolean) {
        cloudRuRefreshStatusLabel.text = text
        // Error text uses the theme's error colour and other text the disabled colour; either
        // falls back to the current colour when the lookup gives null.
        cloudRuRefreshStatusLabel.foreground = if (isError) {
            UIManager.getColor("Label.errorForeground") ?: cloudRuRefreshStatusLabel.foreground
        } else {
            UIUtil.getLabelDisabledForeground() ?: cloudRuRefreshStatusLabel.foreground
        }
    }

    /**
     * Exactly one provider panel is visible at a time; revalidate and repaint make the switch take
     * effect in the enclosing layout.
     */
    private fun updateProviderFields() {
        val cloudRuSelected = cloudRuRadio.isSelected
        cloudRuSettingsPanel.isVisible = cloudRuSelected
        yandexSettingsPanel.isVisible = !cloudRuSelected
        cloudRuSettingsPanel.revalidate()
        yandexSettingsPanel.revalidate()
        cloudRuSettingsPanel.repaint()
        yandexSettingsPanel.repaint()
    }

    /**
     * Yandex is the result whenever Cloud.ru is not selected, including if neither radio is.
     */
    private fun selectedProvider(): OpenCodeCustomProvider =
        if (cloudRuRadio.isSelected) OpenCodeCustomProvider.CLOUD_RU else OpenCodeCustomProvider.YANDEX

    private fun providerDisplayName(provider: OpenCodeCustomProvider): String = when (provider) {
        OpenCodeCustomProvider.CLOUD_RU -> MyBundle.message("chat.onboarding.ne0.provider.cloudRu")
        OpenCodeCustomProvider.YANDEX -> MyBundle.message("chat.onboarding.ne0.provider.yandex")
    }

    private fun fieldRow(label: String, field: JComponent): JBPanel<JBPanel<*>> = JBPanel<JBPanel<*>>(BorderLayout(JBUI.scale(8), 0)).apply {
        isOpaque = false
        add(
            JBLabel(label).apply {
                foreground = UIUtil.getLabelForeground()
            },
            BorderLayout.WEST
        )
        add(field, BorderLayout.CENTER)
    }

    private fun providerRow(button: JRadioButton, description: String, icon: Icon): JBPanel<JBPanel<*>> = JBPanel<JBPanel<*>>(BorderLayout(JBUI.scale(8), 0)).apply {
        isOpaque = false
        add(JBLabel(icon), BorderLayout.WEST)
        add(
            JBPanel<JBPanel<*>>(VerticalLayout(JBUI.scale(2))).apply {
                isOpaque = false
                add(button)
                add(infoLabel(description))
            },
            BorderLayout.CENTER
        )
    }

    /**
     * The text is escaped before being wrapped in HTML, so any <, > or & in a bundle message shows
     * literally instead of being read as markup.
     */
    private fun infoLabel(text: String): JBLabel = JBLabel("<html>${StringUtil.escapeXmlEntities(text)}</html>").apply {
        foreground = UIUtil.getLabelInfoForeground()
    }

    companion object {
        /**
         * Used wherever a Cloud.ru URL is blank: in the initial field text, reset, apply and
         * isModified.
         */
        private const val DEFAULT_CLOUD_RU_URL = "https://foundation-models.api.cloud.ru"
    }
}
