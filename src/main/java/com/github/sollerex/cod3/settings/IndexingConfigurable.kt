/*
 * Builds the settings page for embedding-based indexing and keeps it in step with two sources: the
 * stored `settings` values and the live status of the first open project's `RagIndexService`.
 * `createComponent` creates every field from the stored values, lays them out in four groups and
 * starts a half-second status timer. `isModified`, `apply` and `reset` compare, save and restore
 * field contents, so they need `createComponent` to have run first. The sync and delete buttons
 * call the index service and then refresh the status line. `disposeUIResources` stops the timer
 * when the page is closed.
 */
package com.github.sollerex.cod3.settings

import com.github.sollerex.cod3.MyBundle
import com.github.sollerex.cod3.rag.RagIndexService
import com.github.sollerex.cod3.rag.RagProvider
import com.github.sollerex.cod3.services.metrics.Metric
import com.github.sollerex.cod3.services.metrics.MetricService
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBPasswordField
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import java.awt.Dimension
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JProgressBar
import javax.swing.Timer
import javax.swing.UIManager

class IndexingConfigurable : BaseCod3Configurable(
    configurableId = "cod3.settings.indexing",
    configurableName = MyBundle.message("settings.indexing.displayName"),
) {

    /**
     * All widgets are assigned only in `createComponent`, so reading them earlier throws
     * `UninitializedPropertyAccessException`.
     */
    private lateinit var providerCombo: ComboBox<RagProvider>
    private lateinit var baseUrlField: JBTextField
    private lateinit var modelField: JBTextField
    private lateinit var apiKeyField: JBPasswordField
    private lateinit var autoIndexCheckbox: JBCheckBox
    private lateinit var incrementalIndexCheckbox: JBCheckBox
    private lateinit var ignoreArea: JBTextArea
    private lateinit var indexRootField: JBTextField
    private lateinit var statusLabel: JBLabel
    private lateinit var progressBar: JProgressBar
    // A sync runs in the background, so while the page is open the status line and progress bar
    // follow it.
    private val statusTimer = Timer(500) { refreshStatus() }

    override fun createComponent(): JComponent {
        // The combo offers every `RagProvider` constant and preselects the one that
        // `RagProvider.from` maps the stored string to.
        providerCombo = ComboBox(RagProvider.values()).apply {
            selectedItem = RagProvider.from(settings.ragProvider)
            renderer = object : SimpleListCellRenderer<RagProvider>() {
                override fun customize(
                    list: JList<out RagProvider>,
                    value: RagProvider?,
                    index: Int,
                    selected: Boolean,
                    hasFocus: Boolean
                ) {
                    // The list shows the raw enum constant name, and a null entry shows as blank.
                    text = value?.name ?: ""
                }
            }
        }
        baseUrlField = JBTextField(settings.ragBaseUrl, 40)
        modelField = JBTextField(settings.ragEmbedModel, 30)
        apiKeyField = JBPasswordField().apply {
            columns = 30
            text = settings.ragApiKey
        }
        autoIndexCheckbox = JBCheckBox(MyBundle.message("settings.indexing.autoIndexNewFolders")).apply {
            isSelected = settings.ragAutoIndexNew
        }
        incrementalIndexCheckbox = JBCheckBox(MyBundle.message("settings.indexing.incrementalIndexing")).apply {
            isSelected = settings.ragIncrementalIndex
        }
        ignoreArea = JBTextArea(settings.ragIgnoreGlobs, 4, 40)
        // The empty text is a placeholder shown only while the field has no content.
        indexRootField = JBTextField(settings.ragIndexRoot, 40).apply {
            emptyText.text = MyBundle.message("settings.indexing.indexRoot.emptyText")
        }
        statusLabel = JBLabel(MyBundle.message("settings.indexing.status.idle"))
        // The bar's model clamps values to 0..100, so a status progress outside that range shows
        // as 0 or 100.
        progressBar = JProgressBar(0, 100).apply {
            isStringPainted = true
            // Only the width is fixed at 250; the look and feel keeps its default height.
            preferredSize = Dimension(250, preferredSize.height)
        }
        val syncButton = JButton(MyBundle.message("settings.indexing.button.sync")).apply {
            addActionListener {
                // With no open project the safe calls skip the sync. The immediate refresh shows
                // the status just after the request, and the timer tracks it from then on.
                currentProject()?.service<RagIndexService>()?.syncIndex()
                refreshStatus()
            }
        }
        val deleteButton = JButton(MyBundle.message("settings.indexing.button.deleteIndex")).apply {
            addActionListener {
                // Like sync, this does nothing when no project is open, and the label is refreshed
                // right away.
                currentProject()?.service<RagIndexService>()?.deleteIndex()
                refreshStatus()
            }
        }

        // Fills the status line now instead of leaving the idle text until the timer's first tick
        // 500 ms later.
        refreshStatus()
        statusTimer.start()

        return panel {
            group(MyBundle.message("settings.indexing.group.indexingDocs")) {
                row {
                    label(MyBundle.message("settings.indexing.label.embedDescription"))
                }
                row {
                    label(MyBundle.message("settings.indexing.label.baseUrlHint")).applyToComponent {
                        // Falls back to the label's current colour if the theme has no
                        // disabled-foreground entry.
                        foreground = UIManager.getColor("Label.disabledForeground") ?: foreground
                    }
                }
            }
            group(MyBundle.message("settings.indexing.group.connection")) {
                row(MyBundle.message("settings.indexing.row.provider")) {
                    cell(providerCombo).align(AlignX.LEFT)
                }
                row(MyBundle.message("settings.indexing.row.baseUrl")) {
                    cell(baseUrlField).align(AlignX.FILL)
                }
                row(MyBundle.message("settings.indexing.row.embedModel")) {
                    cell(modelField).align(AlignX.FILL).comment(MyBundle.message("settings.indexing.comment.embedModel"))
                }
                row(MyBundle.message("settings.indexing.row.apiKey")) {
                    cell(apiKeyField).align(AlignX.FILL)
                }
            }

            group(MyBundle.message("settings.indexing.group.index")) {
                row(MyBundle.message("settings.indexing.row.indexRoot")) {
                    cell(indexRootField).align(AlignX.FILL).comment(
                        MyBundle.message("settings.indexing.comment.indexRoot")
                    )
                }
                row {
                    cell(autoIndexCheckbox).comment(MyBundle.message("settings.indexing.comment.autoIndex"))
                }
                row {
                    cell(incrementalIndexCheckbox).comment(MyBundle.message("settings.indexing.comment.incrementalIndex"))
                }
                row(MyBundle.message("settings.indexing.row.ignoreGlobs")) {
                    cell(
                        JBScrollPane(ignoreArea).apply {
                            // The minimum size stops the layout from shrinking the four-row ignore
                            // list below 200×80.
                            minimumSize = Dimension(200, 80)
                        }
                    ).align(AlignX.FILL).comment(MyBundle.message("settings.indexing.comment.ignoreGlobs"))
                }
            }

            group(MyBundle.message("settings.indexing.group.status")) {
                row {
                    cell(progressBar)
                    cell(statusLabel)
                }
                row {
                    cell(syncButton)
                    cell(deleteButton)
                }
            }
        }
    }

    /**
     * Field text is trimmed before comparing, while stored values are used as they are. So a
     * stored "x" against a typed "x " counts as unchanged, which matches `apply` saving trimmed
     * text.
     */
    override fun isModified(): Boolean {
        return providerCombo.selectedItem != RagProvider.from(settings.ragProvider) ||
                baseUrlField.text.trim() != settings.ragBaseUrl ||
                modelField.text.trim() != settings.ragEmbedModel ||
                String(apiKeyField.password).trim() != settings.ragApiKey ||
                autoIndexCheckbox.isSelected != settings.ragAutoIndexNew ||
                incrementalIndexCheckbox.isSelected != settings.ragIncrementalIndex ||
                ignoreArea.text.trim() != settings.ragIgnoreGlobs ||
                indexRootField.text.trim() != settings.ragIndexRoot
    }

    override fun apply() {
        // If the combo's selection is not a `RagProvider`, for example null, "OPENAI" is saved.
        settings.ragProvider = (providerCombo.selectedItem as? RagProvider)?.name ?: "OPENAI"
        settings.ragBaseUrl = baseUrlField.text.trim()
        settings.ragEmbedModel = modelField.text.trim()
        // The password's char array is turned into a String, trimmed and then stored.
        settings.ragApiKey = String(apiKeyField.password).trim()
        settings.ragAutoIndexNew = autoIndexCheckbox.isSelected
        settings.ragIncrementalIndex = incrementalIndexCheckbox.isSelected
        settings.ragIgnoreGlobs = ignoreArea.text.trim()
        settings.ragIndexRoot = indexRootField.text.trim()
        // Refreshes right away so the status reflects the index service after the new values are
        // saved.
        refreshStatus()
        // The metric reads back the values just saved. Only the provider and the auto-index flag
        // are reported, and nothing is sent when `metricService()` returns null.
        metricService()?.collect(
            Metric.MetricID.SETTINGS_INDEXING_APPLY,
            mapOf(
                Metric.MetricParams.SECTION.key to "indexing",
                Metric.MetricParams.PROVIDER.key to settings.ragProvider,
                Metric.MetricParams.VALUE.key to "autoIndex=${settings.ragAutoIndexNew}"
            )
        )
    }

    override fun reset() {
        // Restores the stored values untrimmed, which `isModified` then sees as equal, because
        // those values were trimmed when saved.
        providerCombo.selectedItem = RagProvider.from(settings.ragProvider)
        baseUrlField.text = settings.ragBaseUrl
        modelField.text = settings.ragEmbedModel
        apiKeyField.text = settings.ragApiKey
        autoIndexCheckbox.isSelected = settings.ragAutoIndexNew
        incrementalIndexCheckbox.isSelected = settings.ragIncrementalIndex
        ignoreArea.text = settings.ragIgnoreGlobs
        indexRootField.text = settings.ragIndexRoot
        refreshStatus()
    }

    override fun disposeUIResources() {
        // Without stopping the timer it would keep polling the service and writing into widgets of
        // a page that has been closed.
        statusTimer.stop()
        super.disposeUIResources()
    }

    /**
     * Joins the status message, an optional file count and an optional error. For a message
     * "Ready", 12 files and no error, the result is "Ready " plus the localized 12-files text.
     * With no open project it returns early and leaves the label and bar unchanged.
     */
    private fun refreshStatus() {
        val project = currentProject() ?: return
        val status = project.service<RagIndexService>().status()
        val message = buildString {
            append(status.message)
            // A count of zero adds nothing, so a fresh or deleted index shows only the message.
            if (status.indexedFiles > 0) {
                append(" ")
                append(MyBundle.message("settings.indexing.status.indexedFiles", status.indexedFiles))
            }
            status.lastError?.let {
                append(MyBundle.message("settings.indexing.status.errorSeparator", it))
            }
        }
        statusLabel.text = message
        // Any `lastError` turns the whole line the error colour. If the theme lacks that colour,
        // the current colour stays.
        statusLabel.foreground = if (status.lastError != null) {
            UIManager.getColor("Label.errorForeground") ?: statusLabel.foreground
        } else {
            UIManager.getColor("Label.foreground") ?: statusLabel.foreground
        }
        // The bar shows the service's progress value directly, within the clamping noted where the
        // bar is created.
        progressBar.value = status.progress
    }

    // Settings are application-wide, so the first open project is used for the index service.
    private fun currentProject(): Project? {
        // Returns null when no project is open, which turns the buttons and the status refresh
        // into no-ops.
        return ProjectManager.getInstance().openProjects.firstOrNull()
    }
}
