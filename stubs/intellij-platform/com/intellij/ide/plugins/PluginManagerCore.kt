// Stand-in for the IntelliJ Platform (the host, which can't be had here): PluginManagerCore with the members Cod3 calls.
// The only plug-in is the one whose META-INF/plugin.xml is on the class path.
package com.intellij.ide.plugins

import com.intellij.openapi.extensions.PluginId
import com.intellij.standin.StandInHost

object PluginManagerCore {
    @JvmStatic
    fun getPlugin(id: PluginId?): IdeaPluginDescriptor? {
        val plugin = StandInHost.plugin
        if (id == null || plugin.id.isEmpty() || plugin.id != id.idString) return null
        return object : IdeaPluginDescriptor {
            override val pluginId: PluginId = id
            override val name: String = plugin.name
            override val version: String? = plugin.version
            override val vendor: String? = plugin.vendor
        }
    }

    @JvmStatic
    fun isPluginInstalled(id: PluginId): Boolean = getPlugin(id) != null
}
