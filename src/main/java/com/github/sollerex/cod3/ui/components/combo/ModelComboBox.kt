/*
 * A Swing panel wrapping an IntelliJ combo-box action button that picks a model from
 * KoogModelCatalog, with entries grouped under provider separators. The choice lives in
 * currentModelId: with no onModelSelected callback it is reloaded from and written to
 * settings.koogModelId, otherwise changes go only to the callback. syncCurrentModel runs at
 * construction, on addNotify, in the action's update and before each popup; it snaps an unknown id
 * to the first available entry and refreshes the button's text and icon. The button draws its own
 * rounded hover background instead of the standard combo look.
 */
package com.github.sollerex.cod3.ui.components.combo

import com.github.sollerex.cod3.koog.KoogModelCatalog
import com.github.sollerex.cod3.settings.PluginSettingsState
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.ex.ComboBoxAction
import com.intellij.ui.JBColor
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingConstants

class ModelComboBox(
    initialModelId: String? = null,
    private val onModelSelected: ((String) -> Unit)? = null,
) : JPanel(BorderLayout()) {
    private val buttonIconYOffset = JBUI.scale(1)
    private val settings = PluginSettingsState.getInstance()
    /**
     * A null or blank initial id falls back to the saved setting.
     */
    private var currentModelId: String = initialModelId?.takeIf { it.isNotBlank() } ?: settings.koogModelId

    private val popupAction = object : HighlightedComboBoxAction() {
        override fun update(e: com.intellij.openapi.actionSystem.AnActionEvent) {
            // Syncs before filling the presentation, so the label follows changes made elsewhere,
            // such as in settings when there is no callback.
            syncCurrentModel(notifyIfNormalized = true)
            val selected = resolveSelectedEntry()
            e.presentation.text = selected.label
            e.presentation.icon = buttonIconForProvider(selected.provider.icon)
        }

        override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

        override fun createPopupActionGroup(button: JComponent): DefaultActionGroup {
            // Uses the button's own presentation so a picked item updates what the button renders;
            // the template presentation is the fallback when the button is not a ComboBoxButton.
            val buttonPresentation = (button as? ComboBoxAction.ComboBoxButton)?.presentation
                ?: templatePresentation
            // groupBy keeps the order in which providers first appear, so separators follow the
            // catalog order.
            val grouped = KoogModelCatalog.getAvailableModels().groupBy { it.provider }
            val group = DefaultActionGroup()
            for ((provider, entries) in grouped) {
                group.addSeparator(provider.displayName)
                for (entry in entries) {
                    val itemAction = object : AnAction(
                        entry.label,
                        null,
                        provider.icon,
                    ) {
                        override fun actionPerformed(e: com.intellij.openapi.actionSystem.AnActionEvent) {
                            currentModelId = entry.id
                            // With no callback the choice is saved to settings; with one, it goes
                            // only to the callback and settings stay untouched.
                            if (onModelSelected == null) {
                                settings.koogModelId = entry.id
                            } else {
                                onModelSelected.invoke(entry.id)
                            }
                            applyPresentation(entry.label, provider.icon, buttonPresentation)
                        }

                        override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
                    }
                    // Tags the item with its model id so the predicate in showPopup can mark the
                    // row that matches currentModelId.
                    setItemKey(itemAction, entry.id)
                    group.add(itemAction)
                }
            }
            return group
        }

        override fun createCustomComponent(
            presentation: com.intellij.openapi.actionSystem.Presentation,
            place: String,
        ): JComponent {
            val comboAction = this
            val component = object : ComboBoxAction.ComboBoxButton(comboAction, presentation) {
                private val targetHeight = JBUI.scale(28)
                private val hoverColor = JBColor(0xE4E6EB, 0x24272C)
                // The arc equals the 28 px height, so the hover fill has fully rounded ends.
                private val arc = JBUI.scale(28)
                private var hovered = false

                init {
                    isOpaque = false
                    isContentAreaFilled = false
                    isBorderPainted = false
                    isFocusPainted = false
                    // Swing's own rollover is off; hover is tracked by the hovered flag and drawn
                    // in paintComponent.
                    isRolloverEnabled = false
                    border = JBUI.Borders.empty(0, 1)
                    horizontalTextPosition = SwingConstants.RIGHT
                    verticalTextPosition = SwingConstants.CENTER
                    iconTextGap = JBUI.scale(6)
                    addMouseListener(object : MouseAdapter() {
                        override fun mouseEntered(e: MouseEvent) {
                            hovered = true
                            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                            repaint()
                        }

                        override fun mouseExited(e: MouseEvent) {
                            hovered = false
                            cursor = Cursor.getDefaultCursor()
                            repaint()
                        }
                    })
                }

                override fun showPopup() {
                    // Syncs first so the highlighted row matches the normalized id rather than a
                    // stale or unknown one.
                    syncCurrentModel(notifyIfNormalized = true)
                    comboAction.showPopupWithSelection(this) { action ->
                        comboAction.isItemKeySelected(action, currentModelId)
                    }
                }

                override fun getPreferredSize(): Dimension {
                    val base = super.getPreferredSize()
                    return Dimension(base.width, targetHeight)
                }

                // Minimum size equals preferred size, so layouts cannot squeeze the button below
                // its fixed height.
                override fun getMinimumSize(): Dimension = preferredSize

                override fun paintComponent(g: Graphics) {
                    if (hovered && isEnabled) {
                        // Draws on a copy so the antialiasing hint and hover color do not reach
                        // super.paintComponent; the finally block always disposes of it.
                        val g2 = g.create() as Graphics2D
                        try {
                            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                            g2.color = hoverColor
                            g2.fillRoundRect(0, 0, width, height, arc, arc)
                        } finally {
                            g2.dispose()
                        }
                    }
                    // Runs after the hover fill so text and icon appear on top of it.
                    super.paintComponent(g)
                }
            }
            component.foreground = UIUtil.getLabelForeground()
            return component
        }
    }

    val comboButton: ComboBoxAction.ComboBoxButton

    init {
        isOpaque = false
        // resolveEntry gives a label even for an id that is not in the available list; the sync at
        // the end of init then corrects it.
        val initialEntry = KoogModelCatalog.resolveEntry(currentModelId)
        popupAction.templatePresentation.text = initialEntry.label
        popupAction.templatePresentation.icon = buttonIconForProvider(initialEntry.provider.icon)
        comboButton = popupAction.createCustomComponent(
            popupAction.templatePresentation,
            ActionPlaces.UNKNOWN,
        ) as ComboBoxAction.ComboBoxButton
        add(comboButton, BorderLayout.CENTER)
        // Must come after comboButton is assigned, because applyPresentation writes to the button.
        syncCurrentModel(notifyIfNormalized = true)
    }

    override fun addNotify() {
        super.addNotify()
        syncCurrentModel(notifyIfNormalized = true)
    }

    private fun syncCurrentModel(notifyIfNormalized: Boolean) {
        // Without a callback, settings are the source of truth and are reread on every sync.
        if (onModelSelected == null) {
            currentModelId = settings.koogModelId
        }
        val available = KoogModelCatalog.getAvailableModels()
        val selected = resolveSelectedEntry()
        // Example: currentModelId "x" with available [a, b] resolves to a, so the id becomes a and
        // a is saved or reported. With an empty list the id is left as it is.
        if (available.isNotEmpty() && selected.id != currentModelId) {
            currentModelId = selected.id
            // Every call site here passes true.
            if (notifyIfNormalized) {
                if (onModelSelected == null) {
                    settings.koogModelId = selected.id
                } else {
                    onModelSelected.invoke(selected.id)
                }
            }
        }
        val label = selected.label
        val icon = buttonIconForProvider(selected.provider.icon)
        applyPresentation(label, icon, comboButton.presentation)
    }

    private fun resolveSelectedEntry(): KoogModelCatalog.Entry {
        val available = KoogModelCatalog.getAvailableModels()
        // Uses the exact match, then the first available model, then the catalog's own resolution
        // when nothing is available.
        return available.firstOrNull { it.id == currentModelId } ?: available.firstOrNull() ?: KoogModelCatalog.resolveEntry(currentModelId)
    }

    private fun applyPresentation(
        text: String,
        icon: javax.swing.Icon,
        target: com.intellij.openapi.actionSystem.Presentation,
    ) {
        target.text = text
        target.icon = icon
        // Sets both the target presentation and the button itself.
        comboButton.text = text
        comboButton.icon = icon
    }

    // Paints the provider icon shifted down slightly to line it up with the button text.
    private fun buttonIconForProvider(icon: javax.swing.Icon): javax.swing.Icon {
        val yOffset = buttonIconYOffset
        // With no offset the original icon is returned without a wrapper.
        if (yOffset == 0) {
            return icon
        }
        return object : javax.swing.Icon {
            /**
             * Width and height stay the same, so layout is unchanged and only the painting moves
             * down.
             */
            override fun getIconWidth(): Int = icon.iconWidth

            override fun getIconHeight(): Int = icon.iconHeight

            override fun paintIcon(c: java.awt.Component?, g: java.awt.Graphics, x: Int, y: Int) {
                icon.paintIcon(c, g, x, y + yOffset)
            }
        }
    }

}
