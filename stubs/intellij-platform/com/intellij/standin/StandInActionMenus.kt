// Stand-in for the IntelliJ Platform (the host, which can't be had here): how actions are shown and run —
// menus, context menus, toolbars and popup lists built from action groups.
package com.intellij.standin

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionPopupMenu
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.Toggleable
import com.intellij.openapi.actionSystem.ex.ComboBoxAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.ui.popup.BaseListPopupStep
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.ui.popup.PopupStep
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.ui.popup.list.ListPopupImpl
import java.awt.FlowLayout
import java.awt.Insets
import java.awt.event.HierarchyEvent
import java.awt.event.InputEvent
import javax.swing.AbstractButton
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JCheckBoxMenuItem
import javax.swing.JComponent
import javax.swing.JMenu
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JSeparator
import javax.swing.JToggleButton
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.event.MenuEvent
import javax.swing.event.MenuListener
import javax.swing.event.PopupMenuEvent
import javax.swing.event.PopupMenuListener

object StandInActionMenus {
    private val log = Logger.getInstance(StandInActionMenus::class.java)

    /** An event for [action] with a fresh copy of its template presentation, after the action's update(). */
    fun updatedEvent(action: AnAction, place: String, context: DataContext, inputEvent: InputEvent? = null): AnActionEvent {
        // update() runs at once on the calling thread, whatever the action's
        // getActionUpdateThread() asks for, where the IDE may run it on a background thread.
        val event = AnActionEvent.createFromAnAction(action, inputEvent, place, context)
        runCatching { action.update(event) }.onFailure { log.warn("update() of $action failed", it) }
        return event
    }

    /** Runs update() and, when the action stays enabled and visible, actionPerformed(). Returns whether it ran. */
    fun perform(action: AnAction, place: String, context: DataContext, inputEvent: InputEvent? = null): Boolean {
        val event = updatedEvent(action, place, context, inputEvent)
        if (!event.presentation.isEnabledAndVisible) return false
        // No AnActionListener is told before or after the action runs, as the IDE's action system
        // does.
        action.actionPerformed(event)
        return true
    }

    /**
     * Fills [menu] (a JMenu or JPopupMenu) with [group]'s children as they look now: popup groups
     * (all groups when [groupsAsSubmenus]) become sub-menus, other groups are inlined, separators
     * become lines, Toggleable actions check boxes; hidden actions are left out.
     */
    fun fill(menu: JComponent, group: ActionGroup, place: String, context: () -> DataContext, groupsAsSubmenus: Boolean = false) {
        val items = ArrayList<JComponent>()
        collectItems(items, group, place, context, groupsAsSubmenus)
        // No separators at the ends or twice in a row.
        val cleaned = ArrayList<JComponent>()
        for (item in items) {
            if (item is JSeparator && (cleaned.isEmpty() || cleaned.last() is JSeparator)) continue
            cleaned += item
        }
        while (cleaned.lastOrNull() is JSeparator) cleaned.removeAt(cleaned.size - 1)
        cleaned.forEach { menu.add(it) }
    }

    private fun collectItems(
        items: MutableList<JComponent>,
        group: ActionGroup,
        place: String,
        context: () -> DataContext,
        groupsAsSubmenus: Boolean,
    ) {
        val ctx = context()
        val children = runCatching { group.getChildren(updatedEvent(group, place, ctx)) }
            .onFailure { log.warn("getChildren() of $group failed", it) }
            .getOrDefault(emptyArray())
        for (child in children) {
            if (child is Separator) {
                items += JSeparator()
                child.text?.takeIf { it.isNotBlank() }?.let { items += JMenuItem(it).apply { isEnabled = false } }
                continue
            }
            val presentation = updatedEvent(child, place, ctx).presentation
            if (!presentation.isVisible) continue
            if (child is ActionGroup) {
                if (child.isPopup || groupsAsSubmenus) items += submenu(child, presentation, place, context, groupsAsSubmenus)
                else collectItems(items, child, place, context, groupsAsSubmenus)
                continue
            }
            items += menuItem(child, presentation, place, context)
        }
    }

    /** A sub-menu whose items are built each time it opens. */
    fun submenu(group: ActionGroup, presentation: Presentation, place: String, context: () -> DataContext, groupsAsSubmenus: Boolean = false): JMenu {
        val menu = JMenu(presentation.text ?: "")
        menu.icon = presentation.icon
        menu.isEnabled = presentation.isEnabled
        menu.addMenuListener(object : MenuListener {
            override fun menuSelected(e: MenuEvent) {
                menu.removeAll()
                fill(menu, group, place, context, groupsAsSubmenus)
                if (menu.itemCount == 0) menu.add(JMenuItem("(empty)").apply { isEnabled = false })
            }

            override fun menuDeselected(e: MenuEvent) {}
            override fun menuCanceled(e: MenuEvent) {}
        })
        return menu
    }

    /**
     * No accelerator is set, so items show no keyboard shortcut beside their text, unlike the
     * IDE's menus.
     */
    private fun menuItem(action: AnAction, presentation: Presentation, place: String, context: () -> DataContext): JMenuItem {
        val item = if (action is Toggleable) JCheckBoxMenuItem(presentation.text, Toggleable.isSelected(presentation)) else JMenuItem(presentation.text)
        item.icon = presentation.icon
        item.toolTipText = presentation.description
        item.isEnabled = presentation.isEnabled
        item.addActionListener {
            // update() is asked again at the moment of the click, as the IDE does before performing.
            runCatching { perform(action, place, context()) }.onFailure { log.error("Action $action failed", it) }
        }
        return item
    }

    /** The list popup of a combo box action: the group's actions as rows; choosing a row performs it. */
    fun createActionListPopup(group: ActionGroup, context: DataContext, place: String, disposeCallback: Runnable?): JBPopup {
        val rows = ArrayList<PopupFactoryImpl.ActionItem>()
        collectRows(rows, group, place, context)
        val step = object : BaseListPopupStep<PopupFactoryImpl.ActionItem>(null, rows) {
            override fun getTextFor(value: PopupFactoryImpl.ActionItem): String = value.text

            override fun getIconFor(value: PopupFactoryImpl.ActionItem) = value.icon

            override fun isSelectable(value: PopupFactoryImpl.ActionItem): Boolean = value.action !is Separator && value.isEnabled

            override fun onChosen(selectedValue: PopupFactoryImpl.ActionItem, finalChoice: Boolean): PopupStep<*>? {
                SwingUtilities.invokeLater {
                    runCatching { perform(selectedValue.action, place, context) }.onFailure { log.error("Action ${selectedValue.action} failed", it) }
                }
                return PopupStep.FINAL_CHOICE
            }
        }
        step.setDefaultOptionIndex(rows.indexOfFirst { step.isSelectable(it) })
        val popup = ListPopupImpl(context.getData(com.intellij.openapi.actionSystem.CommonDataKeys.PROJECT), step)
        if (disposeCallback != null) {
            popup.addListener(object : JBPopupListener {
                override fun onClosed(event: LightweightWindowEvent) = disposeCallback.run()
            })
        }
        return popup
    }

    private fun collectRows(rows: MutableList<PopupFactoryImpl.ActionItem>, group: ActionGroup, place: String, context: DataContext) {
        val children = runCatching { group.getChildren(updatedEvent(group, place, context)) }.getOrDefault(emptyArray())
        for (child in children) {
            if (child is Separator) {
                // Only a captioned separator gets a row (a disabled heading); a plain one has nothing to show.
                child.text?.takeIf { it.isNotBlank() }?.let { rows += PopupFactoryImpl.ActionItem(child, it, null, false) }
                continue
            }
            val presentation = updatedEvent(child, place, context).presentation
            if (!presentation.isVisible) continue
            if (child is ActionGroup) {
                // A nested popup group is flattened into a disabled heading row followed by its
                // children, where the IDE's list popup opens it as a sub-list.
                presentation.text?.takeIf { child.isPopup && it.isNotBlank() }?.let { rows += PopupFactoryImpl.ActionItem(Separator(it), it, null, false) }
                collectRows(rows, child, place, context)
                continue
            }
            val text = presentation.text ?: ""
            // The toggle state is shown by a check mark in the row text, not by the IDE's check
            // icon.
            val shown = if (child is Toggleable) (if (Toggleable.isSelected(presentation)) "✓ " else "    ") + text else text
            rows += PopupFactoryImpl.ActionItem(child, shown, presentation.icon, presentation.isEnabled)
        }
    }

    /** ActionManager.createActionPopupMenu: the menu is rebuilt from the group each time it opens. */
    class PopupMenu(private val place: String, private val actionGroup: ActionGroup) : ActionPopupMenu {
        private var target: JComponent? = null

        override val component: JPopupMenu = JPopupMenu().also { menu ->
            menu.addPopupMenuListener(object : PopupMenuListener {
                override fun popupMenuWillBecomeVisible(e: PopupMenuEvent) {
                    menu.removeAll()
                    fill(menu, actionGroup, place, { DataManager.getInstance().getDataContext(target ?: menu.invoker) })
                }

                override fun popupMenuWillBecomeInvisible(e: PopupMenuEvent) {}
                override fun popupMenuCanceled(e: PopupMenuEvent) {}
            })
        }

        override fun setTargetComponent(component: JComponent) {
            target = component
        }
    }

    /**
     * ActionManager.createActionToolbar: a button per action (combo box actions bring their own
     * component). While showing, it asks every action's update() twice a second, as the IDE's
     * toolbars do, and the buttons follow.
     */
    class Toolbar(private val place: String, private val actionGroup: ActionGroup, horizontal: Boolean) : ActionToolbar {
        private val panel = JPanel()
        private val bound = ArrayList<Pair<AnAction, JComponent>>()
        private val timer = Timer(500) { updateActionsImmediately() }

        override var targetComponent: JComponent? = null

        override val component: JComponent = panel

        init {
            panel.isOpaque = false
            panel.layout = if (horizontal) FlowLayout(FlowLayout.LEFT, 2, 0) else BoxLayout(panel, BoxLayout.Y_AXIS)
            rebuild()
            panel.addHierarchyListener { e ->
                if (e.changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong() != 0L) {
                    if (panel.isShowing) {
                        updateActionsImmediately()
                        timer.start()
                    } else {
                        timer.stop()
                    }
                }
            }
        }

        private fun context(): DataContext = DataManager.getInstance().getDataContext(targetComponent ?: panel)

        private fun rebuild() {
            panel.removeAll()
            bound.clear()
            addChildren(actionGroup)
            panel.revalidate()
            panel.repaint()
        }

        /** A popup group becomes one button opening its menu; the children of other groups are shown inline. */
        private fun addChildren(group: ActionGroup) {
            // Children are read once, when the toolbar is built, so later changes to a group's
            // children don't show, where the IDE's toolbar reads them again as it updates; an
            // inline group's own update() is never asked, so a hidden inline group still shows its
            // children.
            val children = runCatching { group.getChildren(null) }.getOrDefault(emptyArray())
            for (action in children) {
                if (action is ActionGroup && !action.isPopup && action !is ComboBoxAction) {
                    addChildren(action)
                    continue
                }
                val component: JComponent = when (action) {
                    is Separator -> JSeparator(JSeparator.VERTICAL).apply { preferredSize = java.awt.Dimension(6, 16) }
                    is ComboBoxAction -> action.createCustomComponent(action.templatePresentation.clone(), place)
                    else -> button(action)
                }
                bound += action to component
                panel.add(component)
            }
        }

        private fun button(action: AnAction): AbstractButton {
            val button: AbstractButton = if (action is Toggleable) JToggleButton() else JButton()
            button.margin = Insets(1, 3, 1, 3)
            button.isFocusable = false
            button.addActionListener { e ->
                if (action is ActionGroup) {
                    PopupMenu(place, action).also { it.setTargetComponent(targetComponent ?: panel) }.component.show(button, 0, button.height)
                    return@addActionListener
                }
                // The click becomes a made-up MouseEvent at 0,0 built from the button's
                // ActionEvent, not the real mouse event the IDE passes.
                val inputEvent = java.awt.event.MouseEvent(button, java.awt.event.MouseEvent.MOUSE_CLICKED, e.`when`, e.modifiers, 0, 0, 1, false)
                runCatching { perform(action, place, context(), inputEvent) }.onFailure { log.error("Action $action failed", it) }
                updateActionsImmediately()
            }
            show(button, action, action.templatePresentation)
            return button
        }

        private fun show(button: AbstractButton, action: AnAction, presentation: Presentation) {
            val icon = presentation.icon
            button.icon = icon
            button.text = if (icon == null || action.displayTextInToolbar()) presentation.text else null
            button.toolTipText = listOfNotNull(presentation.text, presentation.description?.takeIf { it != presentation.text })
                .joinToString(" — ").ifEmpty { null }
            button.isEnabled = presentation.isEnabled
            button.isVisible = presentation.isVisible
            if (button is JToggleButton) button.isSelected = Toggleable.isSelected(presentation)
        }

        override fun updateActionsImmediately() {
            val ctx = context()
            for ((action, component) in bound) {
                // Combo box components stay as built; the IDE calls updateCustomComponent with
                // each fresh presentation, which this loop never does.
                if (action is ComboBoxAction || component !is AbstractButton) continue
                show(component, action, updatedEvent(action, place, ctx).presentation)
            }
        }
    }
}
