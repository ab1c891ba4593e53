package com.github.sollerex.cod3.koog.skills

import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.PROJECT)
class SkillRegistry(private val project: Project) {

    private val logger = Logger.getInstance(SkillRegistry::class.java)
    private val skills = ConcurrentHashMap<String, SkillDefinition>()

    init {
        refresh()
    }

    /**
     * Built-in skills load first, then ~/.cod3/skills, then <project>/.cod3/skills, so a later
     * definition with the same name replaces an earlier one.
     */
    fun refresh() {
        skills.clear()
        BuiltInSkills.all().forEach { skills[it.name.lowercase()] = it }
        SkillLoader.loadFromDirectory(Path.of(System.getProperty("user.home"), ".cod3", "skills"))
            .map { if (it.source == SkillSource.PROJECT) it.copy(source = SkillSource.USER) else it }
            .forEach { skills[it.name.lowercase()] = it }
        val basePath = project.basePath
        if (basePath != null) {
            SkillLoader.loadFromDirectory(Path.of(basePath, ".cod3", "skills"))
                .forEach { skills[it.name.lowercase()] = it }
        }
        logger.info("SkillRegistry refreshed: ${skills.size} skills loaded")
    }

    /**
     * Keys are stored lowercased, so lookups ignore case.
     */
    fun get(name: String): SkillDefinition? = skills[name.lowercase()]

    fun all(): List<SkillDefinition> = skills.values.sortedBy { it.name }

    /**
     * Skills the agent may start on its own through invoke_skill.
     */
    fun autoInvokable(): List<SkillDefinition> = all().filter { !it.manualOnly }

    /**
     * Every skill can be started by the user as /<name>.
     */
    fun slashInvokable(): List<SkillDefinition> = all()

    fun isSkill(name: String): Boolean = skills.containsKey(name.lowercase())

    companion object {
        fun getInstance(project: Project): SkillRegistry = project.getService(SkillRegistry::class.java)
    }
}
