/*
 * Manages git worktrees used as sandboxes for the project, each on its own branch under a folder
 * inside the repository. createWorktree runs git worktree add and records the result in an
 * in-memory map keyed by name. Diff, merge and remove look a name up in that map, so they act only
 * on worktrees this service instance created. Every git call goes through runGit from the project
 * root, and each operation first requires a .git directory there, or it returns null or false.
 */
package com.github.sollerex.cod3.koog

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

@Service(Service.Level.PROJECT)
class GitWorktreeService(private val project: Project) {
    private val logger = Logger.getInstance(GitWorktreeService::class.java)

    data class WorktreeInfo(
        val name: String,
        val branch: String,
        val path: Path,
        val createdAt: Long = System.currentTimeMillis(),
    )

    /**
     * Keyed by the name given to createWorktree and held only in memory; it can be reached
     * concurrently without extra locking.
     */
    private val activeWorktrees = ConcurrentHashMap<String, WorktreeInfo>()

    fun createWorktree(name: String, baseBranch: String? = null): WorktreeInfo? {
        val root = projectRoot() ?: return null
        val dir = worktreeDir(root)
        Files.createDirectories(dir)

        val branchName = "cod3-sandbox/$name"
        val worktreePath = dir.resolve(name)
        // When the folder already exists, no git command runs. The recorded info is returned, or
        // null if this instance never recorded that name.
        if (Files.exists(worktreePath)) {
            logger.warn("Worktree path already exists: $worktreePath")
            return activeWorktrees[name]
        }

        // The base falls back to the current branch, then to HEAD if rev-parse fails. Example:
        // name "fix1" while on main gives branch cod3-sandbox/fix1 at .cod3/worktrees/fix1,
        // started from main.
        val base = baseBranch ?: getCurrentBranch(root) ?: "HEAD"
        val result = runGit(root, "worktree", "add", "-b", branchName, worktreePath.toString(), base)
        if (result == null) {
            logger.warn("Failed to create worktree: $name")
            return null
        }

        val info = WorktreeInfo(name, branchName, worktreePath, System.currentTimeMillis())
        activeWorktrees[name] = info
        return info
    }

    fun removeWorktree(name: String): Boolean {
        val root = projectRoot() ?: return false
        // The map entry is dropped before git runs, and both git results are ignored, so this
        // returns true even if removing the worktree or deleting the branch fails.
        val info = activeWorktrees.remove(name) ?: return false
        runGit(root, "worktree", "remove", "--force", info.path.toString())
        runGit(root, "branch", "-D", info.branch)
        return true
    }

    fun listWorktrees(): List<WorktreeInfo> {
        return activeWorktrees.values.toList()
    }

    fun diffWorktree(name: String): String? {
        val root = projectRoot() ?: return null
        val info = activeWorktrees[name] ?: return null
        // The three-dot range diffs the branch against its merge base with HEAD, so only the
        // sandbox's own changes appear.
        return runGit(root, "diff", "HEAD..." + info.branch)
    }

    fun mergeWorktree(name: String): String? {
        val root = projectRoot() ?: return null
        val info = activeWorktrees[name] ?: return null
        // --no-ff always makes a merge commit into whatever branch is checked out in the project
        // root. A conflict gives a nonzero exit, so the result is null.
        return runGit(root, "merge", "--no-ff", info.branch, "-m", "Merge sandbox: $name")
    }

    fun hasWorktree(name: String): Boolean = activeWorktrees.containsKey(name)

    private fun projectRoot(): Path? {
        val basePath = project.basePath ?: return null
        val root = Paths.get(basePath)
        // The check accepts .git only as a directory, so a root whose .git is a plain file is
        // rejected.
        if (!Files.isDirectory(root.resolve(".git"))) {
            logger.warn("Project is not a git repository: $root")
            return null
        }
        return root
    }

    private fun worktreeDir(root: Path): Path =
        root.resolve(".cod3/worktrees")

    private fun getCurrentBranch(root: Path): String? {
        return runGit(root, "rev-parse", "--abbrev-ref", "HEAD")?.trim()
    }

    // Runs git in the given directory; returns the combined output, or null on failure or timeout.
    internal fun runGit(root: Path, vararg args: String): String? {
        return try {
            val cmd = listOf("git") + args.toList()
            val process = ProcessBuilder(cmd)
                .directory(root.toFile())
                .redirectErrorStream(true)
                .start()
            // Output is read to the end before waiting. The 30-second limit starts only after git
            // closes its output.
            val output = process.inputStream.bufferedReader().readText()
            val exited = process.waitFor(30, TimeUnit.SECONDS)
            if (!exited || process.exitValue() != 0) {
                logger.warn("Git command failed: ${cmd.joinToString(" ")}\n$output")
                return null
            }
            output
        } catch (ex: Exception) {
            logger.warn("Git command error: ${args.joinToString(" ")}", ex)
            null
        }
    }

    companion object {
        fun getInstance(project: Project): GitWorktreeService =
            project.service()
    }
}
