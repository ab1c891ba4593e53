/*
 * Builds the account settings page, a read-only view of the ne0 sign-in and usage limits held in
 * plugin settings, with buttons to refresh the limits and to sign out. createComponent creates the
 * labels, fills them through showSettings and lays them out. showSettings is the one place that
 * turns stored settings into label text, and reset, sign-out and refresh all end by calling it.
 * Refresh and sign-out go through the Ne0DeviceAuthService of the first open project. With no open
 * project, neither button does anything. isModified is always false and apply does nothing, since
 * nothing here is edited.
 */
package com.github.sollerex.cod3.settings

import com.github.sollerex.cod3.MyBundle
import com.github.sollerex.cod3.toolWindow.chat.service.Ne0DeviceAuthService
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.ui.components.JBLabel
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.UIUtil
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.SwingUtilities
import javax.swing.UIManager

/**
 * The ne0 account: who is signed in, the usage limits last fetched and when. Everything shown is
 * read from settings, which Ne0DeviceAuthService writes; the page has no editable state.
 */
class AccountConfigurable : BaseCod3Configurable(
    "cod3.settings.account",
    MyBundle.message("settings.account.displayName")
) {
    /**
     * Assigned only in createComponent, so calling reset or showSettings before the component
     * exists would throw on these lateinit labels.
     */
    private lateinit var statusLabel: JBLabel
    private lateinit var accountLabel: JBLabel
    private lateinit var emailLabel: JBLabel
    private lateinit var tierLabel: JBLabel
    private lateinit var remainingLabel: JBLabel
    private lateinit var maxLabel: JBLabel
    private lateinit var periodLabel: JBLabel
    private lateinit var lastSyncLabel: JBLabel
    private lateinit var messageLabel: JBLabel
    /**
     * Kept as a field so refreshLimits can disable it while a request runs, which stops the same
     * page from starting a second refresh.
     */
    private lateinit var refreshButton: JButton

    override fun createComponent(): JComponent {
        statusLabel = JBLabel()
        accountLabel = JBLabel()
        emailLabel = JBLabel()
        tierLabel = JBLabel()
        remainingLabel = JBLabel()
        maxLabel = JBLabel()
        periodLabel = JBLabel()
        lastSyncLabel = JBLabel()
        messageLabel = JBLabel().apply {
            foreground = UIUtil.getLabelInfoForeground()
        }
        refreshButton = JButton(MyBundle.message("settings.account.button.refresh")).apply {
            addActionListener { refreshLimits() }
        }
        val signOutButton = JButton(MyBundle.message("settings.account.button.signOut")).apply {
            addActionListener {
                // With no open project there is no service, and the button does nothing.
                val service = authService() ?: return@addActionListener
                // showSettings runs after clearSession, so the labels show whatever clearSession
                // left in settings.
                service.clearSession(settings)
                messageLabel.text = MyBundle.message("settings.account.signedOut")
                showSettings()
            }
        }

        // Must run after every label is assigned, because showSettings writes to all of them.
        showSettings()

        return panel {
            group(MyBundle.message("settings.account.group.account")) {
                row(MyBundle.message("settings.account.row.status")) {
                    cell(statusLabel)
                }.comment(MyBundle.message("settings.account.comment.signIn"))
                row(MyBundle.message("settings.account.row.account")) { cell(accountLabel) }
                row(MyBundle.message("settings.account.row.email")) { cell(emailLabel) }
                row(MyBundle.message("settings.account.row.tier")) { cell(tierLabel) }
            }
            group(MyBundle.message("settings.account.group.usage")) {
                row(MyBundle.message("settings.account.row.remaining")) { cell(remainingLabel) }
                row(MyBundle.message("settings.account.row.max")) { cell(maxLabel) }
                row(MyBundle.message("settings.account.row.period")) { cell(periodLabel) }
                row(MyBundle.message("settings.account.row.lastSync")) { cell(lastSyncLabel) }
            }
            row {
                cell(refreshButton)
                cell(signOutButton)
                cell(messageLabel)
            }
        }
    }

    /**
     * Always false, because the page has no editable controls, so there is never anything for
     * Apply to save.
     */
    override fun isModified(): Boolean = false

    override fun apply() = Unit

    /**
     * Re-reads settings, which the auth service may have changed since the page was built.
     */
    override fun reset() {
        showSettings()
    }

    /**
     * The limits request runs on a pooled thread so the EDT isn't blocked; the labels are updated
     * back on the EDT. A failed request leaves the stored values as they were.
     */
    private fun refreshLimits() {
        val service = authService() ?: return
        refreshButton.isEnabled = false
        messageLabel.text = MyBundle.message("settings.account.refresh.progress")
        // Puts the colour back to normal, because a previous failed refresh leaves the label in
        // the error colour.
        messageLabel.foreground = UIUtil.getLabelInfoForeground()
        ApplicationManager.getApplication().executeOnPooledThread {
            val limits = service.fetchAccountLimits(settings)
            // Swing components are updated only on the EDT, so the result is handed back through
            // invokeLater; the button is re-enabled on success and on failure alike.
            SwingUtilities.invokeLater {
                refreshButton.isEnabled = true
                messageLabel.text = if (limits != null) {
                    MyBundle.message("settings.account.refresh.done")
                } else {
                    MyBundle.message("settings.account.refresh.failed")
                }
                messageLabel.foreground = if (limits != null) {
                    UIUtil.getLabelInfoForeground()
                } else {
                    // Keeps the current colour if the look and feel defines no
                    // Label.errorForeground.
                    UIManager.getColor("Label.errorForeground") ?: messageLabel.foreground
                }
                showSettings()
            }
        }
    }

    private fun showSettings() {
        val unknown = MyBundle.message("settings.account.value.unknown")
        // Both the linked flag and a non-blank token are needed; a linked flag with a blank token
        // still shows as signed out.
        val signedIn = settings.ne0DeviceLinked && settings.ne0DeviceToken.isNotBlank()
        statusLabel.text = MyBundle.message(
            if (signedIn) "settings.account.status.signedIn" else "settings.account.status.signedOut"
        )
        // Falls back from the label to the account id and then to the unknown text; for example, a
        // blank label with id "a1" shows "a1".
        accountLabel.text = settings.ne0AccountLabel.ifBlank { settings.ne0AccountId }.ifBlank { unknown }
        emailLabel.text = settings.ne0AccountEmail.ifBlank { unknown }
        tierLabel.text = settings.ne0DeviceTier.ifBlank { unknown }
        // -1 is how the service stores a value it has not received.
        remainingLabel.text = settings.ne0UsageRemaining.takeIf { it >= 0 }?.toString() ?: unknown
        // Same rule as the line above: 0 is a real count and shows as 0, and only a negative value
        // reads as unknown.
        maxLabel.text = settings.ne0UsageMax.takeIf { it >= 0 }?.toString() ?: unknown
        periodLabel.text = settings.ne0UsagePeriod.ifBlank { unknown }
        // The default 0, or any negative value, shows as never; otherwise the epoch milliseconds
        // are formatted in the system time zone using the locale's medium date-time style.
        lastSyncLabel.text = settings.ne0UsageLastSyncedAt.takeIf { it > 0 }?.let {
            DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)
                .withZone(ZoneId.systemDefault())
                .format(Instant.ofEpochMilli(it))
        } ?: MyBundle.message("settings.account.value.never")
    }

    private fun authService(): Ne0DeviceAuthService? = currentProject()?.service<Ne0DeviceAuthService>()

    // Settings are application-wide and the service is per project, so the first open project's
    // service is used.
    private fun currentProject(): Project? {
        return ProjectManager.getInstance().openProjects.firstOrNull()
    }
}
