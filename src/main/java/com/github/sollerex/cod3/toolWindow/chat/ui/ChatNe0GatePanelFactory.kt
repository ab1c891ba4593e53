/*
 * Builds the sign-in panel shown instead of chat while the device-auth flag is on and no valid
 * token exists. One device code is obtained when the panel is built and shared by both buttons.
 * Login opens the browser at a URL built from that code. Refresh asks the service for the device
 * session on a pooled thread, then returns to the Swing thread to update the status label and,
 * once linked, call onLinked.
 */
package com.github.sollerex.cod3.toolWindow.chat.ui

import com.github.sollerex.cod3.MyBundle
import com.github.sollerex.cod3.features.FeatureFlags
import com.github.sollerex.cod3.settings.PluginSettingsState
import com.github.sollerex.cod3.toolWindow.chat.service.Ne0DeviceAuthService
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBPanel
import com.intellij.ui.components.panels.VerticalLayout
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.SwingUtilities

class ChatNe0GatePanelFactory(
    private val ne0DeviceAuthService: Ne0DeviceAuthService,
) {
    /**
     * Returns null when no gate is needed, so callers can show chat directly; the settings object
     * is captured by both button listeners and passed again on every click.
     */
    fun buildGatePanelIfNeeded(settings: PluginSettingsState, onLinked: (() -> Unit)? = null): javax.swing.JComponent? {
        if (!FeatureFlags.ne0DeviceAuthEnabled()) return null
        if (ne0DeviceAuthService.hasValidToken(settings)) return null
        val code = ne0DeviceAuthService.ensureDeviceCode(settings)

        val status = JBLabel(MyBundle.message("chat.ne0Gate.status.loginRequired")).apply {
            foreground = UIUtil.getLabelInfoForeground()
        }
        val loginButton = JButton(MyBundle.message("chat.ne0Gate.button.login")).apply {
            putClientProperty("JButton.buttonType", "roundRect")
            addActionListener {
                val url = ne0DeviceAuthService.buildLoginUrl(settings, code)
                BrowserUtil.browse(url)
                // The status text changes as soon as the browser is asked to open; linking is only
                // confirmed later through the refresh button.
                status.text = MyBundle.message("chat.ne0Gate.status.completeLoginThenRefresh")
            }
        }
        val refreshButton = JButton(MyBundle.message("chat.ne0Gate.button.refreshStatus")).apply {
            putClientProperty("JButton.buttonType", "roundRect")
            addActionListener {
                status.text = MyBundle.message("chat.ne0Gate.status.checkingLink")
                ApplicationManager.getApplication().executeOnPooledThread {
                    // A null session and a null linked flag both count as not linked.
                    val linked = ne0DeviceAuthService.fetchDeviceSession(settings, code)?.linked ?: false
                    // The label update and onLinked must run on the event dispatch thread, not on
                    // the pooled worker.
                    SwingUtilities.invokeLater {
                        status.text = if (linked) {
                            MyBundle.message("chat.ne0Gate.status.readyLoadingChat")
                        } else {
                            MyBundle.message("chat.ne0Gate.status.deviceNotLinked")
                        }
                        // onLinked is optional and runs only on success; a failed check leaves the
                        // panel in place so refresh can be clicked again.
                        if (linked) onLinked?.invoke()
                    }
                }
            }
        }

        return JBPanel<JBPanel<*>>(VerticalLayout(JBUI.scale(10))).apply {
            isOpaque = false
            border = JBUI.Borders.empty(24)
            add(
                JBLabel(MyBundle.message("chat.ne0Gate.title")).apply {
                    // Title is bold and four points larger than the label's default font size.
                    font = font.deriveFont(java.awt.Font.BOLD, font.size2D + 4f)
                }
            )
            add(status)
            add(
                JBPanel<JBPanel<*>>(FlowLayout(FlowLayout.LEFT, JBUI.scale(8), 0)).apply {
                    isOpaque = false
                    add(loginButton)
                    add(refreshButton)
                }
            )
            add(
                JBLabel(MyBundle.message("chat.ne0Gate.footer")).apply {
                    foreground = UIUtil.getLabelInfoForeground()
                }
            )
        }
    }
}
