package com.github.sollerex.cod3.toolWindow.chat.model

import com.intellij.icons.AllIcons
import javax.swing.Icon

/**
 * Where a chat's agent does its work. The name is what settings and the chat state store, so
 * renaming a constant loses the stored choice.
 */
enum class ExecutionTarget(val displayName: String, val icon: Icon) {
    LOCAL("Local", AllIcons.Nodes.Folder),
    WORKTREE("Worktree", AllIcons.Vcs.Branch),
    SSH("SSH", AllIcons.General.Web),
    AUTO("Auto", AllIcons.Actions.Lightning),
    DOCKER("Docker", AllIcons.Nodes.Plugin)
}
