/*
 * Parses chat input that begins with a slash into a CommandResult that the caller acts on; this
 * object only reads files and queries registries, it never edits the chat or runs anything itself.
 * process splits off the command word, sends built-ins to their process* helpers, and treats any
 * other word as a skill name looked up in SkillRegistry. isSlashCommand decides ahead of time
 * whether a message should go through process at all, and getCompletions offers built-in and skill
 * names for a typed prefix. COMMANDS is the one list of built-ins shared by help, detection and
 * completion, and each registry is refreshed before it is read.
 */
package com.github.sollerex.cod3.util

import com.github.sollerex.cod3.koog.skills.SkillRegistry
import com.github.sollerex.cod3.koog.subagents.SubagentRegistry
import com.github.sollerex.cod3.toolWindow.chat.model.ChatAttachment
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.nio.file.FileSystems
import java.util.Locale

object SlashCommandProcessor {
    
    /**
     * path is the absolute file path, title is the label shown to the user (the file name or the
     * path relative to the project), and content is the decoded text.
     */
    data class AttachmentInfo(
        val path: String,
        val content: String,
        val title: String
    )
    
    /**
     * Each variant names an action for the caller; PassThrough returns the untouched original
     * message so it can go to the model unchanged.
     */
    sealed class CommandResult {
        data class Message(val text: String) : CommandResult()
        data class AddFiles(val files: List<AttachmentInfo>) : CommandResult()
        data class DropFiles(val patterns: List<String>) : CommandResult()
        data class RunCommand(val command: String) : CommandResult()
        object Undo : CommandResult()
        object Clear : CommandResult()
        object Diff : CommandResult()
        data class Export(val format: SessionExporter.Format) : CommandResult()
        data class InvokeSkill(val skillName: String, val args: String) : CommandResult()
        data class InvokeSubagent(val subagentName: String, val task: String) : CommandResult()
        data class PassThrough(val message: String) : CommandResult()
    }
    
    /**
     * Non-slash input comes back as PassThrough with its original spacing, so leading or trailing
     * whitespace is not lost.
     */
    fun process(message: String, project: Project, existingAttachments: List<ChatAttachment> = emptyList()): CommandResult {
        val trimmed = message.trim()
        
        if (!trimmed.startsWith("/")) {
            return CommandResult.PassThrough(message)
        }
        
        // The limit of 2 keeps spacing inside the arguments intact: "/ADD  src/A.kt b.kt" gives
        // command "/add" and args "src/A.kt b.kt".
        val parts = trimmed.split("\\s+".toRegex(), limit = 2)
        val command = parts[0].lowercase(Locale.ROOT)
        val args = parts.getOrNull(1)?.trim() ?: ""
        
        return when (command) {
            "/add" -> processAdd(args, project)
            "/drop" -> processDrop(args, existingAttachments)
            "/undo" -> CommandResult.Undo
            "/run" -> processRun(args)
            "/?", "/help" -> processHelp(project)
            "/clear" -> CommandResult.Clear
            "/diff" -> CommandResult.Diff
            "/export" -> processExport(args)
            "/model" -> CommandResult.Message("Use the model dropdown in the UI to switch models.")
            "/subagent" -> processSubagent(args, project)
            else -> {
                val skillName = command.removePrefix("/")
                // A registry that fails to load is treated as having no skills, so the input falls
                // through to the unknown-command reply.
                val registry = try {
                    SkillRegistry.getInstance(project).also { it.refresh() }
                } catch (e: Exception) {
                    null
                }
                if (registry != null && registry.isSkill(skillName)) {
                    CommandResult.InvokeSkill(skillName, args)
                } else {
                    CommandResult.Message("Unknown command: $command\nType /help for available commands.")
                }
            }
        }
    }
    
    private fun processAdd(args: String, project: Project): CommandResult {
        if (args.isBlank()) {
            // With no arguments the file in the focused editor is attached in full, without the
            // 50000-character cap used for pattern matches.
            val currentFile = FileEditorManager.getInstance(project).selectedTextEditor?.let { editor ->
                FileDocumentManager.getInstance().getFile(editor.document)
            }
            return if (currentFile != null) {
                val content = readFileContent(currentFile)
                CommandResult.AddFiles(listOf(AttachmentInfo(currentFile.path, content, currentFile.name)))
            } else {
                CommandResult.Message("No file open. Use: /add <path> or /add <glob>")
            }
        }
        
        val basePath = project.basePath ?: return CommandResult.Message("No project path found")
        val files = mutableListOf<AttachmentInfo>()
        
        // Each pattern is searched on its own and the results are joined, so a file matched by two
        // patterns is attached twice.
        val patterns = args.split("\\s+".toRegex())
        for (pattern in patterns) {
            val matchedFiles = findMatchingFiles(basePath, pattern)
            for (file in matchedFiles) {
                val relativePath = file.relativeTo(File(basePath)).path
                val vFile = LocalFileSystem.getInstance().findFileByPath(file.absolutePath)
                val content = if (vFile != null) {
                    readFileContent(vFile)
                } else {
                    file.readText()
                }
                // The attachment path is absolute while its title is relative to the project root;
                // content is capped at 50000 characters.
                files.add(AttachmentInfo(file.absolutePath, content.take(50000), relativePath))
            }
        }
        
        return if (files.isNotEmpty()) {
            CommandResult.AddFiles(files)
        } else {
            CommandResult.Message("No files found matching: $args")
        }
    }
    
    private fun processDrop(args: String, existing: List<ChatAttachment>): CommandResult {
        if (args.isBlank()) {
            return if (existing.isNotEmpty()) {
                // A bare /drop clears everything that has a navigation path; attachments with a
                // null path are skipped and so stay in context.
                val allPaths = existing.mapNotNull { it.navigationPath }
                CommandResult.DropFiles(allPaths)
            } else {
                CommandResult.Message("No files in context to drop.")
            }
        }
        
        val patterns = args.split("\\s+".toRegex())
        // Patterns are passed on as typed; matching them against attachments is left to whoever
        // handles DropFiles.
        return CommandResult.DropFiles(patterns)
    }
    
    private fun processRun(args: String): CommandResult {
        if (args.isBlank()) {
            return CommandResult.Message("Usage: /run <command>\nExample: /run ./gradlew test")
        }
        return CommandResult.RunCommand(args)
    }
    
    private fun processExport(args: String): CommandResult {
        // The return in the else branch leaves the method, so an unknown format never reaches
        // Export; an empty argument selects markdown.
        val format = when (args.lowercase(Locale.ROOT).trim()) {
            "", "md", "markdown" -> SessionExporter.Format.MARKDOWN
            "txt", "text" -> SessionExporter.Format.TEXT
            "json" -> SessionExporter.Format.JSON
            else -> return CommandResult.Message("Unknown format: $args\nSupported: markdown (default), json, text")
        }
        return CommandResult.Export(format)
    }

    /**
     * The Skills and Subagents sections appear only when their registry loads and lists at least
     * one entry; a failing registry drops its section without an error.
     */
    private fun processHelp(project: Project? = null): CommandResult {
        val helpText = buildString {
            append("## Available Commands\n\n")
            COMMANDS.forEach { (cmd, desc) ->
                append("**$cmd** - $desc\n")
            }
            val skills = try {
                project?.let {
                    val registry = SkillRegistry.getInstance(it)
                    registry.refresh()
                    registry.slashInvokable()
                }
            } catch (e: Exception) {
                null
            }
            if (!skills.isNullOrEmpty()) {
                append("\n## Skills\n\n")
                skills.forEach { skill ->
                    append("**/${skill.name}** - ${skill.description}\n")
                }
            }
            val subagents = try {
                project?.let { SubagentRegistry.getInstance(it) }?.let { subagentsRegistry ->
                    subagentsRegistry.refresh()
                    subagentsRegistry.all()
                }
            } catch (e: Exception) {
                null
            }
            if (!subagents.isNullOrEmpty()) {
                append("\n## Subagents\n\n")
                subagents.forEach { subagent ->
                    append("**/subagent ${subagent.name}** - ${subagent.description}\n")
                }
            }
            append("\n### Examples\n")
            append("- `/add src/main/App.kt` - Add specific file\n")
            append("- `/add *.kt` - Add all Kotlin files in current dir\n")
            append("- `/add src/**/*.java` - Add all Java files in src\n")
            append("- `/drop` - Remove all files from context\n")
            append("- `/drop App.kt` - Remove specific file\n")
            append("- `/run ./gradlew test` - Run tests\n")
            append("- `/undo` - Undo last file modification\n")
            append("- `/subagent reviewer audit authentication flow` - Delegate to subagent\n")
        }
        return CommandResult.Message(helpText)
    }
    
    private fun readFileContent(file: VirtualFile): String {
        return try {
            // Bytes are always decoded as UTF-8.
            String(file.contentsToByteArray(), Charsets.UTF_8)
        } catch (e: Exception) {
            "// Error reading file: ${e.message}"
        }
    }
    
    private fun findMatchingFiles(basePath: String, pattern: String): List<File> {
        val files = mutableListOf<File>()
        val baseDir = File(basePath)
        
        // A path that names an existing file under the project root wins outright and skips the
        // tree walk.
        val directFile = File(baseDir, pattern)
        if (directFile.exists() && directFile.isFile) {
            return listOf(directFile)
        }
        
        try {
            // Plain names are matched at any depth
            val globPattern = if (pattern.contains("*")) pattern else "**/$pattern"
            
            val matcher = FileSystems.getDefault().getPathMatcher("glob:" + globPattern)
            // "**/" may also stand for no directory at all, so "src/**/*.java" matches src/A.java
            val flatMatcher = FileSystems.getDefault().getPathMatcher("glob:" + globPattern.replace("**/", ""))
            
            baseDir.walkTopDown()
                .filter { it.isFile }
                .filter { file ->
                    val relativePath = file.relativeTo(baseDir).toPath()
                    // The name check also catches a file whose name equals the pattern in any
                    // directory, even when the pattern has characters the glob treats specially.
                    matcher.matches(relativePath) || flatMatcher.matches(relativePath) || file.name == pattern
                }
                .take(50)
                .forEach { files.add(it) }
        } catch (e: Exception) {
            // Fall back to exact file name matching
            baseDir.walkTopDown()
                .filter { it.isFile && it.name == pattern }
                .take(50)
                .forEach { files.add(it) }
        }
        
        return files
    }
    
    private fun processSubagent(args: String, project: Project): CommandResult {
        // The checks run in a fixed order: registry available, any subagents configured, arguments
        // given, task present, name registered.
        val registry = runCatching { SubagentRegistry.getInstance(project) }.getOrNull()
            ?: return CommandResult.Message("Subagent registry is unavailable.")
        registry.refresh()

        val available = registry.all()
        if (available.isEmpty()) {
            return CommandResult.Message(
                "No subagents configured.\n" +
                    "Create markdown files in `.cursor/agents/` or `.cod3/agents/`."
            )
        }

        if (args.isBlank()) {
            val list = available.joinToString("\n") { "- `${it.name}` — ${it.description}" }
            return CommandResult.Message(
                "Available subagents:\n$list\n\nUsage: `/subagent <name> <task>`"
            )
        }

        // "reviewer audit authentication flow" splits into name "reviewer" and task "audit
        // authentication flow".
        val fields = args.split("\\s+".toRegex(), limit = 2)
        val name = fields.firstOrNull().orEmpty()
        val task = fields.getOrNull(1)?.trim().orEmpty()
        if (task.isBlank()) {
            return CommandResult.Message("Usage: `/subagent <name> <task>`")
        }
        if (!registry.isRegistered(name)) {
            val names = available.joinToString(", ") { it.name }
            return CommandResult.Message("Unknown subagent `$name`. Available: $names")
        }
        return CommandResult.InvokeSubagent(name, task)
    }

    fun isSlashCommand(message: String): Boolean = isSlashCommand(message, null)

    /**
     * Built-ins and "/?" are recognised without a project; skill names and unknown command-shaped
     * words need one, so without a project "/frobnicate" is not treated as a command.
     */
    fun isSlashCommand(message: String, project: Project?): Boolean {
        val trimmed = message.trim()
        if (!trimmed.startsWith("/")) return false
        // Only the first token counts, so "/usr/bin is slow" is checked as "/usr/bin", which the
        // shape regex rejects because of its second slash.
        val firstToken = trimmed.split("\\s+".toRegex()).firstOrNull() ?: return false
        val command = firstToken.lowercase(Locale.ROOT)
        if (COMMANDS.containsKey(command) || command == "/?") return true
        val skillName = command.removePrefix("/")
        if (project == null) return false
        return runCatching {
            val registry = SkillRegistry.getInstance(project)
            registry.refresh()
            registry.isSkill(skillName)
        }.getOrElse {
            false
        } || skillName == "subagent" || UNKNOWN_COMMAND_SHAPE.matches(command)
    }

    /**
     * A word such as "/frobnicate" is taken as a mistyped command, so it gets the unknown-command
     * reply; text like "/usr/bin is slow" still goes to the model as it is.
     */
    private val UNKNOWN_COMMAND_SHAPE = Regex("/[a-z][a-z0-9_-]*")

    /**
     * Built-in names come first in COMMANDS order, then skill names; distinct drops a skill whose
     * name repeats a built-in.
     */
    fun getCompletions(prefix: String, project: Project? = null): List<String> {
        val lower = prefix.lowercase(Locale.ROOT)
        val builtIn = COMMANDS.keys.filter { it.startsWith(lower) }
        val skillNames = try {
            project?.let {
                val registry = SkillRegistry.getInstance(it)
                registry.refresh()
                registry
            }?.slashInvokable()?.map { "/${it.name}" }
                ?.filter { it.startsWith(lower) }
                .orEmpty()
        } catch (e: Exception) {
            emptyList()
        }
        return (builtIn + skillNames).distinct()
    }
    
    /**
     * Map order sets the order of the help listing and of built-in completions; "/?" is not a key
     * but process and isSlashCommand accept it too.
     */
    private val COMMANDS = mapOf(
        "/add" to "Add files to the chat context",
        "/drop" to "Remove files from the chat context",
        "/undo" to "Undo the last file change",
        "/run" to "Run a shell command",
        "/clear" to "Clear chat history",
        "/diff" to "Show diff of recent changes",
        "/export" to "Export session to file (markdown/json)",
        "/subagent" to "Run a configured subagent on a focused task",
        "/model" to "Switch to a different model",
        "/help" to "Show available commands"
    )
}
