/*
 * Keeps an application-wide list of remembered facts, which the IDE persists in cod3-memory.xml,
 * and mirrors the list into a Markdown file under the user's home directory. Methods that change
 * the list edit myState.memories and then rewrite the whole mirror file. Reads return a copy of
 * the list or a prompt fragment built from it. loadState swaps in a new State object, so every
 * method reads myState afresh.
 */
package com.github.sollerex.cod3.koog

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.Storage
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

@Service(Service.Level.APP)
@com.intellij.openapi.components.State(name = "Cod3MemoryService", storages = [Storage("cod3-memory.xml")])
class MemoryService : PersistentStateComponent<MemoryService.State> {

    /**
     * Every field has a default, so a no-argument constructor exists for deserializing the stored
     * state.
     */
    data class State(
        var memories: MutableList<String> = mutableListOf()
    )

    private var myState = State()

    override fun getState(): State = myState
    override fun loadState(state: State) {
        myState = state
    }

    /**
     * Adds a fact to memory.
     * Returns true if added, false if already exists or empty.
     */
    fun addMemory(fact: String): Boolean {
        // Trimming before the duplicate check makes " uses Gradle " and "uses Gradle" count as the
        // same fact; the comparison is still case-sensitive.
        val cleanFact = fact.trim()
        if (cleanFact.isEmpty()) return false
        if (myState.memories.contains(cleanFact)) return false

        myState.memories.add(cleanFact)
        saveToFile()
        return true
    }

    /**
     * Removes a fact from memory.
     * Returns true if removed, false if not found.
     */
    fun removeMemory(fact: String): Boolean {
        // The argument is trimmed here as in addMemory, so it matches the trimmed form that was
        // stored.
        val removed = myState.memories.remove(fact.trim())
        if (removed) {
            saveToFile()
        }
        return removed
    }

    /**
     * Alias for removeMemory.
     */
    fun deleteMemory(fact: String): Boolean = removeMemory(fact)

    /**
     * Returns all stored memories.
     */
    fun getMemories(): List<String> = myState.memories.toList()

    /**
     * Clears all memories.
     */
    fun clearMemories() {
        myState.memories.clear()
        // The mirror file is rewritten even when the list was already empty.
        saveToFile()
    }

    /**
     * Returns memories formatted for injection into the system prompt.
     */
    fun getMemoriesForPrompt(): String {
        // An empty list adds nothing to the prompt. Otherwise the fragment starts with a blank
        // line; for ["uses Gradle"] it ends with the line "- uses Gradle".
        if (myState.memories.isEmpty()) return ""
        return buildString {
            appendLine()
            appendLine("## User Memories")
            appendLine("The following facts have been saved about the user/project:")
            for (memory in myState.memories) {
                appendLine("- $memory")
            }
        }
    }

    /**
     * Saves memories to ~/.cod3/MEMORY.md.
     */
    private fun saveToFile() {
        // A failed write is only printed, and the in-memory list keeps the change.
        try {
            val memoryDir = getMemoryDirectory()
            Files.createDirectories(memoryDir)

            val memoryFile = memoryDir.resolve("MEMORY.md")
            val content = buildString {
                appendLine("# Cod3 Agent Memories")
                appendLine()
                appendLine("This file contains facts remembered by the Cod3 agent.")
                appendLine("These memories persist across sessions and help personalize assistance.")
                appendLine()
                appendLine("## Saved Memories")
                appendLine()
                if (myState.memories.isEmpty()) {
                    appendLine("_No memories saved yet._")
                } else {
                    for (memory in myState.memories) {
                        appendLine("- $memory")
                    }
                }
            }

            // The file is overwritten with the full list each time, not appended to.
            Files.writeString(memoryFile, content)
        } catch (e: Exception) {
            // Report the error but don't fail - primary storage is PersistentStateComponent
            println("Failed to save memory file: ${e.message}")
        }
    }

    private fun getMemoryDirectory(): Path {
        val userHome = System.getProperty("user.home")
        return Paths.get(userHome, ".cod3")
    }

    companion object {
        const val MEMORY_SECTION_HEADER = "## Cod3 Agent Memories"

        fun getInstance(): MemoryService {
            return ApplicationManager.getApplication().getService(MemoryService::class.java)
        }
    }
}
