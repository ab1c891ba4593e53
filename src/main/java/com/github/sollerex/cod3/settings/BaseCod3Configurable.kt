/*
 * Builds model-picker combo boxes for settings pages and keeps them in line with the model
 * catalog. Each combo made by createKoogModelComboBox is recorded with its filter.
 * registerModelCatalogListener subscribes once to catalog changes and starts an async refresh.
 * Both paths rebuild every recorded combo on the Swing event thread, keeping the current pick when
 * its id survives. disposeUIResources forgets the combos and unsubscribes.
 */
package com.github.sollerex.cod3.settings

import com.github.sollerex.cod3.MyBundle
import com.github.sollerex.cod3.koog.KoogModelCatalog
import com.github.sollerex.cod3.services.metrics.MetricService
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.util.NlsContexts
import com.intellij.ui.components.JBLabel
import java.awt.Component
import java.awt.Container
import javax.swing.DefaultComboBoxModel
import javax.swing.DefaultListCellRenderer
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.ListCellRenderer
import javax.swing.SwingUtilities

abstract class BaseCod3Configurable(
  private val configurableId: String,
  @NlsContexts.ConfigurableName private val configurableName: String,
) : SearchableConfigurable {

  /**
   * Keeps each combo's filter so a rebuild shows the same subset of the catalog that the combo
   * showed when first built.
   */
  private data class TrackedCombo(
    val combo: ComboBox<KoogModelCatalog.Entry>,
    val filter: (List<KoogModelCatalog.Entry>) -> List<KoogModelCatalog.Entry>,
  )

  private val trackedModelCombos = mutableListOf<TrackedCombo>()
  private var catalogListener: ((List<KoogModelCatalog.Entry>) -> Unit)? = null

  override fun getId(): String = configurableId

  override fun getDisplayName(): String = configurableName

  protected val settings: PluginSettingsState
    get() = PluginSettingsState.getInstance()

  protected fun createKoogModelComboBox(
    selectedId: String?,
    filter: (List<KoogModelCatalog.Entry>) -> List<KoogModelCatalog.Entry> = { it },
  ): ComboBox<KoogModelCatalog.Entry> {
    val entries = filter(KoogModelCatalog.getAvailableModels())
    val combo =
      ComboBox(entries.toTypedArray()).apply {
        renderer =
          object : ListCellRenderer<KoogModelCatalog.Entry> {
            private val delegate = DefaultListCellRenderer()

            override fun getListCellRendererComponent(
              list: JList<out KoogModelCatalog.Entry>?,
              value: KoogModelCatalog.Entry?,
              index: Int,
              isSelected: Boolean,
              cellHasFocus: Boolean,
            ): Component {
              // A null value, which is the empty selection, shows the localized prompt text. The
              // delegate gets a string, not the entry, so it draws the label text.
              val text = value?.label ?: MyBundle.message("settings.common.select.model")
              val component =
                delegate.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus)
              if (component is JLabel) {
                component.icon = value?.provider?.icon
              }
              return component
            }
          }
        // Picks the entry whose id matches, else the first entry; on an empty list the selection
        // stays null.
        selectedItem = entries.firstOrNull { it.id == selectedId } ?: entries.firstOrNull()
      }
    trackedModelCombos += TrackedCombo(combo, filter)
    return combo
  }

  protected fun registerModelCatalogListener() {
    // Calling this twice before dispose would otherwise add a second subscription and start a
    // second refresh.
    if (catalogListener != null) return
    // invokeLater queues the rebuild on the Swing event thread, so combos are only changed there,
    // whatever thread the catalog calls back on.
    val listener: (List<KoogModelCatalog.Entry>) -> Unit = { entries ->
      SwingUtilities.invokeLater { rebuildModelCombos(entries) }
    }
    catalogListener = listener
    KoogModelCatalog.addListener(listener)
    KoogModelCatalog.refreshModelsAsync(settings) { entries ->
      SwingUtilities.invokeLater { rebuildModelCombos(entries) }
    }
  }

  private fun rebuildModelCombos(entries: List<KoogModelCatalog.Entry>) {
    trackedModelCombos.forEach { tracked ->
      val filtered = tracked.filter(entries)
      val combo = tracked.combo
      // The id is read before the model is swapped, because the new model replaces the old
      // selection. With "a" selected, a new list [b, a] keeps "a" and a new list [b] selects "b".
      val selectedId = (combo.selectedItem as? KoogModelCatalog.Entry)?.id
      combo.model = DefaultComboBoxModel(filtered.toTypedArray())
      combo.selectedItem = filtered.firstOrNull { it.id == selectedId } ?: filtered.firstOrNull()
    }
  }

  override fun disposeUIResources() {
    trackedModelCombos.clear()
    // Removes the same lambda instance that was added, so a later catalog change no longer
    // rebuilds combos that have been dropped.
    catalogListener?.let(KoogModelCatalog::removeListener)
    catalogListener = null
  }

  protected fun metricService(): MetricService? = MetricService.getInstance()

  /**
   * Walks depth-first so the container and every nested child get the same enabled state.
   */
  protected fun setEnabledRecursive(component: Component, enabled: Boolean) {
    component.isEnabled = enabled
    if (component is Container) {
      component.components?.forEach { child ->
        setEnabledRecursive(child, enabled)
      }
    }
  }
}
