/*
 * Works out the active brand from the plugin descriptor name and the ne0 feature flag, then maps
 * that brand to display names, vendor, client identifiers and an icon. Every property recomputes
 * on each read with no caching, so a changed flag or descriptor takes effect on the next access.
 */
package com.github.sollerex.cod3.util

import com.github.sollerex.cod3.features.FeatureFlags
import com.intellij.icons.AllIcons
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.util.IconLoader
import javax.swing.Icon

/**
 * Центральная точка для вычисления «текущего» бренда.
 *
 * Бренд определяется по имени плагина из дескриптора (plugin.xml) и флагу ne0-режима.
 */
object Branding {
    private val pluginId: PluginId = PluginId.getId("com.example.cod3")

    enum class Brand { COD3, NEO }

    private fun descriptorName(): String {
        val plugin = PluginManagerCore.getPlugin(pluginId)
        // Falls back to "Cod3" when the plugin is not found or its name is blank.
        return plugin?.name?.takeIf { it.isNotBlank() } ?: "Cod3"
    }

    val brand: Brand
        get() {
            val normalized = descriptorName().lowercase()
            // The flag alone forces NEO, and the name is lowercased first, so a descriptor named
            // "NeO Assistant" also selects NEO.
            return if (FeatureFlags.ne0ModeEnabled() ||
                normalized.contains("neø") ||
                normalized.contains("neo") ||
                normalized.contains("ne0")
            ) {
                Brand.NEO
            } else {
                Brand.COD3
            }
        }

    val name: String
        get() = if (brand == Brand.NEO) "ne\u00d8" else descriptorName()

    val assistantName: String
        get() = if (brand == Brand.NEO) "ne0" else "Cod3"

    val vendor: String
        get() = when (brand) {
            Brand.NEO -> "ne0 AI Team"
            else -> "example-vendor"
        }

    /**
     * Yields "ne0-koog-mcp" under NEO and "cod3-koog-mcp" otherwise.
     */
    val defaultMcpClientName: String
        get() = "${assistantName.lowercase()}-koog-mcp"

    val mcpFallbackClientName: String
        get() = "${assistantName.lowercase()}-mcp-client"

    val inlineCompletionProviderId: String
        get() = assistantName

    val icon: Icon
        get() = runCatching { IconLoader.getIcon("/META-INF/pluginIcon.svg", Branding::class.java) }
            .getOrNull()
            ?: AllIcons.Nodes.Plugin
}
