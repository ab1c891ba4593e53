/*
 * Keeps in-memory copies of file bytes so files can later be overwritten with earlier contents.
 * Single snapshots and group members share one map keyed by generated id, so revert, getSnapshot,
 * listRecent and cleanup see both kinds. The revert method snapshots the current file before
 * writing the stored bytes back. The revertGroup method writes every member without a backup and
 * tallies the outcomes. Nothing is persisted to disk by this service.
 */
package com.github.sollerex.cod3.koog

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

/**
 * Snapshot for single file or group of files from one operation.
 */
@Service(Service.Level.PROJECT)
class FileSnapshotService(
    private val project: Project
) {
    /**
     * Maps a snapshot id to its snapshot, holding both single snapshots and group members.
     */
    private val snapshots = ConcurrentHashMap<String, Snapshot>()
    private val snapshotGroups = ConcurrentHashMap<String, SnapshotGroup>()
    private var snapshotCounter = 0
    private var groupCounter = 0
    /**
     * One counter serves both id formats, so numbers never repeat across kinds, e.g. snap_1_…,
     * then grp_snap_2.
     */
    private fun nextSnapshotNumber(): Int = synchronized(this) { ++snapshotCounter }
    data class Snapshot(
        val id: String,
        val path: Path,
        val content: ByteArray,
        val timestamp: Instant,
        val description: String
    ) {
        /**
         * Equality and hashing use only id, so two snapshots holding identical bytes under
         * different ids are unequal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Snapshot) return false
            return id == other.id
        }

        override fun hashCode(): Int {
            return id.hashCode()
        }
    }
    /**
     * Snapshots of several files taken together.
     */
    data class SnapshotGroup(
        val id: String,
        val snapshots: List<Snapshot>,
        val timestamp: Instant,
        val description: String
    )
    /**
     * Create snapshot for single file.
     */
    fun createSnapshot(
        path: Path,
        description: String = ""
    ): String? {
        /**
         * A missing file yields null instead of throwing, but a failing read still throws.
         */
        if (!Files.exists(path)) return null
        val content = Files.readAllBytes(path)
        val snapshot = Snapshot(
            id = "snap_${nextSnapshotNumber()}_${System.currentTimeMillis()}",
            path = path,
            content = content,
            timestamp = Instant.now(),
            description = description
        )
        snapshots[snapshot.id] = snapshot
        return snapshot.id
    }
    /**
     * Create group snapshot for multiple files.
     */
    fun createSnapshotGroup(
        paths: List<Path>,
        description: String = ""
    ): String? {
        // Missing paths are skipped. Members get empty descriptions, and the caller's description
        // goes on the group.
        val groupSnapshots = paths.mapNotNull { path ->
            if (!Files.exists(path)) return@mapNotNull null
            Snapshot(
                id = "grp_snap_${nextSnapshotNumber()}",
                path = path,
                content = Files.readAllBytes(path),
                timestamp = Instant.now(),
                description = ""
            )
        }
        // If none of the paths exist, no group is stored.
        if (groupSnapshots.isEmpty()) return null
        val group = SnapshotGroup(
            id = "group_${++groupCounter}_${System.currentTimeMillis()}",
            snapshots = groupSnapshots,
            timestamp = Instant.now(),
            description = description
        )
        snapshotGroups[group.id] = group
        // Members also enter the single-snapshot map, so each one can be restored alone through
        // revert.
        groupSnapshots.forEach { snapshots[it.id] = it }
        return group.id
    }
    /**
     * Revert single file.
     */
    fun revert(snapshotId: String): RevertResult {
        val snapshot = snapshots[snapshotId]
            ?: return RevertResult.NotFound(snapshotId)
        return try {
            // Сохранение текущего состояния
            val currentBackup = if (Files.exists(snapshot.path)) {
                // The file's current bytes are captured before the write, so the overwritten state
                // can be restored by reverting backupId. A deleted file gets no backup, and
                // Files.write recreates it.
                createSnapshot(snapshot.path, "Auto-backup before revert")
            } else null
            // Откат
            Files.write(snapshot.path, snapshot.content)
            RevertResult.Success(
                path = snapshot.path,
                backupId = currentBackup,
                timestamp = snapshot.timestamp
            )
        } catch (e: Exception) {
            // Exceptions from the backup or the write become an Error, with a fallback text when
            // the message is null.
            RevertResult.Error(snapshot.path, e.message ?: "Unknown error")
        }
    }
    /**
     * Revert group of files.
     */
    fun revertGroup(groupId: String): GroupRevertResult {
        val group = snapshotGroups[groupId]
            ?: return GroupRevertResult.NotFound(groupId)
        // Each file is written independently, so one failure does not stop later files.
        val results = group.snapshots.map { snapshot ->
            try {
                Files.write(snapshot.path, snapshot.content)
                RevertResult.Success(
                    path = snapshot.path,
                    backupId = null,
                    timestamp = snapshot.timestamp
                )
            } catch (e: Exception) {
                RevertResult.Error(snapshot.path, e.message ?: "Unknown error")
            }
        }
        val successCount = results.count { it is RevertResult.Success }
        val errorCount = results.count { it is RevertResult.Error }
        return GroupRevertResult.Completed(
            groupId = groupId,
            results = results,
            successCount = successCount,
            failCount = errorCount
        )
    }
    fun getSnapshot(id: String): Snapshot? = snapshots[id]
    fun getGroup(id: String): SnapshotGroup? = snapshotGroups[id]
    /**
     * Sorted newest first, including group members.
     */
    fun listRecent(limit: Int = 10): List<Snapshot> {
        return snapshots.values
            .sortedByDescending { it.timestamp }
            .take(limit)
    }
    fun listRecentGroups(limit: Int = 5): List<SnapshotGroup> {
        return snapshotGroups.values
            .sortedByDescending { it.timestamp }
            .take(limit)
    }
    /**
     * Per path, keeps the keepRecent newest snapshots. For example, seven snapshots of one file
     * with keepRecent 5 lose the two oldest. Groups are not touched and still hold their member
     * lists, so revertGroup keeps working for them.
     */
    fun cleanup(keepRecent: Int = 5) {
        val toRemove = snapshots.values
            .groupBy { it.path }
            .flatMap { (_, snaps) ->
                snaps.sortedByDescending { it.timestamp }.drop(keepRecent)
            }
        toRemove.forEach { snapshots.remove(it.id) }
    }
    fun clear() {
        // Both counters keep their values, so new ids continue numbering after a clear.
        snapshots.clear()
        snapshotGroups.clear()
    }
}
