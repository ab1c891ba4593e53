package com.github.sollerex.cod3.koog.tools

import java.nio.file.Files
import java.nio.file.Path

import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper

/**
 * Document extraction utilities for agent file-reading tools.
 * Currently supports PDF.
 * No dependency on tool framework — works with plain [Path] + optional params.
 */
object DocumentTools {

    private val PDF_EXTENSIONS = setOf("pdf")
    private const val MAX_RESULT_CHARS = 32_768

    fun isPdf(path: Path): Boolean {
        // A name with no dot gives an empty extension, and "Report.PDF" still matches.
        val ext = path.fileName?.toString()?.substringAfterLast('.', "")?.lowercase() ?: ""
        return ext in PDF_EXTENSIONS
    }

    /**
     * Extract text from a PDF file, optionally limited to a page range.
     *
     * @param path     Path to the PDF file
     * @param startPage First page (1-based, inclusive). Null = 1
     * @param endPage   Last page (1-based, inclusive). Null = all
     * @param maxChars  Character limit for extracted text (Default: 32,768 characters)
     * @return Formatted text with a page-range header, truncated if needed
     */
    fun extractPdfText(
        path: Path,
        startPage: Int? = null,
        endPage: Int? = null,
        maxChars: Int = MAX_RESULT_CHARS,
    ): String {
        if (!Files.exists(path)) {
            throw IllegalArgumentException("File not found: $path")
        }
        if (!Files.isRegularFile(path)) {
            throw IllegalArgumentException("Not a regular file: $path")
        }

        val bytes = Files.readAllBytes(path)

        return Loader.loadPDF(bytes).use { document ->
            val totalPages = document.numberOfPages
            // A PDF with zero pages makes coerceIn throw, because the range 1..0 is empty.
            val from = (startPage ?: 1).coerceIn(1, totalPages)
            // End is held at no less than start, so startPage 5 with endPage 2 reads page 5 only.
            val to = (endPage ?: totalPages).coerceIn(from, totalPages)

            val stripper = PDFTextStripper().apply {
                this.startPage = from
                this.endPage = to
            }
            val text = stripper.getText(document)

            val header = "PDF: ${path.fileName} (pages $from-$to of $totalPages)"
            // Only the extracted text is capped, so the header and footer can push the result past
            // maxChars.
            val truncated = text.length > maxChars
            val body = if (truncated) text.take(maxChars) else text
            val footer = if (truncated) "\n\n[Truncated at $maxChars characters. Use startPage/endPage to read specific pages.]" else ""

            "$header\n\n$body$footer"
        }
    }

}
