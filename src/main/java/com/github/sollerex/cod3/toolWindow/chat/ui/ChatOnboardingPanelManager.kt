/*
 * Builds and manages the onboarding panel that sits in the chat message container until a
 * conversation begins. showIfNeeded adds one panel when there are no conversation items and none
 * is shown yet. removeIfPresent takes it out later on the Swing event queue, and the
 * onboardingComponent field links the two calls. A feature flag picks the layout: either
 * quick-start buttons that put a prompt into the input editor, or a setup flow that installs or
 * uninstalls an agent, collects provider credentials and passes them to the configure callback.
 * Installing, configuring and opening settings all happen in the constructor's callbacks; this
 * class builds widgets, checks input, shows results and paints the rounded cards in themed colors.
 */
package com.github.sollerex.cod3.toolWindow.chat.ui

import com.github.sollerex.cod3.MyBundle
import com.github.sollerex.cod3.acp.OpenCodeCustomProvider
import com.github.sollerex.cod3.features.FeatureFlags
import com.github.sollerex.cod3.settings.PluginSettingsState
import com.github.sollerex.cod3.ui.Icons
import com.github.sollerex.cod3.ui.components.popup.ReferencePopupProvider
import com.intellij.icons.AllIcons
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBPanel
import com.intellij.ui.components.JBPasswordField
import com.intellij.ui.components.JBTextField
import com.intellij.ui.components.panels.VerticalLayout
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridLayout
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.nio.file.Path
import javax.swing.ButtonGroup
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JRadioButton
import javax.swing.JScrollPane
import javax.swing.SwingConstants
import javax.swing.SwingUtilities

/**
 * The lambda parameters are called each time they are needed instead of once. For example, every
 * install-status refresh asks isNe0Installed or isOpenCodeInstalled again, and every showIfNeeded
 * call asks hasConversationItems again.
 */
class ChatOnboardingPanelManager(
    private val project: Project,
    private val messageContainer: ChatMessageContainer,
    private val scroll: JScrollPane,
    private val referencePopupProvider: ReferencePopupProvider,
    private val hasConversationItems: () -> Boolean,
    private val refreshPanel: () -> Unit,
    private val scrollToBottom: () -> Unit,
    private val isNe0Installed: () -> Boolean,
    private val isOpenCodeInstalled: () -> Boolean,
    private val onInstallNe0: () -> Unit,
    private val onUninstallNe0: () -> Unit,
    private val onInstallOpenCode: () -> Unit,
    private val onUninstallOpenCode: () -> Unit,
    private val onConfigureOpenCode: (OpenCodeCustomProvider, String, String, String) -> Path,
    private val onOpenModelsSettings: () -> Unit,
) {
    /**
     * The panel currently in the message container, or null when none is shown. showIfNeeded uses
     * it to avoid adding a second panel, and removeIfPresent uses it to know what to remove.
     */
    private var onboardingComponent: javax.swing.JComponent? = null
    /**
     * The radii go through `JBUI.scale` once at construction, so they are pixel values for the
     * current HiDPI scale. The paddings stay unscaled because the border factories scale them.
     */
    private val onboardingPadding = 12
    private val onboardingItemPadding = 10
    private val onboardingOuterRadius = JBUI.scale(18)
    private val onboardingCardRadius = JBUI.scale(12)
    /**
     * namedColor looks the key up in the current UI theme. The fallback JBColor is given the same
     * value for light and dark, so without a theme entry both themes get the same shade.
     */
    private val onboardingSurfaceColor = JBColor.namedColor("Cod3.Chat.Onboarding.Surface", JBColor(0x202225, 0x202225))
    private val onboardingSurfaceBorderColor = JBColor.namedColor("Cod3.Chat.Onboarding.SurfaceBorder", JBColor(0x3A3D46, 0x3A3D46))
    private val onboardingItemColor = JBColor.namedColor("Cod3.Chat.Onboarding.Item", JBColor(0x2B2D30, 0x2B2D30))
    private val onboardingItemHoverColor = JBColor.namedColor("Cod3.Chat.Onboarding.ItemHover", JBColor(0x35383D, 0x35383D))
    private val onboardingItemBorderColor = JBColor.namedColor("Cod3.Chat.Onboarding.ItemBorder", JBColor(0x484C54, 0x484C54))

    /**
     * Does nothing once the chat has items or a panel is already shown. Calling it repeatedly on
     * an empty chat therefore adds exactly one component.
     */
    fun showIfNeeded() {
        if (hasConversationItems()) return
        if (onboardingComponent != null) return
        val component = createOnboardingComponent()
        onboardingComponent = component
        // The field is set before the component is added, so a second call during refresh or
        // scroll already sees a panel and returns.
        messageContainer.add(component)
        refreshPanel()
        scrollToBottom()
    }

    /**
     * Removal is queued with invokeLater, so the component stays in the container until the event
     * queue runs the block.
     */
    fun removeIfPresent() {
        val component = onboardingComponent ?: return
        SwingUtilities.invokeLater {
            messageContainer.remove(component)
            refreshPanel()
            // The field is cleared only after the removal has run. Until then, showIfNeeded still
            // sees the old panel and will not add a new one.
            onboardingComponent = null
        }
    }

    /**
     * The feature flag is read each time a panel is built, so a flag change takes effect at the
     * next showIfNeeded that actually creates a panel.
     */
    private fun createOnboardingComponent(): javax.swing.JComponent {
        return if (FeatureFlags.simplifiedChatOnboardingEnabled()) {
            createOpenCodeOnboardingComponent()
        } else {
            createDefaultOnboardingComponent()
        }
    }

    private fun createDefaultOnboardingComponent(): javax.swing.JComponent {
        // Outer shell with rounded corners. It is non-opaque so that Swing's rectangular
        // background fill does not cover the rounded shape painted below.
        val container = object : JPanel() {
            init {
                layout = BorderLayout()
                isOpaque = false
                border = JBUI.Borders.empty(onboardingPadding)
            }

            override fun paintComponent(g: Graphics) {
                // Painting uses a copy of the Graphics, disposed in finally, so the antialiasing
                // hint, color and stroke set here do not carry over to super.paintComponent or to
                // the children.
                val g2 = g.create() as Graphics2D
                try {
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                    g2.color = onboardingSurfaceColor
                    // The fill covers the full bounds. The outline below uses width - 1 and height
                    // - 1 so the 1-pixel stroke stays inside the component: at width 300 it runs
                    // from x = 0 to x = 299.
                    g2.fillRoundRect(0, 0, width, height, onboardingOuterRadius, onboardingOuterRadius)
                    g2.color = onboardingSurfaceBorderColor
                    g2.stroke = BasicStroke(1f)
                    g2.drawRoundRect(0, 0, width - 1, height - 1, onboardingOuterRadius, onboardingOuterRadius)
                } finally {
                    g2.dispose()
                }
                // The super call comes after the custom shape, so anything Swing paints lands on
                // top of the rounded background.
                super.paintComponent(g)
            }
        }

        // The fully qualified VerticalLayout is the same class imported above. The 10-pixel gap is
        // scaled for HiDPI here, while the border padding is scaled by the border factory.
        val content = JBPanel<JBPanel<*>>(com.intellij.ui.components.panels.VerticalLayout(JBUI.scale(10))).apply {
            isOpaque = false
            border = JBUI.Borders.empty(onboardingPadding)
        }

        val title = JBLabel(MyBundle.message("chat.onboarding.title")).apply {
            // The title is bold and 1.5 points larger than the default label font, e.g. 13pt
            // becomes 14.5pt.
            font = font.deriveFont(Font.BOLD, font.size2D + 1.5f)
            foreground = UIUtil.getLabelForeground()
        }

        // Wrapping the text in html lets the label wrap across lines. escapeXmlEntities makes
        // characters such as < or & in the bundle text display literally instead of being read as
        // markup.
        val subtitle = JBLabel(
            "<html>${StringUtil.escapeXmlEntities(MyBundle.message("chat.onboarding.subtitle"))}</html>",
        ).apply {
            foreground = UIUtil.getLabelInfoForeground()
        }

        // GridLayout with zero rows and two columns adds rows as needed, so the four buttons below
        // form a 2 x 2 grid with 8-pixel gaps.
        val quickCol = JBPanel<JBPanel<*>>(GridLayout(0, 2, JBUI.scale(8), JBUI.scale(8))).apply {
            isOpaque = false
            add(
                quickStartButton(
                    MyBundle.message("chat.onboarding.quick.explainSelection.title"),
                    MyBundle.message("chat.onboarding.quick.explainSelection.prompt"),
                    Icons.chatList,
                    MyBundle.message("chat.onboarding.quick.explainSelection.hint"),
                )
            )
            add(
                quickStartButton(
                    MyBundle.message("chat.onboarding.quick.generateTests.title"),
                    MyBundle.message("chat.onboarding.quick.generateTests.prompt"),
                    Icons.sparkle,
                    MyBundle.message("chat.onboarding.quick.generateTests.hint"),
                )
            )
            add(
                quickStartButton(
                    MyBundle.message("chat.onboarding.quick.reviewChanges.title"),
                    MyBundle.message("chat.onboarding.quick.reviewChanges.prompt"),
                    Icons.openInEditor,
                    MyBundle.message("chat.onboarding.quick.reviewChanges.hint"),
                )
            )
            add(
                quickStartButton(
                    MyBundle.message("chat.onboarding.quick.fixBuildError.title"),
                    MyBundle.message("chat.onboarding.quick.fixBuildError.prompt"),
                    AllIcons.General.Warning,
                    MyBundle.message("chat.onboarding.quick.fixBuildError.hint"),
                )
            )
        }

        val featureStrip = createFeatureStrip()

        content.add(title)
        content.add(subtitle)
        content.add(createOnboardingSectionLabel(MyBundle.message("chat.onboarding.section.quickActions")))
        content.add(quickCol)
        // The capabilities header uses 12 instead of the default 6 top padding, which adds space
        // between it and the button grid above.
        content.add(createOnboardingSectionLabel(MyBundle.message("chat.onboarding.section.capabilities"), topPadding = 12))
        content.add(featureStrip)

        container.add(content, BorderLayout.CENTER)
        return container
    }

    /**
     * Setup flow in three cards: install or uninstall the agent, pick a provider, then enter
     * credentials and run configure. The text comes from the bundle under a prefix chosen by the
     * feature flag, and the flag also decides which install and uninstall callbacks are used.
     */
    private fun createOpenCodeOnboardingComponent(): javax.swing.JComponent {
        val settings = PluginSettingsState.instance
        val simplified = FeatureFlags.simplifiedChatOnboardingEnabled()
        // Example: with the flag on, msg("title") reads the key "chat.onboarding.ne0.title"; with
        // it off, it reads "chat.onboarding.opencode.title".
        val keyPrefix = if (simplified) "chat.onboarding.ne0" else "chat.onboarding.opencode"

        fun msg(suffix: String, vararg params: Any): String = MyBundle.message("$keyPrefix.$suffix", *params)

        val container = createOnboardingShell()
        val content = JBPanel<JBPanel<*>>(VerticalLayout(JBUI.scale(10))).apply {
            isOpaque = false
            border = JBUI.Borders.empty(onboardingPadding)
        }

        val title = JBLabel(msg("title")).apply {
            font = font.deriveFont(Font.BOLD, font.size2D + 1.5f)
            foreground = UIUtil.getLabelForeground()
        }

        val subtitle = JBLabel(
            "<html>${StringUtil.escapeXmlEntities(msg("subtitle"))}</html>",
        ).apply {
            foreground = UIUtil.getLabelInfoForeground()
        }

        // Shows whether the chosen agent is installed. Its text is set only by
        // refreshInstallStatus.
        val primaryInstallStatus = JBLabel().apply {
            foreground = UIUtil.getLabelInfoForeground()
        }
        // These are lateinit because refreshInstallStatus uses both buttons while the install
        // button's own listener calls refreshInstallStatus. Both must be assigned before the first
        // refresh runs.
        lateinit var primaryInstallButton: JButton
        lateinit var primaryUninstallButton: JButton

        // Reads the installed state live and updates three widgets from it. When installed, the
        // status text and install-button label switch, the install button is disabled, and the
        // uninstall button appears; when not installed, the reverse happens.
        fun refreshInstallStatus() {
            val primaryInstalled = if (simplified) isNe0Installed() else isOpenCodeInstalled()
            primaryInstallStatus.text = if (primaryInstalled) {
                msg("install.primary.installed")
            } else {
                msg("install.primary.notInstalled")
            }
            primaryInstallButton.text = if (primaryInstalled) {
                msg("install.primary.buttonInstalled")
            } else {
                msg("install.primary.button")
            }
            primaryInstallButton.isEnabled = !primaryInstalled
            primaryUninstallButton.isVisible = primaryInstalled
            primaryUninstallButton.isEnabled = primaryInstalled
        }

        primaryInstallButton = JButton(
            msg("install.primary.button"),
            if (simplified) Icons.ne0 else Icons.openCode,
        ).apply {
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            addActionListener {
                // runCatching turns an exception thrown by the install callback into a dialog
                // showing its message, or a generic install error when the message is null. After
                // a failure the status is not refreshed.
                runCatching {
                    if (simplified) onInstallNe0() else onInstallOpenCode()
                }.onSuccess {
                    refreshInstallStatus()
                }.onFailure { throwable ->
                    Messages.showErrorDialog(project, throwable.message ?: MyBundle.message("acp.registry.error.install"), msg("install.primary.button"))
                }
            }
        }

        primaryUninstallButton = JButton(
            msg("install.primary.uninstall.button"),
            AllIcons.Actions.GC,
        ).apply {
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            addActionListener {
                // Only an explicit Yes continues. No, or closing the dialog, returns a different
                // value and leaves the agent installed.
                val confirmed = Messages.showYesNoDialog(
                    project,
                    msg("install.primary.uninstall.confirm"),
                    msg("install.primary.uninstall.button"),
                    Messages.getQuestionIcon(),
                ) == Messages.YES
                if (!confirmed) return@addActionListener
                runCatching {
                    if (simplified) onUninstallNe0() else onUninstallOpenCode()
                }.onSuccess {
                    refreshInstallStatus()
                }.onFailure { throwable ->
                    Messages.showErrorDialog(
                        project,
                        throwable.message ?: msg("install.primary.uninstall.failure"),
                        msg("install.primary.uninstall.button"),
                    )
                }
            }
        }

        // This first refresh runs only after both buttons exist, so the panel opens showing the
        // current install state.
        refreshInstallStatus()

        // Only a result equal to CLOUD_RU or YANDEX preselects a radio button. For any other
        // result neither is selected, and updateProviderFields then shows the Yandex fields,
        // because anything other than a selected Cloud.ru radio counts as Yandex.
        val selectedProvider = OpenCodeCustomProvider.fromId(settings.openCodeOnboardingProvider)
        val cloudRuRadio = JRadioButton(msg("provider.cloudRu")).apply {
            isOpaque = false
            isSelected = selectedProvider == OpenCodeCustomProvider.CLOUD_RU
        }
        val yandexRadio = JRadioButton(msg("provider.yandex")).apply {
            isOpaque = false
            isSelected = selectedProvider == OpenCodeCustomProvider.YANDEX
        }
        // Putting both radios in one ButtonGroup makes them mutually exclusive, so selecting one
        // clears the other.
        ButtonGroup().apply {
            add(cloudRuRadio)
            add(yandexRadio)
        }

        // Both key fields start filled with the saved settings values, so an earlier configuration
        // appears prefilled.
        val cloudRuApiKeyField = JBPasswordField().apply {
            text = settings.cloudRuApiKey
            columns = 30
        }
        val yandexApiKeyField = JBPasswordField().apply {
            text = settings.openCodeYandexApiKey
            columns = 30
        }
        val yandexFolderIdField = JBTextField(settings.openCodeYandexFolderId, 30)

        val cloudRuFields = JBPanel<JBPanel<*>>(VerticalLayout(JBUI.scale(6))).apply {
            isOpaque = false
            add(fieldRow(msg("field.cloudRuApiKey"), cloudRuApiKeyField))
            add(infoLabel(msg("provider.cloudRu.description")))
        }
        val yandexFields = JBPanel<JBPanel<*>>(VerticalLayout(JBUI.scale(6))).apply {
            isOpaque = false
            add(fieldRow(msg("field.yandexApiKey"), yandexApiKeyField))
            add(fieldRow(msg("field.yandexFolderId"), yandexFolderIdField))
            add(infoLabel(msg("provider.yandex.description")))
        }

        // Shows the credentials group for the selected provider and hides the other. revalidate
        // and repaint make the layout and the screen follow the visibility change.
        fun updateProviderFields() {
            val selected = if (cloudRuRadio.isSelected) {
                OpenCodeCustomProvider.CLOUD_RU
            } else {
                OpenCodeCustomProvider.YANDEX
            }
            cloudRuFields.isVisible = selected == OpenCodeCustomProvider.CLOUD_RU
            yandexFields.isVisible = selected == OpenCodeCustomProvider.YANDEX
            cloudRuFields.revalidate()
            yandexFields.revalidate()
            cloudRuFields.repaint()
            yandexFields.repaint()
        }

        updateProviderFields()
        // The fields are updated from both a mouse listener and an action listener.
        // updateProviderFields only sets visibility from the current selection, so running it
        // twice for one click gives the same result.
        val providerListener = object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent?) = updateProviderFields()
        }
        cloudRuRadio.addMouseListener(providerListener)
        yandexRadio.addMouseListener(providerListener)
        cloudRuRadio.addActionListener { updateProviderFields() }
        yandexRadio.addActionListener { updateProviderFields() }

        // A single space gives the label a line's height from the start, so the layout does not
        // jump when the first status text appears.
        val status = JBLabel(" ").apply {
            foreground = UIUtil.getLabelInfoForeground()
        }

        val configureButton = JButton(msg("configure.button")).apply {
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            addActionListener {
                val provider = if (cloudRuRadio.isSelected) {
                    OpenCodeCustomProvider.CLOUD_RU
                } else {
                    OpenCodeCustomProvider.YANDEX
                }
                // The password fields return char arrays. They are turned into Strings and
                // trimmed, so input made only of spaces counts as blank.
                val cloudRuApiKey = String(cloudRuApiKeyField.password).trim()
                val yandexApiKey = String(yandexApiKeyField.password).trim()
                val yandexFolderId = yandexFolderIdField.text.trim()
                // The when has no else branch, so CLOUD_RU and YANDEX are the only cases of the
                // provider type. Only the selected provider's fields are checked.
                val validationError = when (provider) {
                    OpenCodeCustomProvider.CLOUD_RU -> {
                        if (cloudRuApiKey.isBlank()) {
                            msg("validation.cloudRuApiKey")
                        } else {
                            null
                        }
                    }
                    // Checks run in order. If both the Yandex key and folder id are blank, only
                    // the key message is shown, and the folder id is reported on the next attempt.
                    OpenCodeCustomProvider.YANDEX -> when {
                        yandexApiKey.isBlank() -> msg("validation.yandexApiKey")
                        yandexFolderId.isBlank() -> msg("validation.yandexFolderId")
                        else -> null
                    }
                }
                // If validation fails, the dialog is shown and the callback never runs.
                if (validationError != null) {
                    Messages.showErrorDialog(project, validationError, msg("configure.button"))
                    return@addActionListener
                }
                // All three values are passed whichever provider is selected. The callback returns
                // a Path, which is shown in the status line.
                runCatching { onConfigureOpenCode(provider, cloudRuApiKey, yandexApiKey, yandexFolderId) }
                    .onSuccess { path ->
                        val usableAgentInstalled = if (simplified) isNe0Installed() else isOpenCodeInstalled()
                        status.text = if (usableAgentInstalled) {
                            msg("configure.success", path.toString())
                        } else {
                            msg("configure.successInstallHint", path.toString())
                        }
                    }
                    .onFailure { throwable ->
                        Messages.showErrorDialog(project, throwable.message ?: msg("configure.failure"), msg("configure.button"))
                    }
            }
        }

        val openSettingsButton = JButton(msg("openModelsSettings")).apply {
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            addActionListener { onOpenModelsSettings() }
        }

        val providerSelection = JBPanel<JBPanel<*>>(VerticalLayout(JBUI.scale(6))).apply {
            isOpaque = false
            add(providerRow(cloudRuRadio, msg("provider.cloudRu.description"), Icons.cloudRu))
            add(providerRow(yandexRadio, msg("provider.yandex.description"), AllIcons.General.Web))
        }

        // Holds both credential groups. Which one the user sees depends only on the visibility set
        // by updateProviderFields.
        val credentialsPanel = JBPanel<JBPanel<*>>(VerticalLayout(JBUI.scale(6))).apply {
            isOpaque = false
            add(cloudRuFields)
            add(yandexFields)
        }

        content.add(title)
        content.add(subtitle)
        // The cards are added in the order the user works through them: install, choose a
        // provider, then configure.
        content.add(
            sectionCard(
                title = msg("install.title"),
                description = msg("install.description"),
                body = JBPanel<JBPanel<*>>(VerticalLayout(JBUI.scale(8))).apply {
                    isOpaque = false
                    add(
                        JPanel(FlowLayout(FlowLayout.LEFT, JBUI.scale(8), 0)).apply {
                            isOpaque = false
                            add(primaryInstallButton)
                            add(primaryUninstallButton)
                        },
                    )
                    add(primaryInstallStatus)
                },
            ),
        )
        content.add(
            sectionCard(
                title = msg("provider.title"),
                description = msg("provider.subtitle"),
                body = providerSelection,
            ),
        )
        content.add(
            sectionCard(
                title = msg("configure.title"),
                description = msg("configure.description"),
                body = JBPanel<JBPanel<*>>(VerticalLayout(JBUI.scale(8))).apply {
                    isOpaque = false
                    add(credentialsPanel)
                    add(JPanel(FlowLayout(FlowLayout.LEFT, JBUI.scale(8), 0)).apply {
                        isOpaque = false
                        add(configureButton)
                        add(openSettingsButton)
                    })
                    add(status)
                },
            ),
        )

        container.add(content, BorderLayout.CENTER)
        return container
    }

    /**
     * Builds the same rounded, non-opaque outer surface as the shell in the default layout, with
     * padding and a BorderLayout for the content.
     */
    private fun createOnboardingShell(): JPanel {
        return object : JPanel() {
            init {
                layout = BorderLayout()
                isOpaque = false
                border = JBUI.Borders.empty(onboardingPadding)
            }

            override fun paintComponent(g: Graphics) {
                val g2 = g.create() as Graphics2D
                try {
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                    g2.color = onboardingSurfaceColor
                    g2.fillRoundRect(0, 0, width, height, onboardingOuterRadius, onboardingOuterRadius)
                    g2.color = onboardingSurfaceBorderColor
                    g2.stroke = BasicStroke(1f)
                    g2.drawRoundRect(0, 0, width - 1, height - 1, onboardingOuterRadius, onboardingOuterRadius)
                } finally {
                    g2.dispose()
                }
                super.paintComponent(g)
            }
        }
    }

    /**
     * Builds a padded card with a bold title, a wrapped info description and the given body
     * stacked vertically. It is painted as a rounded rectangle in the item colors with a smaller
     * radius than the outer shell.
     */
    private fun sectionCard(title: String, description: String, body: javax.swing.JComponent): javax.swing.JComponent {
        return object : JBPanel<JBPanel<*>>(BorderLayout()) {
            init {
                isOpaque = false
                border = JBUI.Borders.empty(onboardingItemPadding)
                add(
                    JBPanel<JBPanel<*>>(VerticalLayout(JBUI.scale(6))).apply {
                        isOpaque = false
                        add(JBLabel(title).apply {
                            font = font.deriveFont(Font.BOLD)
                            foreground = UIUtil.getLabelForeground()
                        })
                        add(infoLabel(description))
                        add(body)
                    },
                    BorderLayout.CENTER,
                )
            }

            /**
             * The outline keeps the default stroke, since no stroke is set on this copy of the
             * Graphics. It is drawn one pixel short on each axis so it stays inside the bounds.
             */
            override fun paintComponent(g: Graphics) {
                val g2 = g.create() as Graphics2D
                try {
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                    g2.color = onboardingItemColor
                    g2.fillRoundRect(0, 0, width, height, onboardingCardRadius, onboardingCardRadius)
                    g2.color = onboardingItemBorderColor
                    g2.drawRoundRect(0, 0, width - 1, height - 1, onboardingCardRadius, onboardingCardRadius)
                } finally {
                    g2.dispose()
                }
                super.paintComponent(g)
            }
        }
    }

    /**
     * Lays out a label on the left with the field filling the rest of the row, separated by an
     * 8-pixel scaled gap.
     */
    private fun fieldRow(label: String, field: javax.swing.JComponent): javax.swing.JComponent {
        return JBPanel<JBPanel<*>>(BorderLayout(JBUI.scale(8), 0)).apply {
            isOpaque = false
            add(JBLabel(label).apply { foreground = UIUtil.getLabelForeground() }, BorderLayout.WEST)
            add(field, BorderLayout.CENTER)
        }
    }

    /**
     * Lays out the provider icon on the left, with the radio button and its wrapped description
     * stacked to the right of it.
     */
    private fun providerRow(button: JRadioButton, description: String, icon: Icon): javax.swing.JComponent {
        return JBPanel<JBPanel<*>>(BorderLayout(JBUI.scale(8), 0)).apply {
            isOpaque = false
            add(JBLabel(icon), BorderLayout.WEST)
            add(
                JBPanel<JBPanel<*>>(VerticalLayout(JBUI.scale(2))).apply {
                    isOpaque = false
                    add(button)
                    add(infoLabel(description))
                },
                BorderLayout.CENTER,
            )
        }
    }

    /**
     * Returns a secondary-color label. The text is wrapped in html so it wraps, and escaped so
     * that markup characters in it show literally.
     */
    private fun infoLabel(text: String): JBLabel = JBLabel("<html>${StringUtil.escapeXmlEntities(text)}</html>").apply {
        foreground = UIUtil.getLabelInfoForeground()
    }

    /**
     * Builds a flat, card-like button whose text is the bold label with the hint below it.
     * Clicking it only puts the prompt into the chat input and focuses it; nothing is sent.
     */
    private fun quickStartButton(label: String, prompt: String, icon: Icon, hint: String): JButton {
        val body = "<html><b>${StringUtil.escapeXmlEntities(label)}</b><br/>${StringUtil.escapeXmlEntities(hint)}</html>"
        return object : JButton(body, icon) {
            /**
             * Set by the mouse listener below and read in paintComponent to pick the background
             * color.
             */
            var hovered = false

            init {
                isOpaque = false
                isContentAreaFilled = false
                // Turning off content fill, border and focus painting leaves paintComponent's
                // rounded rectangle as the button's only background.
                isBorderPainted = false
                isFocusPainted = false
                horizontalAlignment = SwingConstants.LEFT
                horizontalTextPosition = SwingConstants.RIGHT
                verticalTextPosition = SwingConstants.CENTER
                iconTextGap = JBUI.scale(8)
                border = JBUI.Borders.empty(onboardingItemPadding)
                cursor = Cursor(Cursor.HAND_CURSOR)
                foreground = UIUtil.getLabelForeground()
                toolTipText = hint

                addMouseListener(object : MouseAdapter() {
                    override fun mouseEntered(e: MouseEvent?) {
                        hovered = true
                        repaint()
                    }

                    override fun mouseExited(e: MouseEvent?) {
                        hovered = false
                        repaint()
                    }
                })

                // The prompt replaces whatever text is already in the editor field.
                addActionListener {
                    referencePopupProvider.editorTextField.setText(prompt)
                    referencePopupProvider.editorTextField.requestFocusInWindow()
                }
            }

            override fun paintComponent(g: Graphics) {
                val g2 = g.create() as Graphics2D
                try {
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                    // Hover changes only the fill color here; the border keeps the regular item
                    // color.
                    val bg = if (hovered) onboardingItemHoverColor else onboardingItemColor
                    g2.color = bg
                    g2.fillRoundRect(0, 0, width, height, onboardingCardRadius, onboardingCardRadius)
                    g2.color = onboardingItemBorderColor
                    g2.drawRoundRect(0, 0, width - 1, height - 1, onboardingCardRadius, onboardingCardRadius)
                } finally {
                    g2.dispose()
                }
                super.paintComponent(g)
            }
        }.apply {
            this.isOpaque = false
            // The height is fixed at 58 scaled pixels. The preferred width of 0 keeps the long
            // html text from widening the grid, and GridLayout still stretches every cell to the
            // container's width.
            this.preferredSize = Dimension(0, JBUI.scale(58))
        }
    }

    /**
     * Builds a bold header half a point above the base font size. The top padding defaults to 6
     * and is scaled by the border factory.
     */
    private fun createOnboardingSectionLabel(text: String, topPadding: Int = 6): javax.swing.JComponent {
        return JBLabel(text).apply {
            font = font.deriveFont(Font.BOLD, font.size2D + 0.5f)
            foreground = UIUtil.getLabelForeground()
            border = JBUI.Borders.emptyTop(topPadding)
        }
    }

    /**
     * Builds four display-only feature cards in a two-column grid with rows added as needed.
     * Unlike the quick-start buttons, they have no click action.
     */
    private fun createFeatureStrip(): javax.swing.JComponent {
        return JBPanel<JBPanel<*>>(GridLayout(0, 2, JBUI.scale(8), JBUI.scale(8))).apply {
            isOpaque = false
            add(featureCard(
                MyBundle.message("chat.onboarding.feature.agentModes.title"),
                MyBundle.message("chat.onboarding.feature.agentModes.description"),
                Icons.sparkle
            ))
            add(featureCard(
                MyBundle.message("chat.onboarding.feature.autoContext.title"),
                MyBundle.message("chat.onboarding.feature.autoContext.description"),
                Icons.mention
            ))
            add(featureCard(
                MyBundle.message("chat.onboarding.feature.attachments.title"),
                MyBundle.message("chat.onboarding.feature.attachments.description"),
                AllIcons.General.Add
            ))
            add(featureCard(
                MyBundle.message("chat.onboarding.feature.acpAgents.title"),
                MyBundle.message("chat.onboarding.feature.acpAgents.description"),
                Icons.chatList
            ))
        }
    }

    /**
     * Builds a card with the title and icon in bold and the description in the info color below.
     * While hovered, it is painted with the hover fill and the theme's default-button focus color
     * as its border.
     */
    private fun featureCard(title: String, description: String, icon: Icon): javax.swing.JComponent {
        val body = JBPanel<JBPanel<*>>(com.intellij.ui.components.panels.VerticalLayout(JBUI.scale(4))).apply {
            isOpaque = false
            add(JBLabel(title, icon, SwingConstants.LEADING).apply {
                font = font.deriveFont(Font.BOLD)
                foreground = UIUtil.getLabelForeground()
            })
            add(JBLabel("<html>${StringUtil.escapeXmlEntities(description)}</html>").apply {
                foreground = UIUtil.getLabelInfoForeground()
            })
        }

        return object : JBPanel<JBPanel<*>>(BorderLayout()) {
            /**
             * A card can have its hover flag changed by listeners on the card, on the body or on
             * either label. Moving from the card onto a label fires an exit on the card and then
             * an enter on the label, so the flag ends up true.
             */
            var hovered = false

            init {
                isOpaque = false
                border = JBUI.Borders.empty(onboardingItemPadding)
                add(body, BorderLayout.CENTER)
                val hoverListener = object : MouseAdapter() {
                    override fun mouseEntered(e: MouseEvent?) {
                        hovered = true
                        repaint()
                    }

                    override fun mouseExited(e: MouseEvent?) {
                        hovered = false
                        repaint()
                    }
                }
                // Children receive the listener too so hovering over labels keeps the card highlighted.
                addMouseListener(hoverListener)
                body.addMouseListener(hoverListener)
                for (child in body.components) {
                    child.addMouseListener(hoverListener)
                }
            }

            override fun paintComponent(g: Graphics) {
                val g2 = g.create() as Graphics2D
                try {
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                    g2.color = if (hovered) onboardingItemHoverColor else onboardingItemColor
                    g2.fillRoundRect(0, 0, width, height, onboardingCardRadius, onboardingCardRadius)
                    // The highlighted border comes from the current theme's focus color, so it
                    // follows theme changes instead of using one of the named onboarding colors.
                    g2.color = if (hovered) JBUI.CurrentTheme.Focus.defaultButtonColor() else onboardingItemBorderColor
                    g2.drawRoundRect(0, 0, width - 1, height - 1, onboardingCardRadius, onboardingCardRadius)
                } finally {
                    g2.dispose()
                }
                super.paintComponent(g)
            }
        }
    }
}
