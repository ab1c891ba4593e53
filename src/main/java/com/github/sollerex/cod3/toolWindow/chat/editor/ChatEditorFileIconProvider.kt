/*
 * Supplies the tab icon for chat files by choosing the icon of the chat's model provider; any
 * other file gets null, which leaves it to other icon providers.
 */
package com.github.sollerex.cod3.toolWindow.chat.editor

import com.github.sollerex.cod3.koog.KoogModelCatalog
import com.github.sollerex.cod3.settings.PluginSettingsState
import com.intellij.ide.FileIconProvider
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.Icon

class ChatEditorFileIconProvider : FileIconProvider, DumbAware {
    override fun getIcon(file: VirtualFile, flags: Int, project: Project?): Icon? {
        val chatFile = file as? ChatEditorVirtualFile ?: return null
        // A blank selectedModelId falls back to the plugin-wide koogModelId setting before the
        // catalog lookup.
        val modelId = chatFile.selectedModelId.ifBlank { PluginSettingsState.getInstance().koogModelId }
        val entry = KoogModelCatalog.resolveEntry(modelId)
        return entry.provider.icon
    }
}
