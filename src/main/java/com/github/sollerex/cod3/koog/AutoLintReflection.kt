/*
 * Checks a file that an edit tool touched for error-level highlights the IDE has already computed,
 * and turns them into a short text report. A caller uses isEditTool and extractPath to get a file
 * path from a tool call, then passes it to checkFile. checkFile resolves the path against
 * basePath, reads the highlights under a read action, removes duplicates and wraps them in a
 * LintResult. formatForToolOutput then renders only the HasErrors case as text.
 */
package com.github.sollerex.cod3.koog

import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerEx
import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path
import java.util.Locale

internal class AutoLintReflection(private val project: Project, private val basePath: Path) {

    fun isEditTool(toolName: String): Boolean {
        // Both sides are lowercased, so "Edit_File" matches "edit_file".
        return EDIT_TOOLS.map { it.lowercase(Locale.ROOT) }.contains(toolName.lowercase(Locale.ROOT))
    }

    /**
     * toolName is not used; any tool's "path" argument is returned as a string, or null when it is
     * absent.
     */
    fun extractPath(toolName: String, args: Map<String, Any?>): String? = args["path"]?.toString()

    fun checkFile(filePath: String): LintResult {
        // Paths starting with "/" are used as given; other paths are resolved against basePath and
        // normalized, so "src/../a.kt" becomes basePath/a.kt.
        val absolutePath = if (filePath.startsWith("/")) {
            Path.of(filePath)
        } else {
            basePath.resolve(filePath).normalize()
        }

        val virtualFile: VirtualFile =
            LocalFileSystem.getInstance().findFileByPath(absolutePath.toString())
                ?: return LintResult.FileNotFound(filePath)
        // A synchronous, non-recursive refresh lets the virtual file pick up disk changes before
        // its document is read.
        virtualFile.refresh(false, false)

        val errors = ReadAction.compute<List<LintError>, RuntimeException> {
            val document = FileDocumentManager.getInstance().getDocument(virtualFile)
                ?: return@compute emptyList()
            val highlights = mutableListOf<HighlightInfo>()
            DaemonCodeAnalyzerEx.processHighlights(
                document,
                project,
                HighlightSeverity.ERROR,
                0,
                document.textLength
            ) { info: HighlightInfo ->
                if (info.severity.compareTo(HighlightSeverity.ERROR) >= 0) {
                    highlights.add(info)
                }
                true
            }

            // Deduplicate by line and message
            val seen = LinkedHashSet<String>()
            highlights.mapNotNull { info: HighlightInfo ->
                val line = document.getLineNumber(info.startOffset) + 1
                val message = info.description
                    ?: info.toolTip?.replace(Regex("<[^>]*>"), "")
                    ?: return@mapNotNull null
                // Lines are 1-based; a second "12-Unresolved reference" on the same line is
                // skipped.
                val key = "$line-$message"
                if (!seen.add(key)) return@mapNotNull null
                LintError(line, info.severity.name, message)
            }
        }

        return if (errors.isEmpty()) {
            LintResult.NoErrors
        } else {
            LintResult.HasErrors(filePath, errors)
        }
    }

    fun formatForToolOutput(result: LintResult): String? {
        return when (result) {
            is LintResult.NoErrors -> null
            is LintResult.FileNotFound -> null
            is LintResult.HasErrors -> {
                val errorCount = result.errors.size
                // With 14 errors, 10 are listed, followed by "... and 4 more errors".
                val errorsToShow = result.errors.take(MAX_ERRORS_TO_SHOW)
                val remainingCount = errorCount - errorsToShow.size

                buildString {
                    appendLine("")
                    appendLine("\u26a0\ufe0f **Lint Errors Detected** ($errorCount issues in ${result.filePath}):")
                    errorsToShow.forEach { error ->
                        appendLine("  Line ${error.line}: ${error.message}")
                    }
                    if (remainingCount > 0) {
                        appendLine("  ... and $remainingCount more errors")
                    }
                    appendLine("")
                    appendLine("Consider fixing these errors before proceeding.")
                }
            }
        }
    }

    companion object {
        val EDIT_TOOLS = setOf("edit_file", "multi_edit_file", "write_file")
        private const val MAX_ERRORS_TO_SHOW = 10
    }
}
