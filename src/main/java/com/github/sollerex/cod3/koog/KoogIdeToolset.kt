package com.github.sollerex.cod3.koog

import ai.koog.agents.core.tools.annotations.LLMDescription
import ai.koog.agents.core.tools.annotations.Tool
import com.github.sollerex.cod3.koog.tools.DocumentTools
import com.github.sollerex.cod3.koog.tools.ImageSupport
import com.github.sollerex.cod3.koog.tools.ToolContext
import com.github.sollerex.cod3.rag.RagIndexService
import com.github.sollerex.cod3.toolWindow.chat.service.AgentChangeTracker
import com.github.sollerex.cod3.util.CommandRunner
import com.github.sollerex.cod3.util.IgnoreMatcher
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import java.io.File
import java.nio.file.FileSystems
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.runBlocking

/**
 * The IDE tools offered to the agent. KoogAgentService finds every [Tool] method by reflection and
 * calls it inside [withContext], which supplies the chat, mode and workspace root of the call.
 * Paths are relative to the workspace root (a worktree when one is set, otherwise the project).
 */
class KoogIdeToolset(override val project: Project) : ToolContext {

    private data class CallContext(val chatId: Int, val mode: AgentExecutionMode, val workspaceRoot: Path?)

    /**
     * Tool methods are not suspending, so the call context travels in a thread local that follows
     * the coroutine from thread to thread.
     */
    private val callContext = ThreadLocal<CallContext?>()

    /**
     * Per chat: the model's todo ids mapped to TodoTrackingService ids.
     */
    private val todoIds = ConcurrentHashMap<String, MutableMap<String, Int>>()

    data class MultiEditInstruction(val search: String = "", val replace: String = "", val replaceAll: Boolean = false)

    data class TodoWriteItem(val id: String, val content: String, val status: String)

    suspend fun <T> withContext(chatId: Int, mode: AgentExecutionMode, workspaceRoot: Path?, block: suspend () -> T): T =
        kotlinx.coroutines.withContext(
            ChatIdElement(chatId) + AgentModeElement(mode) + WorkspaceRootElement(workspaceRoot) +
                callContext.asContextElement(CallContext(chatId, mode, workspaceRoot))
        ) { withContextBlock(block) }

    override val basePath: Path
        get() = Path.of(project.basePath ?: ".").toAbsolutePath().normalize()

    override val isAutoApplyMode: Boolean
        get() = callContext.get()?.mode == AgentExecutionMode.AUTO

    override fun currentChatId(): Int? = callContext.get()?.chatId

    override fun currentBasePath(): Path =
        callContext.get()?.workspaceRoot?.toAbsolutePath()?.normalize() ?: basePath

    override fun currentIgnoreMatcher(): IgnoreMatcher = IgnoreMatcher(currentBasePath())

    /**
     * Paths that leave the workspace root (through ".." or an absolute path elsewhere) are refused.
     */
    override fun resolvePath(relativePath: String): Path {
        val root = currentBasePath()
        val resolved = root.resolve(relativePath.trim().ifEmpty { "." }).normalize()
        require(resolved.startsWith(root)) { "Path '$relativePath' is outside the project root." }
        return resolved
    }

    override fun formatRelativePath(path: Path): String {
        val root = currentBasePath()
        val absolute = path.toAbsolutePath().normalize()
        if (!absolute.startsWith(root)) return absolute.toString()
        return root.relativize(absolute).toString().replace('\\', '/').ifEmpty { "." }
    }

    // ── Reading ──────────────────────────────────────────────────────────

    @Tool(customName = "view_file")
    @LLMDescription("Read a file relative to the project root. For large files pass offset (first line, 1-based) and limit (line count). PDFs are read as text with offset/limit as pages; images come back as an image marker.")
    fun viewFile(
        @LLMDescription("File path relative to the project root") path: String,
        @LLMDescription("First line to read, 1-based") offset: Int? = null,
        @LLMDescription("Maximum number of lines to read") limit: Int? = null,
    ): String {
        val file = resolvePath(path)
        require(Files.isRegularFile(file)) { "File not found: $path" }
        if (ImageSupport.isImage(file)) return ImageSupport.encodeAsMarker(file)
        if (DocumentTools.isPdf(file)) {
            return DocumentTools.extractPdfText(file, offset, limit?.let { (offset ?: 1) + it - 1 })
        }
        val lines = (readTextOrNull(file) ?: error("$path is binary or too large to read.")).lines()
        val start = ((offset ?: 1) - 1).coerceIn(0, lines.size)
        val end = (start + (limit ?: DEFAULT_VIEW_LINES)).coerceAtMost(lines.size)
        val body = lines.subList(start, end).joinToString("\n")
        return if (start == 0 && end == lines.size) body else "$body\n\n[Lines ${start + 1}-$end of ${lines.size}]"
    }

    @Tool(customName = "view_many_files")
    @LLMDescription("Read several files at once; each is shown under its path.")
    fun viewManyFiles(@LLMDescription("File paths relative to the project root") paths: List<String>): String =
        paths.joinToString("\n\n") { path ->
            val body = runCatching { viewFile(path) }.getOrElse { "Error: ${it.message}" }
            "=== $path ===\n$body"
        }

    @Tool(customName = "list_directory")
    @LLMDescription("List the entries of one directory (not recursive); ignored files are left out. Directories end with '/'.")
    fun listDirectory(@LLMDescription("Directory relative to the project root") directory: String = "."): String {
        val dir = resolvePath(directory)
        require(Files.isDirectory(dir)) { "Directory not found: $directory" }
        val ignore = currentIgnoreMatcher()
        val entries = Files.list(dir).use { it.toList() }
            .filterNot { ignore.skips(it) }
            .map { it.toFile() }
            .sortedWith(compareBy<File> { !it.isDirectory }.then(FileNameComparator()))
        if (entries.isEmpty()) return "$directory is empty."
        return entries.joinToString("\n") { if (it.isDirectory) "${it.name}/" else it.name }
    }

    @Tool(customName = "glob_search")
    @LLMDescription("Find files whose path matches a glob such as **/*.kt or src/**/Test*.java.")
    fun globSearch(
        @LLMDescription("Glob pattern") pattern: String,
        @LLMDescription("Directory to search, relative to the project root") directory: String? = null,
    ): String = matchFiles(pattern, directory, allowRegex = false)

    @Tool(customName = "find")
    @LLMDescription("Find files by glob, or by regular expression on the relative path when the pattern starts with 'r:'.")
    fun find(
        @LLMDescription("Glob pattern, or r:<regex>") pattern: String,
        @LLMDescription("Directory to search, relative to the project root") directory: String? = null,
    ): String = matchFiles(pattern, directory, allowRegex = true)

    @Tool(customName = "grep_search")
    @LLMDescription("Search file contents with a regular expression; returns path:line: text for each matching line.")
    fun grepSearch(
        @LLMDescription("Regular expression to search for") pattern: String,
        @LLMDescription("Only search files matching this glob, e.g. **/*.kt") glob: String? = null,
        @LLMDescription("Directory to search, relative to the project root") directory: String? = null,
        @LLMDescription("Match case exactly") caseSensitive: Boolean = false,
    ): String {
        val regex = Regex(pattern, if (caseSensitive) emptySet() else setOf(RegexOption.IGNORE_CASE))
        val globMatches = glob?.takeIf { it.isNotBlank() }?.let { globMatcher(it) }
        val results = mutableListOf<String>()
        for (file in walkFiles(directory)) {
            val relative = formatRelativePath(file)
            if (globMatches != null && !globMatches(relative)) continue
            val text = readTextOrNull(file) ?: continue
            text.lineSequence().forEachIndexed { index, line ->
                if (results.size < MAX_SEARCH_RESULTS && regex.containsMatchIn(line)) {
                    results += "$relative:${index + 1}: ${line.trim().take(200)}"
                }
            }
            if (results.size >= MAX_SEARCH_RESULTS) break
        }
        if (results.isEmpty()) return "No matches for /$pattern/."
        val footer = if (results.size >= MAX_SEARCH_RESULTS) "\n[Stopped at $MAX_SEARCH_RESULTS matches]" else ""
        return results.joinToString("\n") + footer
    }

    @Tool(customName = "codebase_search")
    @LLMDescription("Semantic search over the indexed project; returns the most relevant files with a code snippet each.")
    fun codebaseSearch(
        @LLMDescription("What to look for, in natural language") query: String,
        @LLMDescription("Number of files to return") limit: Int = 5,
    ): String {
        val paths = semanticSearch(query, limit)
        if (paths.isEmpty()) return "No relevant files found. The index may be empty; sync it under Settings > Indexing."
        val words = query.lowercase().split(Regex("\\W+")).filter { it.length > 2 }
        return paths.joinToString("\n\n") { path ->
            val lines = readTextOrNull(path)?.lines().orEmpty()
            val hit = lines.indexOfFirst { line -> words.any { line.lowercase().contains(it) } }
            val from = (hit - 5).coerceAtLeast(0)
            val to = (from + SNIPPET_LINES).coerceAtMost(lines.size)
            "${formatRelativePath(path)} (lines ${from + 1}-$to):\n```\n${lines.subList(from, to).joinToString("\n")}\n```"
        }
    }

    @Tool(customName = "search_documents")
    @LLMDescription("Semantic search over the indexed project; returns only the paths of the most relevant files.")
    fun searchDocuments(
        @LLMDescription("What to look for, in natural language") query: String,
        @LLMDescription("Number of files to return") limit: Int = 10,
    ): String {
        val paths = semanticSearch(query, limit)
        if (paths.isEmpty()) return "No relevant files found. The index may be empty; sync it under Settings > Indexing."
        return paths.joinToString("\n") { formatRelativePath(it) }
    }

    @Tool(customName = "repo_map")
    @LLMDescription("Overview of the codebase: files ranked by importance with their main symbols.")
    fun repoMap(
        @LLMDescription("Token budget for the map") maxTokens: Int? = null,
        @LLMDescription("Files to rank highest, relative to the project root") focusFiles: List<String>? = null,
    ): String {
        val service = RepoMapService.getInstance(project)
        val chatFiles = focusFiles.orEmpty().toSet()
        return if (maxTokens != null) service.getRepoMap(chatFiles, maxTokens) else service.getRepoMap(chatFiles)
    }

    @Tool(customName = "read_diagnostics")
    @LLMDescription("Read the IDE's errors for files, e.g. after editing them.")
    fun readDiagnostics(@LLMDescription("File paths relative to the project root") paths: List<String>): String {
        val lint = AutoLintReflection(project, currentBasePath())
        return paths.joinToString("\n") { path ->
            when (val result = lint.checkFile(path)) {
                is LintResult.FileNotFound -> "$path: file not found."
                is LintResult.NoErrors -> "$path: no errors."
                is LintResult.HasErrors -> lint.formatForToolOutput(result).orEmpty().trim()
            }
        }
    }

    // ── Writing ──────────────────────────────────────────────────────────

    @Tool(customName = "write_file")
    @LLMDescription("Create a file, or overwrite an existing one completely, with the given content.")
    fun writeFile(
        @LLMDescription("File path relative to the project root") path: String,
        @LLMDescription("Complete file content") content: String,
    ): String = writeContent(path, content)

    @Tool(customName = "edit_file")
    @LLMDescription("Replace the whole content of an existing file. Read the file first.")
    fun editFile(
        @LLMDescription("File path relative to the project root") path: String,
        @LLMDescription("New complete file content") content: String,
    ): String {
        require(Files.isRegularFile(resolvePath(path))) { "File not found: $path. Use write_file to create it." }
        return writeContent(path, content)
    }

    @Tool(customName = "multi_edit_file")
    @LLMDescription("Apply search/replace edits to one file, in order and all or nothing. Matching tolerates whitespace and indentation differences; each search must be unique unless replaceAll is true.")
    fun multiEditFile(
        @LLMDescription("File path relative to the project root") path: String,
        @LLMDescription("Edits: [{\"search\": text to find, \"replace\": replacement, \"replaceAll\": false}]") edits: List<MultiEditInstruction>,
    ): String {
        val file = resolvePath(path)
        require(Files.isRegularFile(file)) { "File not found: $path" }
        require(edits.isNotEmpty()) { "No edits given." }
        val matcher = FuzzyEditMatcher()
        var content = readTextOrNull(file) ?: error("$path is binary or too large to edit.")
        edits.forEachIndexed { index, edit ->
            content = try {
                matcher.replace(content, edit.search, edit.replace, edit.replaceAll)
            } catch (ex: IllegalArgumentException) {
                throw IllegalArgumentException("Edit ${index + 1} of ${edits.size}: ${ex.message}")
            }
        }
        return writeContent(path, content)
    }

    @Tool(customName = "snapshot")
    @LLMDescription("File snapshots. action=create saves the given paths, action=revert restores a snapshot id, action=list shows recent snapshots.")
    fun snapshot(
        @LLMDescription("create, revert or list") action: String,
        @LLMDescription("Files to snapshot (create)") paths: List<String>? = null,
        @LLMDescription("What the snapshot is for (create)") description: String? = null,
        @LLMDescription("Snapshot or group id to restore (revert)") id: String? = null,
    ): String {
        val snapshots = project.service<FileSnapshotService>()
        return when (action.trim().lowercase()) {
            "create" -> {
                val files = paths.orEmpty().map { resolvePath(it) }
                require(files.isNotEmpty()) { "Give the paths to snapshot." }
                val snapshotId = if (files.size == 1) {
                    snapshots.createSnapshot(files.single(), description.orEmpty())
                } else {
                    snapshots.createSnapshotGroup(files, description.orEmpty())
                }
                snapshotId?.let { "Snapshot created: $it" } ?: "None of the files exist; nothing was saved."
            }
            "revert" -> {
                val snapshotId = id?.trim().orEmpty()
                require(snapshotId.isNotEmpty()) { "Give the id of the snapshot to restore." }
                if (snapshots.getGroup(snapshotId) != null) {
                    when (val result = snapshots.revertGroup(snapshotId)) {
                        is GroupRevertResult.NotFound -> "Snapshot group not found: $snapshotId"
                        is GroupRevertResult.Completed -> "Restored ${result.successCount} file(s), ${result.failCount} failed."
                    }
                } else {
                    when (val result = snapshots.revert(snapshotId)) {
                        is RevertResult.Success -> "Restored ${formatRelativePath(result.path)}" +
                            (result.backupId?.let { " (previous content saved as $it)" } ?: "")
                        is RevertResult.NotFound -> "Snapshot not found: $snapshotId"
                        is RevertResult.Error -> "Could not restore ${formatRelativePath(result.path)}: ${result.message}"
                    }
                }
            }
            "list" -> {
                val groups = snapshots.listRecentGroups().map { "${it.id}: ${it.snapshots.size} files, ${it.description} (${it.timestamp})" }
                val singles = snapshots.listRecent().map { "${it.id}: ${formatRelativePath(it.path)} ${it.description} (${it.timestamp})" }
                (groups + singles).joinToString("\n").ifEmpty { "No snapshots." }
            }
            else -> "Unknown snapshot action '$action'. Use create, revert or list."
        }
    }

    @Tool(customName = "diff_preview")
    @LLMDescription("Preview the diff between a file and proposed content without changing the file.")
    fun diffPreview(
        @LLMDescription("File path relative to the project root") path: String,
        @LLMDescription("Proposed complete file content") newContent: String,
        @LLMDescription("unified, simple or side_by_side") format: String = "unified",
        @LLMDescription("Also open the IDE diff viewer") showInIde: Boolean = false,
    ): String {
        val file = resolvePath(path)
        val oldContent = if (Files.isRegularFile(file)) readTextOrNull(file).orEmpty() else ""
        val diffs = DiffPreviewService.getInstance(project)
        if (showInIde) diffs.showInIde(path, oldContent, newContent)
        val diff = when (format.trim().lowercase()) {
            "simple" -> diffs.generateSimpleDiff(oldContent, newContent)
            "side_by_side", "side-by-side" -> diffs.generateSideBySide(oldContent, newContent)
            else -> diffs.generateUnifiedDiff(path, oldContent, newContent)
        }
        return "${diffs.calculateSummary(oldContent, newContent).format()}\n$diff"
    }

    // ── Commands and git ─────────────────────────────────────────────────

    /**
     * KoogAgentService runs run_command itself, streaming its output; this method gives the tool
     * its description and runs the command when it is called directly.
     */
    @Tool(customName = "run_command")
    @LLMDescription("Run a single-line shell command in the project root and return its output and exit code. Blocked commands are refused; end with & to run in the background.")
    fun runCommand(@LLMDescription("Shell command") command: String): String {
        val result = project.service<CommandRunner>().run(command, workingDir = currentBasePath())
        val markers = listOfNotNull(
            "[output truncated]".takeIf { result.truncated },
            if (result.timedOut) "[process timed out]" else "[exit ${result.exitCode}]",
        )
        return (listOf(result.output.trimEnd()) + markers).filter { it.isNotEmpty() }.joinToString("\n")
    }

    @Tool(customName = "git")
    @LLMDescription("Read-only git: action is status, diff, log, show or branch; args are extra git arguments such as HEAD or -n 3.")
    fun git(
        @LLMDescription("status, diff, log, show or branch") action: String,
        @LLMDescription("Extra arguments, e.g. HEAD or -n 3") args: String? = null,
    ): String {
        val verb = action.trim().lowercase()
        require(verb in READ_ONLY_GIT_ACTIONS) {
            "Unsupported git action '$action'. Use ${READ_ONLY_GIT_ACTIONS.joinToString()}; commit with git_commit."
        }
        val extra = args?.trim().orEmpty().ifEmpty { if (verb == "log") "-n 20" else "" }
        require(extra.none { it in SHELL_OPERATORS }) { "Shell operators are not allowed in git arguments." }
        val tokens = extra.split(Regex("\\s+"))
        require(tokens.none { isGitOutputOption(it) }) { "Options that write files are not allowed in git arguments." }
        val listing = if (verb == "branch" && tokens.none { it == "--show-current" }) "--list " else ""
        val result = project.service<CommandRunner>().run("git $verb $listing$extra".trim(), workingDir = currentBasePath())
        val output = result.output.trim().ifEmpty { "(no output)" }
        return if (result.exitCode == 0) output else "git $verb exited with ${result.exitCode}:\n$output"
    }

    @Tool(customName = "git_commit")
    @LLMDescription("Commit with the given message, first staging the given files or, with all=true, every change.")
    fun gitCommit(
        @LLMDescription("Commit message") message: String,
        @LLMDescription("Files to stage, relative to the project root") files: List<String>? = null,
        @LLMDescription("Stage all changes") all: Boolean = false,
    ): String {
        require(message.isNotBlank()) { "Commit message is empty." }
        val root = currentBasePath()
        val git = GitWorktreeService.getInstance(project)
        val staged = when {
            !files.isNullOrEmpty() -> git.runGit(root, "add", "--", *files.map { formatRelativePath(resolvePath(it)) }.toTypedArray())
            all -> git.runGit(root, "add", "-A")
            else -> ""
        }
        checkNotNull(staged) { "git add failed; check the paths with git status." }
        return git.runGit(root, "commit", "-m", message)?.trim()
            ?: error("git commit failed (nothing staged, or a hook refused it); check git status.")
    }

    // ── Memory, tasks and conversation ───────────────────────────────────

    @Tool(customName = "save_memory")
    @LLMDescription("Remember a fact or preference about the user for future sessions.")
    fun saveMemory(@LLMDescription("The fact to remember, as one sentence") fact: String): String =
        if (MemoryService.getInstance().addMemory(fact)) "Saved to memory: ${fact.trim()}" else "Not saved: the fact is empty or already remembered."

    @Tool(customName = "list_memories")
    @LLMDescription("List the facts remembered about the user.")
    fun listMemories(): String =
        MemoryService.getInstance().getMemories().mapIndexed { index, fact -> "${index + 1}. $fact" }
            .joinToString("\n").ifEmpty { "No memories saved." }

    @Tool(customName = "delete_memory")
    @LLMDescription("Forget a remembered fact; give its exact text as listed by list_memories.")
    fun deleteMemory(@LLMDescription("Exact text of the fact") fact: String): String =
        if (MemoryService.getInstance().deleteMemory(fact)) "Removed from memory: ${fact.trim()}" else "No such memory: ${fact.trim()}"

    @Tool(customName = "todo_write")
    @LLMDescription("Create or update the task list. merge=false replaces the list; merge=true updates items by id. Status: pending, in_progress, completed or cancelled.")
    fun todoWrite(
        @LLMDescription("Items: [{\"id\": \"1\", \"content\": \"...\", \"status\": \"in_progress\"}]") todos: List<TodoWriteItem>,
        @LLMDescription("Update items by id instead of replacing the list") merge: Boolean = false,
    ): String {
        val sessionId = (currentChatId() ?: 0).toString()
        val tracker = TodoTrackingService.getInstance(project)
        val ids = todoIds.getOrPut(sessionId) { ConcurrentHashMap() }
        if (!merge) {
            tracker.clearSession(sessionId)
            ids.clear()
        }
        todos.forEach { item ->
            val key = item.id.ifBlank { item.content }
            val status = parseTodoStatus(item.status)
            val existing = ids[key]
            if (existing != null) {
                if (item.content.isNotBlank()) tracker.updateContent(sessionId, existing, item.content)
                tracker.updateStatus(sessionId, existing, status)
            } else if (item.content.isNotBlank()) {
                val created = tracker.createTodo(sessionId, item.content)
                ids[key] = created.id
                tracker.updateStatus(sessionId, created.id, status)
            }
        }
        return todoRead()
    }

    @Tool(customName = "todo_read")
    @LLMDescription("Show the current task list and progress.")
    fun todoRead(): String {
        val sessionId = (currentChatId() ?: 0).toString()
        val tracker = TodoTrackingService.getInstance(project)
        val todos = tracker.getTodos(sessionId)
        if (todos.isEmpty()) return "No tasks tracked."
        val modelIds = todoIds[sessionId].orEmpty().entries.associate { (modelId, trackedId) -> trackedId to modelId }
        val progress = tracker.getProgress(sessionId)
        return buildString {
            appendLine("Progress: ${progress.completed}/${progress.total} ${progress.formatBar()}")
            todos.forEach { todo ->
                appendLine("${modelIds[todo.id] ?: todo.id}. ${todo.content} [${todo.status.name.lowercase()}]")
            }
        }.trimEnd()
    }

    @Tool(customName = "web_search")
    @LLMDescription("Search the web for current information such as library versions or API docs.")
    fun webSearch(
        @LLMDescription("Search query") query: String,
        @LLMDescription("Number of results") numResults: Int = 5,
    ): String {
        val response = WebSearchService.getInstance().search(query, numResults)
        response.error?.let { return "Web search failed: $it" }
        if (response.results.isEmpty()) return "No web results for '$query'."
        return response.results.mapIndexed { index, result ->
            "${index + 1}. ${result.title}\n${result.url}\n${result.snippet}"
        }.joinToString("\n\n")
    }

    @Tool(customName = "ask_user")
    @LLMDescription("Ask the user a clarifying question when more information is needed to continue.")
    fun askUser(@LLMDescription("The question to ask") question: String): String =
        "Question for the user: ${question.trim()}\n" +
            "End your turn now by asking this question; the user's answer will arrive as the next message."

    @Tool(customName = "thinking")
    @LLMDescription("Scratchpad for planning and reasoning step by step before acting.")
    fun thinking(@LLMDescription("Your reasoning") thought: String): String =
        "[Thinking recorded: ${thought.replace(Regex("\\s+"), " ").replace("]", ")").trim().take(120)}]"

    // ── Helpers ──────────────────────────────────────────────────────────

    /**
     * Existing files go through PendingEditsService (VFS write, reformat, change summary); new files
     * are written directly and recorded in the chat's change summary as created.
     */
    private fun writeContent(path: String, content: String): String {
        val target = resolvePath(path)
        val chatId = currentChatId()
        if (!Files.exists(target)) {
            Files.createDirectories(target.parent)
            Files.writeString(target, content)
            LocalFileSystem.getInstance().refreshAndFindFileByPath(target.toString())
            chatId?.let { project.service<AgentChangeTracker>().recordChange(it, target.toString(), null, content) }
            return "Created $path (${content.lines().size} lines)."
        }
        val before = readTextOrNull(target) ?: error("$path is binary or too large to edit.")
        if (before == content) return "No changes to $path."
        val pendingEdits = project.service<PendingEditsService>()
        val edit = pendingEdits.register(path, target, before, content, chatId)
        var outcome: PendingEditsService.ApplyOutcome = PendingEditsService.ApplyOutcome.NotFound
        ApplicationManager.getApplication().invokeAndWait { outcome = pendingEdits.apply(edit.id) }
        val result = outcome
        if (result !is PendingEditsService.ApplyOutcome.Applied) {
            pendingEdits.discard(edit.id)
            error("Could not write $path: ${(result as? PendingEditsService.ApplyOutcome.Failed)?.reason ?: "edit was lost"}")
        }
        return "Updated $path ${DiffPreviewService.getInstance(project).calculateSummary(before, content).format()}"
    }

    private fun matchFiles(pattern: String, directory: String?, allowRegex: Boolean): String {
        val regex = if (allowRegex && pattern.startsWith("r:")) Regex(pattern.removePrefix("r:")) else null
        val globMatches = if (regex == null) globMatcher(pattern) else null
        val found = walkFiles(directory).map { formatRelativePath(it) }
            .filter { relative -> regex?.containsMatchIn(relative) ?: globMatches!!(relative) }
        if (found.isEmpty()) return "No files match '$pattern'."
        val footer = if (found.size > MAX_SEARCH_RESULTS) "\n[${found.size - MAX_SEARCH_RESULTS} more not shown]" else ""
        return found.take(MAX_SEARCH_RESULTS).joinToString("\n") + footer
    }

    /**
     * A glob is tried on the relative path, on it again without a leading double-star segment (so
     * top-level files match), and, when it has no '/', on the file name alone.
     */
    private fun globMatcher(glob: String): (String) -> Boolean {
        val fileSystem = FileSystems.getDefault()
        val full = fileSystem.getPathMatcher("glob:$glob")
        val anyDepth = fileSystem.getPathMatcher("glob:${glob.removePrefix("**/")}")
        return { relative ->
            val path = Path.of(relative)
            full.matches(path) || anyDepth.matches(path) ||
                (!glob.contains('/') && path.fileName?.let { full.matches(it) } == true)
        }
    }

    private fun walkFiles(directory: String?): List<Path> {
        val root = resolvePath(directory ?: ".")
        require(Files.isDirectory(root)) { "Directory not found: ${directory ?: "."}" }
        val ignore = currentIgnoreMatcher()
        val files = mutableListOf<Path>()
        Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult =
                if (dir != root && ignore.skips(dir)) FileVisitResult.SKIP_SUBTREE else FileVisitResult.CONTINUE

            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                if (attrs.isRegularFile && !ignore.isIgnored(file)) files.add(file)
                return if (files.size >= MAX_WALK_FILES) FileVisitResult.TERMINATE else FileVisitResult.CONTINUE
            }

            override fun visitFileFailed(file: Path, exc: java.io.IOException): FileVisitResult = FileVisitResult.CONTINUE
        })
        return files.sorted()
    }

    /**
     * Directory patterns such as "build/" only match paths inside the directory, so a child path is
     * tested for directories.
     */
    private fun IgnoreMatcher.skips(path: Path): Boolean =
        isIgnored(path) || (Files.isDirectory(path) && isIgnored(path.resolve("_")))

    /**
     * Null for files over the size limit and for binary files (a NUL byte near the start).
     */
    private fun readTextOrNull(file: Path): String? {
        if (Files.size(file) > MAX_TEXT_BYTES) return null
        val bytes = Files.readAllBytes(file)
        if ((0 until minOf(bytes.size, 8000)).any { bytes[it] == 0.toByte() }) return null
        return String(bytes, Charsets.UTF_8)
    }

    private fun isGitOutputOption(token: String): Boolean {
        val name = token.filterNot { it in "'\"\\" }.substringBefore('=')
        return name.length > 2 && "--output".startsWith(name)
    }

    private fun semanticSearch(query: String, limit: Int): List<Path> =
        runBlocking { project.service<RagIndexService>().search(query, limit.coerceIn(1, 50)) }

    private fun parseTodoStatus(status: String): TodoTrackingService.TodoStatus =
        runCatching { TodoTrackingService.TodoStatus.valueOf(status.trim().uppercase().replace('-', '_')) }
            .getOrDefault(TodoTrackingService.TodoStatus.PENDING)

    companion object {
        private const val DEFAULT_VIEW_LINES = 2000
        private const val MAX_SEARCH_RESULTS = 200
        private const val MAX_WALK_FILES = 20_000
        private const val MAX_TEXT_BYTES = 2_000_000L
        private const val SNIPPET_LINES = 20
        private const val SHELL_OPERATORS = ";&|`$<>\n"
        private val READ_ONLY_GIT_ACTIONS = listOf("status", "diff", "log", "show", "branch")
    }
}
