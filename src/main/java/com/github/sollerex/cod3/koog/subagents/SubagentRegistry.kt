/*
 * Holds the project's subagent definitions in a map keyed by lowercase name. The map is filled
 * from .cursor/agents and then .cod3/agents under the project base path. Construction runs a first
 * refresh, and each refresh empties the map before reloading, so definitions from deleted files
 * disappear.
 */
package com.github.sollerex.cod3.koog.subagents

import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.PROJECT)
class SubagentRegistry(private val project: Project) {

    private val logger = Logger.getInstance(SubagentRegistry::class.java)
    private val subagents = ConcurrentHashMap<String, SubagentDefinition>()

    init {
        refresh()
    }

    fun refresh() {
        subagents.clear()
        // With no base path the registry stays empty.
        val basePath = project.basePath ?: return

        loadDirectory(Path.of(basePath, ".cursor", "agents"), SubagentSource.CURSOR)
        // Because this folder loads second, a .cod3 definition replaces a .cursor one with the
        // same normalised name.
        loadDirectory(Path.of(basePath, ".cod3", "agents"), SubagentSource.COD3)
        logger.info("SubagentRegistry refreshed: ${subagents.size} subagents loaded")
    }

    fun get(name: String): SubagentDefinition? = subagents[name.lowercase()]

    fun all(): List<SubagentDefinition> = subagents.values.sortedBy { it.name }

    fun isRegistered(name: String): Boolean = subagents.containsKey(name.lowercase())

    private fun loadDirectory(path: Path, source: SubagentSource) {
        SubagentLoader.loadFromDirectory(path, source).forEach { def ->
            subagents[def.name.lowercase()] = def
        }
    }

    companion object {
        fun getInstance(project: Project): SubagentRegistry = project.getService(SubagentRegistry::class.java)
    }
}
