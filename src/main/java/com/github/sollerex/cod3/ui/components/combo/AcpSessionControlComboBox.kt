/*
 * A panel wrapping one combo button through which the user picks an option of an ACP session
 * select control. selectedValue holds the chosen value, selectedOption resolves it to an option,
 * and displayValue turns that option into the button text. Opening the popup builds one action per
 * option, each tagged with its value as item key, so the entry matching selectedValue can be
 * marked. Choosing an entry updates selectedValue, then the button text, and then calls
 * onOptionSelected; the control object itself is only read.
 */
package com.github.sollerex.cod3.ui.components.combo

import com.github.sollerex.cod3.acp.AcpSessionSelectControl
import com.github.sollerex.cod3.acp.AcpSessionSelectOption
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.ComboBoxAction.ComboBoxButton
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.JBUI
import com.intellij.ui.JBColor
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

class AcpSessionControlComboBox(
  private val control: AcpSessionSelectControl,
  private val onOptionSelected: (AcpSessionSelectOption) -> Unit,
) : JPanel(BorderLayout()) {

  /**
   * Starts from control.currentValue and changes only when a popup option is chosen.
   */
  private var selectedValue: String = control.currentValue

  private val popupAction: HighlightedComboBoxAction = object : HighlightedComboBoxAction() {
    override fun update(e: AnActionEvent) {
      val selected = selectedOption()
      // The text is recomputed from selectedValue on every update, so it stays in step after a
      // selection.
      e.presentation.text = displayValue(selected)
    }

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun createPopupActionGroup(button: JComponent): DefaultActionGroup {
      val comboBoxButton = button as? ComboBoxButton
      // When the button is not a ComboBoxButton, selections write their text to the template
      // presentation instead.
      val buttonPresentation: Presentation = comboBoxButton?.presentation ?: templatePresentation
      val group = DefaultActionGroup()

      // The control's name heads the popup as its first separator.
      group.addSeparator(control.name)

      // Options are listed under group separators only when at least one group name is set
      val byGroup = control.options.groupBy { it.group ?: "" }
      // Options with no group share the key "", and groupBy keeps keys in first-seen order.
      val grouped = byGroup.keys.any { it.isNotBlank() }
      if (grouped) {
        // For options A (group x), B (no group) and C (x), the popup shows separator x, then A and
        // C, then B with no separator of its own.
        for ((g, options) in byGroup) {
          if (g.isNotBlank()) {
            group.addSeparator(g)
          }
          options.forEach { option ->
            group.add(optionAction(option, buttonPresentation))
          }
        }
      } else {
        // With no group names at all, options appear in control order directly under the control's
        // name.
        control.options.forEach { option ->
          group.add(optionAction(option, buttonPresentation))
        }
      }

      return group
    }

    override fun createCustomComponent(presentation: Presentation, place: String): JComponent {
      val comboAction = this
      // Button with a fixed scaled height of 28, transparent except for a rounded fill while the
      // mouse is over it.
      val comboBoxButton = object : ComboBoxButton(comboAction, presentation) {
        private val targetHeight = JBUI.scale(28)
        private val hoverColor = JBColor(0xE4E6EB, 0x24272C)
        private val arc = JBUI.scale(28)
        // Set by the mouse listener below and read by paintComponent to decide whether to draw the
        // hover fill.
        private var hovered = false

        init {
          isOpaque = false
          isContentAreaFilled = false
          isBorderPainted = false
          isFocusPainted = false
          // Swing rollover is off because hover is tracked by the listener here.
          isRolloverEnabled = false
          border = JBUI.Borders.empty(0, 1)
          toolTipText = control.description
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
          // The predicate marks the popup entry whose item key equals the current selectedValue.
          comboAction.showPopupWithSelection(this) { action -> comboAction.isItemKeySelected(action, selectedValue) }
        }

        override fun getPreferredSize(): Dimension {
          val base = super.getPreferredSize()
          // Keeps the computed width but forces the height, so the button never shrinks to its
          // text height.
          return Dimension(base.width, targetHeight)
        }

        override fun getMinimumSize(): Dimension = preferredSize

        override fun paintComponent(g: Graphics) {
          // The fill is skipped for a disabled button even while hovered.
          if (hovered && isEnabled) {
            val g2 = g.create() as Graphics2D
            try {
              g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
              g2.color = hoverColor
              g2.fillRoundRect(0, 0, width, height, arc, arc)
            } finally {
              g2.dispose()
            }
          }
          super.paintComponent(g)
        }
      }

      comboBoxButton.foreground = UIUtil.getLabelForeground()
      return comboBoxButton
    }

    private fun optionAction(
      option: AcpSessionSelectOption,
      buttonPresentation: Presentation,
    ): AnAction {
      val action = object : AnAction(option.name) {
        override fun actionPerformed(e: AnActionEvent) {
          // selectedValue is set first so any later update() and the popup predicate see the new
          // option before the caller is notified.
          selectedValue = option.value
          buttonPresentation.text = displayValue(option)
          onOptionSelected(option)
        }

        override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
      }
      // This key is what isItemKeySelected compares with selectedValue when the popup opens.
      setItemKey(action, option.value)
      return action
    }
  }

  val comboButton: ComboBoxButton

  init {
    isOpaque = false

    val selected = selectedOption()
    // The template text is set before the button is created, so it first shows the initial
    // selection.
    popupAction.templatePresentation.text = displayValue(selected)

    // The cast holds because createCustomComponent above returns a ComboBoxButton subclass.
    comboButton = popupAction.createCustomComponent(popupAction.templatePresentation, ActionPlaces.UNKNOWN) as ComboBoxButton
    comboButton.toolTipText = control.description

    add(comboButton, BorderLayout.CENTER)
  }

  private fun selectedOption(): AcpSessionSelectOption? {
    // An unknown selectedValue falls back to the first option; with no options the result is null.
    return control.options.firstOrNull { it.value == selectedValue } ?: control.options.firstOrNull()
  }

  private fun displayValue(option: AcpSessionSelectOption?): String {
    // A null option, as with an empty options list, shows the control's name instead.
    return option?.name ?: control.name
  }
}
