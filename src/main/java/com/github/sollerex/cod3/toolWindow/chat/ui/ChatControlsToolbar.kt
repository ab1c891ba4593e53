/*
 * Builds the chat tool window's bottom control strip: dropdown buttons for execution target, chat
 * agent, agent mode and reasoning level, plus an externally created model button, all laid out to
 * the left of a context budget indicator. Current state is read through provider lambdas every
 * time a button or popup updates, and choices are reported back through callbacks. The toolbar
 * itself keeps only each button's full label text and a reference to each button component.
 * createBottomBar expects the row returned by createControlsRow. Each resize restores the full
 * labels and then blanks labels right to left until the visible buttons fit beside the indicator.
 */
package com.github.sollerex.cod3.toolWindow.chat.ui

import com.github.sollerex.cod3.MyBundle
import com.github.sollerex.cod3.toolWindow.chat.model.AgentMode
import com.github.sollerex.cod3.toolWindow.chat.model.ChatAgentOption
import com.github.sollerex.cod3.toolWindow.chat.model.ExecutionTarget
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.Toggleable
import com.intellij.openapi.actionSystem.ex.ComboBoxAction
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.ui.components.JBPanel
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingUtilities

/**
 * Providers are called on every action update and popup build rather than cached, so the buttons
 * follow outside state changes. onInstallAcpAgent is internal rather than private, and the toolbar
 * instance itself is handed to InstallAcpAgentAction.
 */
class ChatControlsToolbar(
    private val budgetIndicator: ContextBudgetIndicator,
    private val executionTargetMenuEnabled: () -> Boolean,
    private val showAgentModeSelector: () -> Boolean,
    private val executionTargetProvider: () -> ExecutionTarget,
    private val selectedChatAgentProvider: () -> ChatAgentOption,
    private val chatAgentOptionsProvider: () -> List<ChatAgentOption>,
    private val agentModeProvider: () -> AgentMode,
    private val reasoningIterationsProvider: () -> Int,
    private val onExecutionTargetSelected: (ExecutionTarget) -> Unit,
    private val onChatAgentSelected: (String?) -> Unit,
    private val onAgentModeSelected: (AgentMode) -> Unit,
    private val agentModeOverrideOptionsProvider: () -> List<AgentModeOverrideOption>,
    private val agentModeOverrideSelectionProvider: () -> String?,
    private val onAgentModeOverrideSelected: (String?) -> Unit,
    private val onReasoningIterationsSelected: (Int) -> Unit,
    internal val onInstallAcpAgent: () -> Unit,
    private val onOpenAcpSettings: () -> Unit
) {
    /**
     * Each preset pairs a localized label with an iteration count. Labels are found by exact
     * count, so 40 iterations matches no preset and shows the custom message with 40.
     */
    private enum class ReasoningLevel(val label: String, val iterations: Int) {
        LOW(MyBundle.message("chat.controls.reasoning.level.low"), 8),
        MEDIUM(MyBundle.message("chat.controls.reasoning.level.medium"), 32),
        HIGH(MyBundle.message("chat.controls.reasoning.level.high"), 96),
        EXTRA_HIGH(MyBundle.message("chat.controls.reasoning.level.extraHigh"), 256),
    }

    /**
     * Full labels are stored apart from the buttons because adjustControlsForWidth blanks button
     * text to save space. Each adjustment writes these values back before measuring again, so the
     * setters below only take visible effect on the next adjustment.
     */
    private var executionButtonText: String = ""
    private var selectedChatAgentButtonText: String = ""
    private var agentButtonText: String = ""
    private var modelButtonText: String = ""
    private var reasoningButtonText: String = ""

    /**
     * A field stays null when its button was not built or was not a ComboBoxButton. Null buttons
     * are skipped by the width logic and the refresh methods.
     */
    private var executionButtonComponent: ComboBoxAction.ComboBoxButton? = null
    private var selectedChatAgentButtonComponent: ComboBoxAction.ComboBoxButton? = null
    private var agentButtonComponent: ComboBoxAction.ComboBoxButton? = null
    private var modelButtonComponent: ComboBoxAction.ComboBoxButton? = null
    private var reasoningButtonComponent: ComboBoxAction.ComboBoxButton? = null

    /**
     * Set by createBottomBar and createControlsRow. Until both are set, adjustForCurrentWidth only
     * restores labels and does no fitting.
     */
    private var bottomPanelRef: JComponent? = null
    private var controlsRowRef: JComponent? = null

    fun createControlsRow(): JComponent {
        // The FlowLayout gap set here is read back by adjustControlsForWidth when it totals the
        // row width.
        val controlsRow = JBPanel<JBPanel<*>>(FlowLayout(FlowLayout.LEFT, JBUI.scale(8), 0)).apply {
            isOpaque = false
            border = JBUI.Borders.empty(2, 0, 2, 12)
        }

        // The flag is checked only while the row is being built, so a later change needs a new row
        // before the execution target button appears or disappears.
        if (executionTargetMenuEnabled()) {
            val executionTargetDropdown = createExecutionTargetDropdown()
            // If the created component is not a ComboBoxButton, it is still added to the row but
            // is never tracked, relabelled or collapsed.
            executionButtonComponent = executionTargetDropdown as? ComboBoxAction.ComboBoxButton
            executionButtonText = executionButtonComponent?.presentation?.text ?: ""
            controlsRow.add(executionTargetDropdown)
        } else {
            executionButtonComponent = null
            executionButtonText = ""
        }

        val selectedChatAgentDropdown = createSelectedChatAgentDropdown()
        selectedChatAgentButtonComponent = selectedChatAgentDropdown as? ComboBoxAction.ComboBoxButton
        selectedChatAgentButtonText = (selectedChatAgentButtonComponent?.presentation?.text ?: "")
        controlsRow.add(selectedChatAgentDropdown)

        val agentDropdown = createAgentModeDropdown()
        agentButtonComponent = agentDropdown as? ComboBoxAction.ComboBoxButton
        agentButtonText = agentButtonComponent?.presentation?.text ?: ""
        controlsRow.add(agentDropdown)
        // Applies the initial visibility. controlsRowRef is assigned only afterwards, so this call
        // does not revalidate the new row.
        refreshAgentModeVisibility()

        controlsRowRef = controlsRow
        return controlsRow
    }

    fun createBottomBar(controlsRow: JComponent): JComponent {
        val bottomBar: JPanel = JBPanel<JBPanel<*>>().apply {
            isOpaque = false
            layout = BorderLayout()
            border = JBUI.Borders.empty(2, 0, 0, 8)
            add(controlsRow, BorderLayout.WEST)
            add(budgetIndicator, BorderLayout.EAST)
        }
        // Refits the labels on every size change of the bar.
        bottomBar.addComponentListener(object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent) {
                adjustControlsForWidth(bottomBar, controlsRow)
            }
        })
        // Deferred to a later event so the bar may have a real width by then. While the width is
        // still zero, available is not positive and fitting stops after the labels are restored.
        SwingUtilities.invokeLater { adjustControlsForWidth(bottomBar, controlsRow) }
        bottomPanelRef = bottomBar
        return bottomBar
    }

    /**
     * The reasoning button is not added to any row here; the caller places it. It only takes part
     * in collapsing if it ends up inside the row given to createBottomBar.
     */
    fun createReasoningDropdown(): JComponent {
        val action = ReasoningDropdownAction()
        val initialLabel = reasoningLabelForIterations(reasoningIterationsProvider())
        action.templatePresentation.text = initialLabel
        reasoningButtonText = initialLabel
        val reasoningDropdown = action.createCustomComponent(action.templatePresentation, ActionPlaces.UNKNOWN)
        reasoningButtonComponent = reasoningDropdown as? ComboBoxAction.ComboBoxButton
        return reasoningDropdown
    }

    /**
     * Passing null stops tracking the model button. Otherwise its current text becomes the full
     * label to restore.
     */
    fun registerModelButton(button: ComboBoxAction.ComboBoxButton?) {
        modelButtonComponent = button
        modelButtonText = button?.presentation?.text ?: ""
    }

    fun setExecutionButtonText(text: String) {
        executionButtonText = text
    }

    fun setSelectedChatAgentButtonText(text: String) {
        selectedChatAgentButtonText = text
    }

    /**
     * Unlike the plain text setters, this updates the live button at once. It uses the button icon
     * rather than the popup icon.
     */
    fun setSelectedChatAgentButton(option: ChatAgentOption) {
        selectedChatAgentButtonText = option.displayName
        selectedChatAgentButtonComponent?.presentation?.text = option.displayName
        selectedChatAgentButtonComponent?.presentation?.icon = buttonIconForChatAgent(option)
        selectedChatAgentButtonComponent?.revalidate()
        selectedChatAgentButtonComponent?.repaint()
    }

    fun setAgentButtonText(text: String) {
        agentButtonText = text
    }

    /**
     * When the selector is hidden, only visibility is synced. Otherwise the label comes from the
     * resolved override option if any exist, else from the agent mode, and it is also stored as
     * the full label for width fitting.
     */
    fun refreshAgentModeButton() {
        if (!showAgentModeSelector()) {
            refreshAgentModeVisibility()
            return
        }
        val button = agentButtonComponent ?: return
        val overrideOptions = currentAgentModeOverrideOptions()
        if (overrideOptions.isNotEmpty()) {
            val selected = resolveAgentModeOverrideSelection(overrideOptions)
            button.presentation.text = selected.displayName
            // An override option without its own icon falls back to the current agent mode's icon.
            button.presentation.icon = selected.icon ?: agentModeProvider().icon
            button.text = selected.displayName
            agentButtonText = selected.displayName
        } else {
            val mode = agentModeProvider()
            button.presentation.text = mode.displayName
            button.presentation.icon = mode.icon
            button.text = mode.displayName
            agentButtonText = mode.displayName
        }
        button.revalidate()
        button.repaint()
    }

    /**
     * Revalidates the row and bar only when visibility actually flips, so repeated calls with an
     * unchanged flag cost nothing.
     */
    fun refreshAgentModeVisibility() {
        val button = agentButtonComponent ?: return
        val shouldShow = showAgentModeSelector()
        if (button.isVisible == shouldShow) return
        button.isVisible = shouldShow
        controlsRowRef?.revalidate()
        controlsRowRef?.repaint()
        bottomPanelRef?.revalidate()
        bottomPanelRef?.repaint()
    }

    fun setModelButtonText(text: String) {
        modelButtonText = text
    }

    fun adjustForCurrentWidth() {
        adjustControlsForWidth(bottomPanelRef, controlsRowRef)
    }

    /**
     * The provider is called once for the text and once for the icon, so both should come from the
     * same target.
     */
    private fun createExecutionTargetDropdown(): JComponent {
        val action = ExecutionTargetDropdownAction()
        action.templatePresentation.text = executionTargetProvider().displayName
        action.templatePresentation.icon = executionTargetProvider().icon
        return action.createCustomComponent(action.templatePresentation, ActionPlaces.UNKNOWN)
    }

    private fun createSelectedChatAgentDropdown(): JComponent {
        val action = SelectedChatAgentDropdownAction()
        action.templatePresentation.text = selectedChatAgentProvider().displayName
        action.templatePresentation.icon = buttonIconForChatAgent(selectedChatAgentProvider())
        return action.createCustomComponent(action.templatePresentation, ActionPlaces.UNKNOWN)
    }

    /**
     * The closed button shows buttonIcon, while popup entries use icon (see
     * popupIconForChatAgent).
     */
    private fun buttonIconForChatAgent(option: ChatAgentOption): Icon? = option.buttonIcon

    private fun popupIconForChatAgent(option: ChatAgentOption): Icon? = option.icon

    /**
     * Override options take precedence over agent modes for the initial label, matching
     * refreshAgentModeButton and the action's update.
     */
    private fun createAgentModeDropdown(): JComponent {
        val action = AgentModeDropdownAction()
        val overrideOptions = currentAgentModeOverrideOptions()
        if (overrideOptions.isNotEmpty()) {
            val selected = resolveAgentModeOverrideSelection(overrideOptions)
            action.templatePresentation.text = selected.displayName
            action.templatePresentation.icon = selected.icon ?: agentModeProvider().icon
        } else {
            action.templatePresentation.text = agentModeProvider().displayName
            action.templatePresentation.icon = agentModeProvider().icon
        }
        return action.createCustomComponent(action.templatePresentation, ActionPlaces.UNKNOWN)
    }

    /**
     * Options with a blank id or blank display name are dropped. Trimming is used only for this
     * test, so the kept ids are left untrimmed.
     */
    private fun currentAgentModeOverrideOptions(): List<AgentModeOverrideOption> {
        return agentModeOverrideOptionsProvider()
            .filter { it.id.trim().isNotEmpty() && it.displayName.trim().isNotEmpty() }
    }

    /**
     * Needs a non-empty list, or first() throws; every caller checks isNotEmpty first. A selection
     * of "  fast " matches id "fast". A blank, null or unknown selection falls back to the first
     * option.
     */
    private fun resolveAgentModeOverrideSelection(options: List<AgentModeOverrideOption>): AgentModeOverrideOption {
        val selectedId = agentModeOverrideSelectionProvider()?.trim()?.ifEmpty { null }
        return options.firstOrNull { it.id == selectedId } ?: options.first()
    }

    /**
     * All tracked buttons get their full labels back first, including ones outside the row, so
     * earlier blanking never persists.
     */
    private fun adjustControlsForWidth(bottomBar: JComponent?, controlsRow: JComponent?) {
        if (executionButtonComponent != null) {
            updateButtonLabel(executionButtonComponent!!, executionButtonText)
        }
        if (selectedChatAgentButtonComponent != null) {
            updateButtonLabel(selectedChatAgentButtonComponent!!, selectedChatAgentButtonText)
        }
        if (agentButtonComponent != null) {
            updateButtonLabel(agentButtonComponent!!, agentButtonText)
        }
        if (modelButtonComponent != null) {
            updateButtonLabel(modelButtonComponent!!, modelButtonText)
        }
        if (reasoningButtonComponent != null) {
            updateButtonLabel(reasoningButtonComponent!!, reasoningButtonText)
        }
        if (bottomBar == null || controlsRow == null) return

        // Only visible buttons actually inside the given row are measured, in this fixed order,
        // which is also the order in which they are collapsed from the end.
        val controlsInRow = listOfNotNull(
            executionButtonComponent,
            selectedChatAgentButtonComponent,
            agentButtonComponent,
            modelButtonComponent,
            reasoningButtonComponent
        ).filter { it.isVisible && SwingUtilities.isDescendingFrom(it, controlsRow) }
        if (controlsInRow.isEmpty()) return

        val insets = bottomBar.insets
        // Falls back to a 6-pixel scaled gap when the row does not use FlowLayout.
        val gap = (controlsRow.layout as? FlowLayout)?.hgap ?: JBUI.scale(6)
        // Example: a 600-pixel bar with 8 pixels of right inset, a 120-pixel indicator and the
        // 8-pixel margin leaves 464 pixels for the buttons.
        val available = bottomBar.width - insets.left - insets.right - budgetIndicator.preferredSize.width - JBUI.scale(8)
        if (available <= 0) return

        // Lays out the bar with the restored labels so that the preferred widths read below
        // reflect them.
        bottomBar.revalidate()
        bottomBar.doLayout()

        // Recomputed after each change because blanking a label shrinks that button's preferred
        // width. Example: buttons of 150, 140 and 130 with a gap of 8 need 436 pixels.
        fun needed(): Int = controlsInRow.sumOf { it.preferredSize.width } + gap * (controlsInRow.size - 1)
        if (needed() <= available) return

        // Collapse labels to icons from right to left until the row fits
        for (index in controlsInRow.lastIndex downTo 1) {
            updateButtonLabel(controlsInRow[index], "")
            bottomBar.revalidate()
            bottomBar.doLayout()
            if (needed() <= available) return
        }
        // Reached only when blanking every other label still does not fit. With a single visible
        // button the loop does not run and that button is blanked at once.
        updateButtonLabel(controlsInRow.first(), "")
    }

    /**
     * Writes both the presentation and the component text. An empty string leaves only the icon
     * showing.
     */
    private fun updateButtonLabel(button: ComboBoxAction.ComboBoxButton, text: String) {
        button.presentation.text = text
        button.text = text
    }

    /**
     * An exact match is required; any other count is shown through the custom message.
     */
    private fun reasoningLabelForIterations(iterations: Int): String {
        return ReasoningLevel.entries
            .firstOrNull { it.iterations == iterations }
            ?.label
            ?: MyBundle.message("chat.controls.reasoning.custom", iterations)
    }

    /**
     * Children are rebuilt each time the popup is built: one entry per chat agent option, then a
     * separator and the install entry.
     */
    private inner class ChatAgentOptionActionGroup : ActionGroup(
        MyBundle.message("chat.controls.agent.label"),
        null,
        AllIcons.General.ArrowDown,
    ) {
        override fun getChildren(e: AnActionEvent?): Array<AnAction> {
            return chatAgentOptionsProvider()
                .map { option ->
                    SelectableChatAgentAction(
                        optionId = option.key,
                        text = option.displayName,
                        icon = popupIconForChatAgent(option),
                        selected = { selectedChatAgentProvider().key == option.key },
                        selectAction = {
                            setSelectedChatAgentButton(option)
                            onChatAgentSelected(option.key)
                        }
                    )
                }.toTypedArray<AnAction>() + arrayOf(
                    Separator.getInstance(),
                    InstallAcpAgentAction(
                        this@ChatControlsToolbar,
                        MyBundle.message("chat.controls.agentSelector.install.text"),
                        MyBundle.message("chat.controls.agentSelector.install.description"),
                        AllIcons.General.Add,
                    ),
                )
        }
    }

    /**
     * Unlike the other dropdowns, this one overrides the single-argument createPopupActionGroup.
     */
    private inner class ReasoningDropdownAction : ComboBoxAction() {
        init {
            templatePresentation.text = reasoningLabelForIterations(reasoningIterationsProvider())
            templatePresentation.icon = AllIcons.Actions.More
        }

        override fun createPopupActionGroup(button: JComponent): DefaultActionGroup {
            return DefaultActionGroup(
                ReasoningLevel.entries.map { level ->
                    SelectableReasoningLevelAction(
                        level = level,
                        selected = { reasoningIterationsProvider() == level.iterations },
                        selectAction = {
                            reasoningButtonText = level.label
                            onReasoningIterationsSelected(level.iterations)
                        }
                    )
                }
            )
        }

        /**
         * Recomputes the label on every update, so a count changed elsewhere shows here as well.
         */
        override fun update(e: AnActionEvent) {
            super.update(e)
            e.presentation.text = reasoningLabelForIterations(reasoningIterationsProvider())
            e.presentation.icon = AllIcons.Actions.More
        }
    }

    /**
     * Text and icon are reread from the provider on every update, so the button follows target
     * changes made elsewhere.
     */
    private inner class ExecutionTargetDropdownAction : ComboBoxAction() {
        init {
            templatePresentation.text = executionTargetProvider().displayName
            templatePresentation.icon = executionTargetProvider().icon
        }

        override fun createPopupActionGroup(button: JComponent, dataContext: DataContext): ActionGroup =
            ExecutionTargetActionGroup()

        override fun update(e: AnActionEvent) {
            super.update(e)
            e.presentation.text = executionTargetProvider().displayName
            e.presentation.icon = executionTargetProvider().icon
        }
    }

    private inner class ExecutionTargetActionGroup : ActionGroup(
        MyBundle.message("chat.controls.action.proofRunner.title"),
        MyBundle.message("chat.controls.action.proofRunner.description"),
        AllIcons.Actions.More,
    ) {
        /**
         * Targets are listed in the enum's order, and the SSH configuration entry is always last,
         * after a separator.
         */
        override fun getChildren(e: AnActionEvent?): Array<AnAction> {
            // The check state is evaluated on each popup update, so it reflects the current target
            // rather than the target when the popup opened.
            val targets = ExecutionTarget.entries.map { target ->
                SelectableExecutionTargetAction(
                    executionTarget = target,
                    selected = { executionTargetProvider() == target },
                    selectAction = {
                        onExecutionTargetSelected(target)
                    },
                )
            }
            return (targets + listOf(Separator.getInstance(), ConfigureSshTargetAction())).toTypedArray<AnAction>()
        }
    }

    /**
     * The init sets the plain agent mode label, but createAgentModeDropdown overwrites it with the
     * override label when override options exist.
     */
    private inner class AgentModeDropdownAction : ComboBoxAction() {
        init {
            templatePresentation.text = agentModeProvider().displayName
            templatePresentation.icon = agentModeProvider().icon
        }

        override fun createPopupActionGroup(button: JComponent, dataContext: DataContext): ActionGroup =
            AgentModeActionGroup()

        /**
         * Repeats the override-first rule of refreshAgentModeButton, so periodic updates keep the
         * same label.
         */
        override fun update(e: AnActionEvent) {
            super.update(e)
            val overrideOptions = currentAgentModeOverrideOptions()
            if (overrideOptions.isNotEmpty()) {
                val selected = resolveAgentModeOverrideSelection(overrideOptions)
                e.presentation.text = selected.displayName
                e.presentation.icon = selected.icon ?: agentModeProvider().icon
            } else {
                e.presentation.text = agentModeProvider().displayName
                e.presentation.icon = agentModeProvider().icon
            }
        }
    }

    /**
     * When any valid override options exist, they replace the agent mode entries entirely instead
     * of being added after them.
     */
    private inner class AgentModeActionGroup : ActionGroup(
        MyBundle.message("chat.controls.agentMode.title"),
        null,
        AllIcons.Actions.More,
    ) {
        override fun getChildren(e: AnActionEvent?): Array<AnAction> {
            val overrideOptions = currentAgentModeOverrideOptions()
            return if (overrideOptions.isNotEmpty()) {
                overrideOptions.map { option ->
                    SelectableAgentModeOverrideAction(
                        optionId = option.id,
                        text = option.displayName,
                        icon = option.icon,
                        selected = { resolveAgentModeOverrideSelection(currentAgentModeOverrideOptions()).id == option.id },
                        selectAction = {
                            onAgentModeOverrideSelected(option.id)
                        },
                    )
                }.toTypedArray<AnAction>()
            } else {
                AgentMode.entries.map { mode ->
                    SelectableAgentModeAction(
                        mode = mode,
                        selected = { agentModeProvider() == mode },
                        selectAction = {
                            onAgentModeSelected(mode)
                        },
                    )
                }.toTypedArray<AnAction>()
            }
        }
    }

    /**
     * Each selectable entry renders its fixed label and icon and asks its selected lambda for the
     * check mark on every update.
     */
    private inner class SelectableExecutionTargetAction(
        private val executionTarget: ExecutionTarget,
        private val selected: () -> Boolean,
        private val selectAction: () -> Unit,
    ) : DumbAwareAction(
        executionTarget.displayName,
        null,
        executionTarget.icon,
    ), Toggleable {
        override fun actionPerformed(e: AnActionEvent) {
            selectAction()
        }

        override fun update(e: AnActionEvent) {
            val isSelected = selected()
            e.presentation.text = executionTarget.displayName
            e.presentation.icon = executionTarget.icon
            Toggleable.setSelected(e.presentation, isSelected)
        }

        /**
         * Updates run on the EDT, so the selected lambdas and the providers they call run there
         * too.
         */
        override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT
    }

    /**
     * Opens the settings through onOpenAcpSettings rather than changing the target.
     */
    private inner class ConfigureSshTargetAction : DumbAwareAction(
        MyBundle.message("chat.controls.action.configureSsh.text"),
        null,
        AllIcons.General.Settings,
    ) {
        override fun actionPerformed(e: AnActionEvent) {
            onOpenAcpSettings()
        }
    }

    /**
     * The check mark compares keys, so two options sharing a key would both appear checked.
     */
    private inner class SelectableChatAgentAction(
        private val optionId: String,
        private val text: String,
        private val icon: Icon?,
        private val selected: () -> Boolean,
        private val selectAction: () -> Unit,
    ) : DumbAwareAction(text, null, icon), Toggleable {
        override fun actionPerformed(e: AnActionEvent) {
            selectAction()
        }

        override fun update(e: AnActionEvent) {
            e.presentation.text = text
            e.presentation.icon = icon
            Toggleable.setSelected(e.presentation, selected())
        }

        override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT
    }

    private inner class SelectableAgentModeAction(
        private val mode: AgentMode,
        private val selected: () -> Boolean,
        private val selectAction: () -> Unit,
    ) : DumbAwareAction(
        mode.displayName,
        null,
        mode.icon,
    ), Toggleable {
        override fun actionPerformed(e: AnActionEvent) {
            selectAction()
        }

        override fun update(e: AnActionEvent) {
            e.presentation.text = mode.displayName
            e.presentation.icon = mode.icon
            Toggleable.setSelected(e.presentation, selected())
        }

        override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT
    }

    private inner class SelectableAgentModeOverrideAction(
        private val optionId: String,
        private val text: String,
        private val icon: Icon?,
        private val selected: () -> Boolean,
        private val selectAction: () -> Unit,
    ) : DumbAwareAction(
        text,
        null,
        icon,
    ), Toggleable {
        override fun actionPerformed(e: AnActionEvent) {
            selectAction()
        }

        override fun update(e: AnActionEvent) {
            e.presentation.text = text
            e.presentation.icon = icon
            Toggleable.setSelected(e.presentation, selected())
        }

        override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT
    }

    /**
     * The button shows the selected option's display name and button icon; the popup lists every
     * option through ChatAgentOptionActionGroup.
     */
    private inner class SelectedChatAgentDropdownAction : ComboBoxAction() {
        init {
            templatePresentation.text = selectedChatAgentProvider().displayName
            templatePresentation.icon = buttonIconForChatAgent(selectedChatAgentProvider())
        }

        override fun createPopupActionGroup(button: JComponent, dataContext: DataContext): ActionGroup =
            ChatAgentOptionActionGroup()

        override fun update(e: AnActionEvent) {
            super.update(e)
            val option = selectedChatAgentProvider()
            e.presentation.text = option.displayName
            e.presentation.icon = buttonIconForChatAgent(option)
        }
    }

    /**
     * Reasoning entries have no icon and show only the level label and a check mark when the
     * current count equals the level's count.
     */
    private inner class SelectableReasoningLevelAction(
        private val level: ReasoningLevel,
        private val selected: () -> Boolean,
        private val selectAction: () -> Unit,
    ) : DumbAwareAction(
        level.label,
        null,
        null,
    ), Toggleable {
        override fun actionPerformed(e: AnActionEvent) {
            selectAction()
        }

        override fun update(e: AnActionEvent) {
            e.presentation.text = level.label
            Toggleable.setSelected(e.presentation, selected())
        }

        override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT
    }
}
