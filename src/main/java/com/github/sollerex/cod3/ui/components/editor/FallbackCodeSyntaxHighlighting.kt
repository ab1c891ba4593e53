/*
 * Turns a free-form language label into an IntelliJ file type, and can swap an editor's
 * highlighter for a generic lexer-based one when the label is not plain text but the file type is.
 * The file type is passed into applyFallbackIfNeeded as its own argument, so it only judges the
 * type it is given.
 */
package com.github.sollerex.cod3.ui.components.editor

import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.util.LexerEditorHighlighter
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.fileTypes.FileTypes
import com.intellij.openapi.fileTypes.PlainTextFileType

internal object FallbackCodeSyntaxHighlighting {
    private val plainAliases = setOf("text", "plain", "plaintext", "txt")

    /**
     * Tries four steps in order: a registered type whose name or default extension equals the
     * label, then an extension lookup, then a file-name match, then plain text. For example, " PY
     * " is first normalized to "py".
     */
    fun resolveFileType(language: String?): FileType {
        val normalized = language?.trim()?.lowercase().orEmpty()
        // A null, empty or whitespace-only label returns plain text without querying the file type
        // manager.
        if (normalized.isBlank()) return PlainTextFileType.INSTANCE

        val manager = FileTypeManager.getInstance()
        manager.registeredFileTypes
            .firstOrNull { type ->
                type.name.lowercase() == normalized || type.defaultExtension.lowercase() == normalized
            }
            ?.takeIf { it != FileTypes.UNKNOWN }
            ?.let { return it }

        manager.getFileTypeByExtension(normalized)
            .takeIf { it != FileTypes.UNKNOWN }
            ?.let { return it }

        // Let the file type manager match the language as if it were a file name pattern.
        manager.getFileTypeByFileName("snippet.$normalized")
            .takeIf { it != FileTypes.UNKNOWN }
            ?.let { return it }

        return PlainTextFileType.INSTANCE
    }

    fun applyFallbackIfNeeded(
        editor: EditorEx,
        language: String?,
        fileType: FileType,
    ) {
        val normalized = language?.trim()?.lowercase().orEmpty()
        // The label and the file type are checked separately: "rust" with plain text gets the
        // fallback, while "txt", or a label that resolved to a real type, leaves the editor
        // unchanged.
        val isPlainByLanguage = normalized.isBlank() || normalized in plainAliases
        val isPlainByFileType = fileType == FileTypes.UNKNOWN || fileType == PlainTextFileType.INSTANCE
        if (isPlainByLanguage || !isPlainByFileType) return

        // This replaces the current highlighter, using the editor's own color scheme for the token
        // colors.
        editor.highlighter = LexerEditorHighlighter(
            UniversalFallbackSyntaxHighlighter(),
            editor.colorsScheme,
        )
    }
}
