// Stand-in for the IntelliJ Platform (the host, which can't be had here): the ActionManager, holding plugin.xml's actions.
package com.intellij.standin

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPopupMenu
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.diagnostic.Logger
import java.util.IdentityHashMap

/**
 * Registers the plug-in's <actions> on first use: each <action> is created from its class, each
 * <group> from its class or as a DefaultActionGroup (text, popup), then children and <add-to-group>
 * are linked (a group id plugin.xml doesn't declare, such as EditorPopupMenu, gets an empty group).
 */
object StandInActionManager : ActionManager() {
    private val log = Logger.getInstance(StandInActionManager::class.java)
    private val byId = LinkedHashMap<String, AnAction>()
    private var loaded = false
    private var topLevel: List<AnAction> = emptyList()

    /** The plug-in's top-level <action>s and <group>s, in plugin.xml order. */
    val pluginActions: List<AnAction>
        get() {
            ensureLoaded()
            return topLevel
        }

    /**
     * Only the plug-in's own actions and those registered at run time are known here, so the ids
     * of the IDE's built-in actions give null.
     */
    override fun getAction(actionId: String): AnAction? {
        ensureLoaded()
        return synchronized(this) { byId[actionId] }
    }

    override fun registerAction(actionId: String, action: AnAction) {
        synchronized(this) {
            // A second registration under an id already in use replaces the first without a word,
            // where the IDE reports the duplicate id.
            byId[actionId] = action
        }
    }

    override fun createActionPopupMenu(place: String, group: ActionGroup): ActionPopupMenu =
        StandInActionMenus.PopupMenu(place, group)

    override fun createActionToolbar(place: String, group: ActionGroup, horizontal: Boolean): ActionToolbar =
        StandInActionMenus.Toolbar(place, group, horizontal)

    private fun ensureLoaded() {
        synchronized(this) {
            if (loaded) return
            // Set first: action constructors may ask for actions while the rest are loading.
            loaded = true
        }
        val declarations = runCatching { StandInHost.plugin.actions }
            .onFailure { log.warn("plugin.xml actions could not be read", it) }
            .getOrDefault(emptyList())
        val created = IdentityHashMap<com.intellij.standin.ActionDecl, AnAction>()
        declarations.forEach { create(it, created) }
        declarations.forEach { link(it, created) }
        topLevel = declarations.mapNotNull { created[it] }
    }

    /**
     * Declared keyboard shortcuts are not bound to anything here, unlike the IDE's keymap.
     */
    private fun create(decl: com.intellij.standin.ActionDecl, created: MutableMap<com.intellij.standin.ActionDecl, AnAction>) {
        val action: AnAction? = when {
            decl.isSeparator -> Separator(decl.attributes["text"])
            decl.isGroup -> runCatching {
                decl.className?.let { StandInHost.instantiate<AnAction>(it) } ?: DefaultActionGroup(decl.text, decl.popup)
            }.onFailure { log.warn("Action group ${decl.id} (${decl.className}) could not be created", it) }.getOrNull()
            decl.className != null -> runCatching { StandInHost.instantiate<AnAction>(decl.className) }
                .onFailure { log.warn("Action ${decl.id} (${decl.className}) could not be created", it) }.getOrNull()
            else -> null // a <reference>, resolved when linking
        }
        if (action != null) {
            if (decl.isGroup && action is ActionGroup) action.isPopup = decl.popup
            decl.text?.let { action.templatePresentation.text = it }
            decl.description?.let { action.templatePresentation.description = it }
            if (decl.id.isNotEmpty()) registerAction(decl.id, action)
            created[decl] = action
        }
        decl.children.forEach { create(it, created) }
    }

    private fun link(decl: com.intellij.standin.ActionDecl, created: MutableMap<com.intellij.standin.ActionDecl, AnAction>) {
        val action = created[decl] ?: getAction(decl.id) ?: return
        val group = action as? DefaultActionGroup
        for (child in decl.children) {
            val childAction = created[child] ?: child.id.takeIf { it.isNotEmpty() }?.let { getAction(it) }
            if (childAction != null) group?.add(childAction)
            link(child, created)
        }
        decl.addToGroups.forEachIndexed { i, groupId ->
            val target = getAction(groupId) as? DefaultActionGroup
                ?: DefaultActionGroup().also { registerAction(groupId, it) }
            // Only the "first" anchor is honored; "before" and "after" are appended at the end, as
            // "last" is.
            if (decl.addToGroupAnchors.getOrNull(i) == "first") {
                val rest = target.getChildren(null).toList()
                target.removeAll()
                target.add(action)
                target.addAll(rest)
            } else {
                target.add(action)
            }
        }
    }
}
