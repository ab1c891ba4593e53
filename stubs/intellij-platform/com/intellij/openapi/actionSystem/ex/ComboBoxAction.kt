// Stand-in for the IntelliJ Platform (the host, which can't be had here): ComboBoxAction (with ComboBoxButton) with the members Cod3 calls.
package com.intellij.openapi.actionSystem.ex

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.standin.StandInActionMenus
import com.intellij.ui.awt.RelativePoint
import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Point
import java.awt.RenderingHints
import java.beans.PropertyChangeListener
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.SwingConstants

/** Room for the drop-down arrow of a ComboBoxButton. */
private const val ARROW_SPACE = 14

/**
 * An action shown as a drop-down button (ComboBoxButton); clicking it opens a popup list of the
 * actions from createPopupActionGroup.
 */
abstract class ComboBoxAction : AnAction() {

    /** Performing the action (from a menu or the keyboard) opens the popup of the button it came from. */
    override fun actionPerformed(e: AnActionEvent) {
        (e.inputEvent?.source as? ComboBoxButton)?.showPopup()
    }

    /** The actions of the popup; the two-argument form (which the popup asks) hands over to this one. */
    protected open fun createPopupActionGroup(button: JComponent): DefaultActionGroup = DefaultActionGroup()

    protected open fun createPopupActionGroup(button: JComponent, dataContext: DataContext): ActionGroup =
        createPopupActionGroup(button)

    open fun createCustomComponent(presentation: Presentation, place: String): JComponent =
        ComboBoxButton(this, presentation)

    /** The popup list of the group's actions for [component]; choosing an item performs it. */
    protected open fun createActionPopup(context: DataContext, component: JComponent, disposeCallback: Runnable?): JBPopup =
        StandInActionMenus.createActionListPopup(createPopupActionGroup(component, context), context, ActionPlaces.POPUP, disposeCallback)

    internal fun popupFor(button: ComboBoxButton): JBPopup =
        createActionPopup(DataManager.getInstance().getDataContext(button), button, null)

    /**
     * The button: shows the presentation's text and icon (and follows their changes), calls the
     * action's update() when it is added to a window, and opens the popup when clicked.
     */
    open class ComboBoxButton(private val comboAction: ComboBoxAction?, val presentation: Presentation) : JButton() {

        /** The short form, for a button made inside its action (it then opens no popup unless showPopup is overridden). */
        constructor(presentation: Presentation) : this(null, presentation)

        private val presentationListener = PropertyChangeListener { event ->
            when (event.propertyName) {
                Presentation.PROP_TEXT -> text = presentation.text
                Presentation.PROP_ICON -> icon = presentation.icon
                Presentation.PROP_DESCRIPTION -> toolTipText = presentation.description
                Presentation.PROP_ENABLED -> isEnabled = presentation.isEnabled
                Presentation.PROP_VISIBLE -> isVisible = presentation.isVisible
            }
            revalidate()
            repaint()
        }

        init {
            horizontalAlignment = SwingConstants.LEFT
            horizontalTextPosition = SwingConstants.RIGHT
            text = presentation.text
            icon = presentation.icon
            toolTipText = presentation.description
            isEnabled = presentation.isEnabled
            isVisible = presentation.isVisible
            presentation.addPropertyChangeListener(presentationListener)
            addActionListener { showPopup() }
        }

        /** Room for the drop-down arrow at the right. */
        override fun getPreferredSize(): Dimension = super.getPreferredSize().let { Dimension(it.width + ARROW_SPACE, it.height) }

        override fun paintComponent(g: Graphics) {
            super.paintComponent(g)
            val g2 = g.create() as Graphics2D
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                g2.color = if (isEnabled) foreground else Color.GRAY
                val cx = width - insets.right - ARROW_SPACE / 2
                val cy = height / 2
                g2.fillPolygon(intArrayOf(cx - 4, cx + 4, cx), intArrayOf(cy - 2, cy - 2, cy + 3), 3)
            } finally {
                g2.dispose()
            }
        }

        override fun addNotify() {
            super.addNotify()
            updateFromAction()
        }

        /** Runs the action's update() on this button's presentation. */
        protected fun updateFromAction() {
            val action = comboAction ?: return
            val context = DataManager.getInstance().getDataContext(this)
            runCatching { action.update(AnActionEvent(null, context, ActionPlaces.UNKNOWN, presentation)) }
        }

        open fun showPopup() {
            val action = comboAction ?: return
            updateFromAction()
            action.popupFor(this).show(RelativePoint(this, Point(0, height)))
        }
    }
}
