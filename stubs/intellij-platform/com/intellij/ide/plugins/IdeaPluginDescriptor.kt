// Stand-in for the IntelliJ Platform (the host, which can't be had here): IdeaPluginDescriptor with the members Cod3 calls.
package com.intellij.ide.plugins

import com.intellij.openapi.extensions.PluginId

interface IdeaPluginDescriptor {
    val pluginId: PluginId
    val name: String
    val version: String?
    val vendor: String?
}
