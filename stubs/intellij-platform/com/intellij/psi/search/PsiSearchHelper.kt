// Stand-in for the IntelliJ Platform (the host, which can't be had here): PsiSearchHelper with the members Cod3 calls.
package com.intellij.psi.search

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

/**
 * Finds files by the words in them. The stand-in has no word index: it reads the text files of the
 * scope (skipping version-control, dependency and build folders, and files over 1 MB).
 */
class PsiSearchHelper private constructor(private val project: Project) {

    /**
     * Calls [processor] with every file of [scope] that holds [word] as a whole word; stops when the
     * processor returns false, and then returns false.
     */
    fun processAllFilesWithWord(
        word: String,
        scope: GlobalSearchScope,
        processor: (PsiFile) -> Boolean,
        caseSensitively: Boolean,
    ): Boolean {
        if (word.isBlank()) return true
        val flags = if (caseSensitively) 0 else Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE
        val pattern = Pattern.compile("(?<![\\p{L}\\p{N}_])" + Pattern.quote(word) + "(?![\\p{L}\\p{N}_])", flags)
        val psiManager = PsiManager.getInstance(project)
        for (root in scope.roots) {
            var keepGoing = true
            Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
                override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult =
                    if (dir != root && dir.fileName?.toString()?.let { it in SKIPPED_DIRS } == true) FileVisitResult.SKIP_SUBTREE
                    else FileVisitResult.CONTINUE

                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    if (!attrs.isRegularFile || attrs.size() > MAX_FILE_SIZE) return FileVisitResult.CONTINUE
                    val text = readText(file) ?: return FileVisitResult.CONTINUE
                    if (!pattern.matcher(text).find()) return FileVisitResult.CONTINUE
                    val vFile = LocalFileSystem.getInstance().findFileByPath(file.toString()) ?: return FileVisitResult.CONTINUE
                    val psiFile = psiManager.findFile(vFile) ?: return FileVisitResult.CONTINUE
                    if (!processor(psiFile)) {
                        keepGoing = false
                        return FileVisitResult.TERMINATE
                    }
                    return FileVisitResult.CONTINUE
                }

                override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult = FileVisitResult.CONTINUE
            })
            if (!keepGoing) return false
        }
        return true
    }

    /** The file as UTF-8 text; null for files that look binary. */
    private fun readText(file: Path): String? = try {
        val bytes = Files.readAllBytes(file)
        if (bytes.take(8000).any { it == 0.toByte() }) null else String(bytes, Charsets.UTF_8)
    } catch (e: IOException) {
        null
    }

    companion object {
        private const val MAX_FILE_SIZE = 1_000_000L
        private val SKIPPED_DIRS = setOf(".git", ".hg", ".svn", ".idea", ".gradle", "node_modules", "build", "target", "out")
        private val helpers = ConcurrentHashMap<Project, PsiSearchHelper>()

        @JvmStatic
        fun getInstance(project: Project): PsiSearchHelper = helpers.computeIfAbsent(project) { PsiSearchHelper(it) }
    }
}
