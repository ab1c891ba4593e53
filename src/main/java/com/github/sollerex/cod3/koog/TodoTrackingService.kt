/*
 * Keeps task lists in memory for a project, one thread-safe list per session id, with item ids
 * drawn from a single counter shared by all sessions. Callers create items, change their status or
 * text, then read copies back as lists, progress counts or formatted text. completeAndAdvance
 * chains a status update with a search for the next pending item, and formatList builds on
 * getTodos and getProgress. Nothing is persisted, and clearSession discards a session's list.
 */
package com.github.sollerex.cod3.koog

import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * Simple in-memory todo tracking for the task agent.
 * Allows agents to create, update, and query task lists for multi-step work.
 */
@Service(Service.Level.PROJECT)
class TodoTrackingService(private val project: Project) {
    private val logger: Logger = Logger.getInstance(TodoTrackingService::class.java)

    enum class TodoStatus {
        PENDING,
        IN_PROGRESS,
        COMPLETED,
        CANCELLED;

        fun getEmoji(): String = when (this) {
            PENDING -> "⬜"
            IN_PROGRESS -> "🔄"
            COMPLETED -> "✅"
            CANCELLED -> "❌"
        }

        fun getDisplayName(): String = when (this) {
            PENDING -> "Pending"
            IN_PROGRESS -> "In Progress"
            COMPLETED -> "Completed"
            CANCELLED -> "Cancelled"
        }
    }

    /**
     * status and the timestamps are mutable, so updateStatus changes the stored instance in place,
     * while content is read-only, so updateContent must swap in a copy.
     */
    data class TodoItem(
        val id: Int,
        val content: String,
        var status: TodoStatus = TodoStatus.PENDING,
        val createdAt: Instant = Instant.now(),
        var updatedAt: Instant = Instant.now(),
        var completedAt: Instant? = null
    ) {
        fun format(): String = "${status.getEmoji()} #$id: $content"

        fun formatDetailed(): String {
            val statusInfo = when (status) {
                // completedAt is set only by updateStatus, so an item built directly as COMPLETED
                // falls back to updatedAt.
                TodoStatus.COMPLETED -> " (completed ${formatTimeAgo(completedAt ?: updatedAt)})"
                TodoStatus.IN_PROGRESS -> " (started ${formatTimeAgo(updatedAt)})"
                else -> ""
            }
            return "${status.getEmoji()} #$id: $content$statusInfo"
        }

        private fun formatTimeAgo(instant: Instant): String {
            // The difference is in whole seconds, and a future instant gives a negative value that
            // reads "just now"; for example 7,500 seconds gives 7500 / 3600 = 2, so "2h ago".
            val seconds = Instant.now().epochSecond - instant.epochSecond
            return when {
                seconds < 60 -> "just now"
                seconds < 3600 -> "${seconds / 60}m ago"
                seconds < 86400 -> "${seconds / 3600}h ago"
                else -> "${seconds / 86400}d ago"
            }
        }
    }

    // Session storage - maps sessionId to todos
    private val sessionTodos = ConcurrentHashMap<String, MutableList<TodoItem>>()
    /**
     * The counter starts at 1 and is shared across sessions, so one session's ids rise but can
     * have gaps when sessions interleave.
     */
    private val idCounter = AtomicInteger(1)

    companion object {
        fun getInstance(project: Project): TodoTrackingService {
            return project.getService(TodoTrackingService::class.java)
        }
    }

    fun createTodo(sessionId: String, content: String): TodoItem {
        // The first item created for a session makes its list, and the copy-on-write list lets
        // readers iterate while items are added.
        val todos = sessionTodos.getOrPut(sessionId) { CopyOnWriteArrayList() }
        val todo = TodoItem(
            id = idCounter.getAndIncrement(),
            content = content.trim()
        )
        todos.add(todo)
        logger.info("Created todo #${todo.id}: ${todo.content}")
        return todo
    }

    fun createTodos(sessionId: String, items: List<String>): List<TodoItem> {
        // Items are added one by one in input order, so a single caller gets consecutive ids
        // unless another thread creates items at the same time.
        return items.map { content -> createTodo(sessionId, content) }
    }

    fun updateStatus(sessionId: String, todoId: Int, status: TodoStatus): TodoItem? {
        // Returns null both for an unknown session and for an unknown id, and the caller cannot
        // tell which.
        val todos = sessionTodos[sessionId] ?: return null
        val todo = todos.find { it.id == todoId } ?: return null
        todo.status = status
        todo.updatedAt = Instant.now()
        // completedAt is never cleared, so an item moved back out of COMPLETED keeps its old
        // completion time.
        if (status == TodoStatus.COMPLETED) {
            todo.completedAt = Instant.now()
        }
        logger.info("Updated todo #$todoId to $status")
        return todo
    }

    fun updateContent(sessionId: String, todoId: Int, content: String): TodoItem? {
        val todos = sessionTodos[sessionId] ?: return null
        val todo = todos.find { it.id == todoId } ?: return null
        // The copy keeps the id, status and creation time, and replaces the stored item at the
        // index found again by id.
        return todo.let { it.copy(content = content.trim(), updatedAt = Instant.now()) }
            .also { updated ->
                val idx = todos.indexOfFirst { it.id == todoId }
                if (idx >= 0) todos[idx] = updated
            }
    }

    fun getTodos(sessionId: String): List<TodoItem> {
        // The result is a snapshot of the list, but the items are shared, so later status changes
        // show through it.
        return sessionTodos[sessionId]?.toList() ?: emptyList()
    }

    fun getActiveTodos(sessionId: String): List<TodoItem> {
        return getTodos(sessionId).filter {
            it.status == TodoStatus.PENDING || it.status == TodoStatus.IN_PROGRESS
        }
    }

    fun getCurrentTodo(sessionId: String): TodoItem? {
        return getTodos(sessionId).find { it.status == TodoStatus.IN_PROGRESS }
    }

    fun completeAndAdvance(sessionId: String, todoId: Int): Pair<TodoItem?, TodoItem?> {
        // Complete current todo
        val completed = updateStatus(sessionId, todoId, TodoStatus.COMPLETED)

        // Find and start next pending todo
        val todos = getTodos(sessionId)
        val nextPending = todos.firstOrNull { it.status == TodoStatus.PENDING }
        val started = nextPending?.let { updateStatus(sessionId, it.id, TodoStatus.IN_PROGRESS) }

        return completed to started
    }

    fun clearSession(sessionId: String) {
        sessionTodos.remove(sessionId)
    }

    fun getProgress(sessionId: String): ProgressStats {
        val todos = getTodos(sessionId)
        return ProgressStats(
            total = todos.size,
            completed = todos.count { it.status == TodoStatus.COMPLETED },
            inProgress = todos.count { it.status == TodoStatus.IN_PROGRESS },
            pending = todos.count { it.status == TodoStatus.PENDING },
            cancelled = todos.count { it.status == TodoStatus.CANCELLED }
        )
    }

    data class ProgressStats(
        val total: Int,
        val completed: Int,
        val inProgress: Int,
        val pending: Int,
        val cancelled: Int
    ) {
        /**
         * Integer division rounds down, so 2 of 3 gives 66.
         */
        fun getPercentComplete(): Int = if (total == 0) 0 else (completed * 100) / total

        fun formatBar(width: Int = 10): String {
            if (total == 0) return "[ ]"
            // With 2 of 3 completed and width 10, 20 / 3 = 6 cells are filled and 4 are left
            // empty, followed by "66%".
            val filled = ((completed * width) / total).coerceIn(0, width)
            val empty = width - filled
            return "[" + "█".repeat(filled) + "░".repeat(empty) + "] ${getPercentComplete()}%"
        }
    }

    fun formatList(sessionId: String, detailed: Boolean = false): String {
        val todos = getTodos(sessionId)
        // Covers both an unknown session and an empty list.
        if (todos.isEmpty()) return "No tasks tracked."

        val progress = getProgress(sessionId)
        val builder = StringBuilder()
        builder.appendLine("## Task Progress: ${progress.completed}/${progress.total} ${progress.formatBar()}")
        builder.appendLine()

        todos.forEach { todo ->
            val line = if (detailed) todo.formatDetailed() else todo.format()
            builder.appendLine(line)
        }

        // trimEnd drops the newline left by the last appendLine.
        return builder.toString().trimEnd()
    }
}
