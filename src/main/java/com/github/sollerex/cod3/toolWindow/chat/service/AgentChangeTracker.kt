/*
 * Tracks, per chat id, the file edits an agent makes so they can be counted, listed, undone and
 * redone. Each chat has a BatchState holding the batch being filled, the last finished or redone
 * batch and the last undone one. startBatch and recordChange fill the current batch, and
 * completeBatch moves it to last if it has entries. undoLast writes each file's earlier text back
 * or deletes files it created, and redoLast writes the later text again. After each state change,
 * fresh Stats go to the chat's listeners; the state object guards the batch pointers and each
 * batch guards its own change map.
 */
package com.github.sollerex.cod3.toolWindow.chat.service

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.util.diff.Diff
import java.nio.file.Files
import java.nio.file.Paths
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

@Service(Service.Level.PROJECT)
class AgentChangeTracker(private val project: Project) {

    private val logger: Logger = Logger.getInstance(AgentChangeTracker::class.java)

    /**
     * One file's net change within a batch: before is the text before the first edit in the batch,
     * or null when the file did not exist, and added and removed are line counts from diff.
     */
    private data class ChangeEntry(
        val path: String,
        val before: String?,
        val after: String,
        val added: Int,
        val removed: Int,
        val newFile: Boolean,
        val wasModifiedByUser: Boolean = false,
        val aiProposedContent: String? = null
    )

    /**
     * Changes are keyed by absolute path, so repeated edits to one file collapse into a single
     * entry; undoLast compares the id to find which pointers still hold this batch.
     */
    private data class Batch(
        val id: UUID = UUID.randomUUID(),
        val changes: MutableMap<String, ChangeEntry> = mutableMapOf()
    ) {
        fun hasChanges(): Boolean = changes.isNotEmpty()
    }

    /**
     * current is the batch being recorded, last is the most recently completed or redone batch,
     * and lastUndone is the redo target; all three are read and written under synchronized(state).
     */
    private data class BatchState(
        var current: Batch? = null,
        var last: Batch? = null,
        var lastUndone: Batch? = null
    )

    /**
     * Totals for one batch; hasRedo is true only when the reported batch is the undone one.
     */
    data class Stats(
        val files: Int,
        val added: Int,
        val removed: Int,
        val hasUndoable: Boolean,
        val hasRedo: Boolean
    )

    data class ChangeSnapshot(
        val path: String,
        val added: Int,
        val removed: Int,
        val before: String?,
        val after: String,
        val wasModifiedByUser: Boolean = false,
        val aiProposedContent: String? = null
    )

    /**
     * Shared by undo and redo; redoLast also returns NothingToUndo when there is nothing to redo.
     */
    sealed interface UndoResult {
        data class Completed(val stats: Stats) : UndoResult
        data class Failed(val reason: String) : UndoResult
        object NothingToUndo : UndoResult
    }

    private val states = ConcurrentHashMap<Int, BatchState>()
    /**
     * CopyOnWriteArraySet lets notifyListeners iterate while other threads add listeners; the same
     * lambda instance added twice is kept once.
     */
    private val listeners = ConcurrentHashMap<Int, CopyOnWriteArraySet<(Stats) -> Unit>>()

    fun startBatch(chatId: Int) {
        val state = states.computeIfAbsent(chatId) { BatchState() }
        synchronized(state) {
            // Any unfinished current batch is replaced without being moved to last, and redo is
            // cleared so older content cannot be reapplied once new edits start.
            state.current = Batch()
            state.lastUndone = null
        }
        notifyListeners(chatId)
    }

    fun completeBatch(chatId: Int) {
        val state = states.computeIfAbsent(chatId) { BatchState() }
        synchronized(state) {
            state.current?.let { batch ->
                if (batch.hasChanges()) {
                    state.last = batch
                }
            }
            state.current = null
            state.lastUndone = null
        }
        notifyListeners(chatId)
    }

    fun recordChange(
        chatId: Int,
        absolutePath: String,
        before: String?,
        after: String,
        wasModifiedByUser: Boolean = false,
        aiProposedContent: String? = null
    ) {
        val state = states.computeIfAbsent(chatId) { BatchState() }
        val batch = synchronized(state) {
            val existingBatch = state.current
            // Recording without startBatch opens a batch implicitly.
            if (existingBatch == null) {
                Batch().also { state.current = it }
            } else {
                existingBatch
            }
        }
        
        val existing = synchronized(batch) {
            val entry = batch.changes[absolutePath]
            entry
        }
        // Keep the original content from the first change to this file within the batch
        val mergedBefore = existing?.before ?: before
        // Diffing against the batch's original text gives net counts: if a 3-line file grows to 5
        // lines and then one added line is removed, the entry shows added 1, removed 0 rather than
        // the sum of both edits.
        val normalizedBefore = mergedBefore ?: ""
        val (added, removed) = diff(normalizedBefore, after)
        // The first recording fixes newFile; later edits keep it even when they pass a non-null
        // before.
        val newFile = when {
            existing != null -> existing.newFile
            mergedBefore == null -> true
            else -> false
        }
        // wasModifiedByUser and aiProposedContent come from the latest call only and are not
        // merged with earlier ones.
        val entry = ChangeEntry(
            path = absolutePath,
            before = mergedBefore,
            after = after,
            added = added,
            removed = removed,
            newFile = newFile,
            wasModifiedByUser = wasModifiedByUser,
            aiProposedContent = aiProposedContent
        )
        synchronized(batch) {
            batch.changes[absolutePath] = entry
        }
        notifyListeners(chatId)
    }

    fun getStats(chatId: Int): Stats? {
        val state = states[chatId] ?: return null
        // Active batch first, then the last completed one, then the last undone one (redoable)
        val target = synchronized(state) {
            // An empty current batch is skipped, so the UI keeps showing the previous batch until
            // the new turn records an edit.
            val current = state.current?.takeIf { it.hasChanges() }
            when {
                current != null -> current to false
                state.last != null -> state.last!! to false
                // lastUndone is reported only when last is null, even if a redo is also available.
                state.lastUndone != null -> state.lastUndone!! to true
                else -> null
            }
        }
        val (batch, hasRedo) = target ?: return null
        return statsFor(batch, hasRedo)
    }

    fun latestChanges(chatId: Int): List<ChangeSnapshot> {
        val state = states[chatId] ?: return emptyList()
        val batch = synchronized(state) {
            state.current?.takeIf { it.hasChanges() }
                ?: state.last
                ?: state.lastUndone
        } ?: return emptyList()
        // Entries are copied to snapshots under the batch lock and sorted by path for a stable
        // order.
        return synchronized(batch) {
            batch.changes.values.map {
                ChangeSnapshot(
                    path = it.path,
                    added = it.added,
                    removed = it.removed,
                    before = it.before,
                    after = it.after,
                    wasModifiedByUser = it.wasModifiedByUser,
                    aiProposedContent = it.aiProposedContent
                )
            }.sortedBy { it.path }
        }
    }

    fun addListener(chatId: Int, listener: (Stats) -> Unit) {
        listeners.computeIfAbsent(chatId) { CopyOnWriteArraySet() }.add(listener)
        // A new listener at once gets the current stats, synchronously on the caller's thread
        // rather than through invokeLater.
        getStats(chatId)?.let(listener)
    }

    fun undoLast(chatId: Int): UndoResult {
        val state = states[chatId] ?: return UndoResult.NothingToUndo
        val batch = synchronized(state) {
            // A non-empty current batch wins over last, so undo during a turn reverts the edits
            // made so far.
            state.current?.takeIf { it.hasChanges() } ?: state.last
        } ?: return UndoResult.NothingToUndo
        val snapshot = statsFor(batch, hasRedo = false)
        val errors = mutableListOf<String>()

        // File writes and VFS deletes need write access, so all files are reverted inside one
        // write command.
        WriteCommandAction.runWriteCommandAction(project) {
            batch.changes.values.forEach { change ->
                try {
                    applyUndo(change)
                } catch (ex: Exception) {
                    logger.warn("Failed to undo ${change.path}", ex)
                    errors.add("${change.path}: ${ex.message ?: "unknown error"}")
                }
            }
        }

        // On failure the files already reverted stay reverted and the state is left as it was, so
        // the batch can still be undone and a retry writes the earlier text to every file again.
        if (errors.isNotEmpty()) {
            return UndoResult.Failed(errors.joinToString(separator = "; "))
        }

        synchronized(state) {
            // Ids are compared because current or last may have changed while the lock was
            // released during the writes.
            if (state.current?.id == batch.id) {
                state.current = null
            }
            if (state.last?.id == batch.id) {
                state.last = null
            }
            // The undone batch becomes the redo target.
            state.lastUndone = batch
        }
        notifyListeners(chatId)
        return UndoResult.Completed(snapshot)
    }

    fun redoLast(chatId: Int): UndoResult {
        val state = states[chatId] ?: return UndoResult.NothingToUndo
        val batch = synchronized(state) {
            state.lastUndone
        } ?: return UndoResult.NothingToUndo
        // The snapshot is taken before writing, so its hasRedo is true although a successful redo
        // clears the redo target.
        val snapshot = statsFor(batch, hasRedo = true)
        val errors = mutableListOf<String>()
        WriteCommandAction.runWriteCommandAction(project) {
            batch.changes.values.forEach { change ->
                try {
                    applyRedo(change)
                } catch (ex: Exception) {
                    logger.warn("Failed to redo ${change.path}", ex)
                    errors.add("${change.path}: ${ex.message ?: "unknown error"}")
                }
            }
        }

        if (errors.isNotEmpty()) {
            return UndoResult.Failed(errors.joinToString(separator = "; "))
        }

        synchronized(state) {
            // The redone batch becomes last again, so it can be undone once more.
            state.last = batch
            state.lastUndone = null
        }
        notifyListeners(chatId)
        return UndoResult.Completed(snapshot)
    }

    fun hasRedo(chatId: Int): Boolean {
        val state = states[chatId] ?: return false
        // Reads lastUndone without taking the state lock.
        return state.lastUndone != null
    }

    private fun statsFor(batch: Batch, hasRedo: Boolean = false): Stats {
        var added = 0
        var removed = 0
        batch.changes.values.forEach {
            added += it.added
            removed += it.removed
        }
        return Stats(
            files = batch.changes.size,
            added = added,
            removed = removed,
            hasUndoable = batch.changes.isNotEmpty(),
            hasRedo = hasRedo
        )
    }

    // Counts inserted and deleted lines between the two texts
    private fun diff(before: String, after: String): Pair<Int, Int> {
        // Identical texts return at once without building a diff.
        if (before == after) return 0 to 0

        // Only '\n' splits lines, so "a\nb\n" gives three elements, the last one empty.
        val beforeLines: Array<String> = before.split('\n').toTypedArray()
        val afterLines: Array<String> = after.split('\n').toTypedArray()

        @Suppress("UnstableApiUsage")
        val change = Diff.buildChanges(beforeLines, afterLines) ?: return 0 to 0

        var added = 0
        var removed = 0
        // Changes form a linked list through link, one node per hunk; replacing one middle line
        // gives a single node with inserted 1 and deleted 1, so added 1 and removed 1.
        var current: Diff.Change? = change
        while (current != null) {
            added += current.inserted
            removed += current.deleted
            current = current.link
        }
        return added to removed
    }

    private fun applyUndo(change: ChangeEntry) {
        val path = Paths.get(change.path)
        val parent = path.parent
        // A file the batch created is deleted through the VFS if it knows the file, otherwise
        // straight from disk.
        if (change.newFile) {
            val vf = LocalFileSystem.getInstance().findFileByPath(path.toString())
            if (vf != null) {
                vf.delete(this)
            } else {
                Files.deleteIfExists(path)
            }
            return
        }

        val beforeContent = change.before ?: ""
        if (parent != null) {
            // The parent directories are recreated in case the file's folder was deleted after the
            // edit.
            Files.createDirectories(parent)
        }
        // If the VFS finds the file, the text is saved through it; otherwise it is written with
        // NIO and the VFS is refreshed so the IDE sees the new file.
        LocalFileSystem.getInstance().refreshAndFindFileByPath(path.toString())?.let {
            VfsUtil.saveText(it, beforeContent)
        } ?: run {
            Files.writeString(path, beforeContent)
            LocalFileSystem.getInstance().refreshAndFindFileByPath(path.toString())
        }
    }

    private fun applyRedo(change: ChangeEntry) {
        val path = Paths.get(change.path)
        val parent = path.parent
        // Redo always writes the after text, which recreates files that undo deleted.
        val afterContent = change.after
        if (parent != null) {
            Files.createDirectories(parent)
        }
        LocalFileSystem.getInstance().refreshAndFindFileByPath(path.toString())?.let {
            VfsUtil.saveText(it, afterContent)
        } ?: run {
            Files.writeString(path, afterContent)
            LocalFileSystem.getInstance().refreshAndFindFileByPath(path.toString())
        }
    }

    private fun notifyListeners(chatId: Int) {
        // When the chat has no batch to report, listeners get all-zero stats so the UI can clear
        // itself.
        val stats = getStats(chatId) ?: Stats(0, 0, 0, false, false)
        listeners[chatId]?.forEach { listener ->
            ApplicationManager.getApplication().invokeLater {
                listener(stats)
            }
        }
    }
}
