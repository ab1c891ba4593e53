/*
 * Decides on each read whether the new markdown renderer is on.
 */
package com.github.sollerex.cod3.markdown

import com.github.sollerex.cod3.settings.PluginSettingsState
import com.intellij.openapi.application.ApplicationManager

import kotlin.text.toBooleanStrictOrNull

object MarkdownRenderingConfig {
    private const val FLAG = "cod3.markdown.renderer.enabled"

    val isNewRendererEnabled: Boolean
        get() {
            // Only the exact strings "true" or "false" override settings; any other value falls
            // through.
            System.getProperty(FLAG)?.toBooleanStrictOrNull()?.let { return it }
            val app = ApplicationManager.getApplication()
            // With no application running, the settings can't be read, so the renderer defaults to
            // on.
            return if (app != null) {
                PluginSettingsState.getInstance().richMarkdownEnabled
            } else {
                true
            }
        }
}
