/*
 * Picks up to `limit` project files whose text relates to a chat prompt and turns each into an
 * attachment holding a short preview. Identifier-like terms from the prompt go to the IDE word
 * index, and every file found is scored by its share of matched terms plus the Jaccard similarity
 * of its 32-character rolling-hash set. Only when that pass keeps nothing, and the prompt has
 * hashes, does it walk the content roots and rank files by similarity alone. Both passes run
 * inside one read action and feed one min-heap capped at the limit.
 */
package com.github.sollerex.cod3.toolWindow.chat.message

import com.github.sollerex.cod3.toolWindow.chat.model.ChatAttachment
import com.github.sollerex.cod3.ui.Icons
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.PsiSearchHelper
import java.util.Locale
import java.util.PriorityQueue
import javax.swing.Icon

class AutoContextProvider(
    private val project: Project
) {
    /**
     * The hashes cover the whole normalized file, while startOffset and endOffset bound only the
     * preview within the original text.
     */
    private data class AutoContextCandidate(
        val title: String,
        val path: String,
        val hashes: Set<Int>,
        val preview: String,
        val icon: Icon?,
        val startOffset: Int?,
        val endOffset: Int?,
    )

    private data class PreviewSlice(
        val text: String,
        val startOffset: Int,
        val endOffset: Int
    )

    /**
     * Matched by exact directory name, and only during the fallback walk; the index search pass
     * does not consult this set.
     */
    private val ignoredDirectories = setOf(
        ".git", ".svn", ".hg", ".idea", ".vscode", ".settings",
        "build", "dist", "out", "target", ".gradle",
        ".next", ".nuxt", "node_modules", "__pycache__", ".venv",
        "venv", "env", ".tox", "vendor", "bower_components",
        ".bundle", ".cache", ".tmp", "tmp", ".temp",
        "coverage", ".nyc_output", "htmlcov"
    )

    /**
     * Compared against the lowercased extension in isCandidateFile, so both passes apply it.
     */
    private val supportedExtensions = setOf(
        "kt", "kts", "java", "py", "js", "ts", "tsx", "jsx",
        "rs", "go", "swift", "c", "cc", "cpp", "txt", "md",
        "json", "yml", "yaml"
    )

    private val psiManager = PsiManager.getInstance(project)

    /**
     * A blank prompt returns an empty list before any read action or index query.
     */
    fun findRelevantContexts(prompt: String, limit: Int = 3): List<ChatAttachment> {
        if (prompt.isBlank()) return emptyList()
        val normalizedPrompt = normalizeText(prompt)
        val promptHashes = computeHashes(normalizedPrompt)
        val queryTerms = extractSearchTerms(prompt)
        // Min-heap on score: the lowest-scoring entry is evicted once the limit is exceeded
        val results = PriorityQueue<Pair<Double, AutoContextCandidate>>(compareBy { it.first })

        ApplicationManager.getApplication().runReadAction {
            val searchCandidates = findCandidatesBySearch(queryTerms)
            if (searchCandidates.isNotEmpty()) {
                for ((file, terms) in searchCandidates) {
                    val candidate = buildCandidate(file, matchedTerms = terms) ?: continue
                    // The term share counts the file's matched terms against the query terms. With
                    // 3 of 10 terms and similarity 0.05, the score is 0.3*0.65 + 0.05*0.35 =
                    // 0.2125, which passes the 0.12 threshold.
                    val termScore = terms.size / queryTerms.size.toDouble().coerceAtLeast(1.0)
                    // A prompt shorter than 32 characters after normalization has no hashes, so
                    // the score rests on terms alone: 1 of 10 gives 0.065 and is dropped, while 2
                    // of 10 gives 0.13 and is kept.
                    val similarity = if (promptHashes.isNotEmpty()) {
                        jaccardSimilarity(promptHashes, candidate.hashes)
                    } else {
                        0.0
                    }
                    val score = termScore * TERM_WEIGHT + similarity * SIM_WEIGHT
                    if (score > SEARCH_SCORE_THRESHOLD) {
                        results.add(score to candidate)
                        // Polling the smallest entry once the heap passes the limit leaves only
                        // the top `limit` scores seen so far.
                        if (results.size > limit) {
                            results.poll()
                        }
                    }
                }
            }

            // The fallback ranks by similarity alone, so it would score every file zero without
            // prompt hashes; any hit from the search pass also suppresses it.
            if (results.isNotEmpty() || promptHashes.isEmpty()) {
                return@runReadAction
            }

            // Fallback: scan all content roots and rank files by text similarity alone
            val projectRootManager = ProjectRootManager.getInstance(project)

            for (root in projectRootManager.contentRoots) {
                VfsUtilCore.iterateChildrenRecursively(root, null) { file ->
                    if (file.isDirectory) {
                        // Returning false here stops the walk from descending into that directory.
                        return@iterateChildrenRecursively file.name !in ignoredDirectories
                    }

                    if (!isCandidateFile(file)) {
                        return@iterateChildrenRecursively true
                    }

                    // Passing the query terms lets the preview center on the earliest term found
                    // in the file, as in the search pass.
                    val candidate = buildCandidate(file, queryTerms.toSet()) ?: return@iterateChildrenRecursively true
                    val similarity = jaccardSimilarity(promptHashes, candidate.hashes)
                    if (similarity > SIMILARITY_THRESHOLD) {
                        results.add(similarity to candidate)
                        if (results.size > limit) {
                            results.poll()
                        }
                    }
                    true
                }
            }
        }
        /**
         * PriorityQueue iteration order is not sorted, so the results are sorted explicitly,
         * highest score first.
         */
        return results.sortedByDescending { it.first }.map {
            ChatAttachment(
                title = it.second.title,
                content = it.second.preview,
                icon = it.second.icon,
                navigationPath = it.second.path,
                startOffset = it.second.startOffset,
                endOffset = it.second.endOffset,
            )
        }
    }

    private fun isCandidateFile(file: VirtualFile): Boolean {
        // `length` is in bytes, so the cap is 512 KiB.
        if (file.length > MAX_FILE_SIZE_BYTES) return false
        val extension = file.extension?.lowercase() ?: return false
        if (extension !in supportedExtensions) return false
        val fileType = FileTypeRegistry.getInstance().getFileTypeByFile(file)
        // A matching extension is not enough on its own if the registry maps the file to a binary
        // type.
        return !fileType.isBinary
    }

    private fun buildCandidate(file: VirtualFile, matchedTerms: Set<String>? = null): AutoContextCandidate? {
        // Yields null for files without PSI, blank files, and files under 32 normalized
        // characters; none of these can become candidates.
        val psiFile = psiManager.findFile(file) ?: return null
        val text = psiFile.text ?: return null
        if (text.isBlank()) return null
        val normalizedText = normalizeText(text)
        val hashes = computeHashes(normalizedText)
        if (hashes.isEmpty()) return null
        // -1 means no term was found, and the preview then starts at offset 0.
        val offset = matchedTerms?.let { findBestMatchOffset(text, it) } ?: -1
        val preview = buildPreview(text, offset)
        return AutoContextCandidate(
            title = file.name,
            path = file.path,
            hashes = hashes,
            preview = preview.text,
            icon = psiFile.fileType?.icon ?: Icons.clipboard,
            startOffset = preview.startOffset,
            endOffset = preview.endOffset
        )
    }

    /**
     * For a match at 1000, the preview spans 840 to 1240; a match at 100 clamps the start to 0.
     * The ellipsis is added only when text was cut off, and the offsets never include it.
     */
    private fun buildPreview(text: String, matchIndex: Int): PreviewSlice {
        val start = if (matchIndex >= 0) {
            (matchIndex - PREVIEW_CONTEXT).coerceAtLeast(0)
        } else {
            0
        }
        val end = (start + PREVIEW_LENGTH).coerceAtMost(text.length)
        var preview = text.substring(start, end)
        if (end < text.length) {
            preview += "..."
        }
        return PreviewSlice(preview, start, end)
    }

    /**
     * Case and whitespace runs are flattened so that formatting differences do not change the
     * k-gram hashes.
     */
    private fun normalizeText(text: String): String {
        val lower = text.lowercase()
        return lower.replace(Regex("\\s+"), " ").trim()
    }

    /**
     * Both the whole token and its parts are kept, and the LinkedHashSet removes duplicates. For
     * example, "parseUserId" adds "parseuserid", "parse" and "user", while "id" is too short. The
     * stable sort keeps the 10 longest terms, with ties in first-seen order.
     */
    private fun extractSearchTerms(prompt: String): List<String> {
        val terms = LinkedHashSet<String>()
        val matches = TERM_REGEX.findAll(prompt)
        for (match in matches) {
            val token = match.value
            val lowered = token.lowercase()
            if (lowered !in STOP_WORDS) {
                terms.add(lowered)
            }
            for (split in splitIdentifier(token)) {
                val normalized = split.lowercase()
                if (normalized.length >= MIN_TERM_LENGTH && normalized !in STOP_WORDS) {
                    terms.add(normalized)
                }
            }
        }
        return terms.sortedByDescending { it.length }.take(MAX_QUERY_TERMS)
    }

    private fun splitIdentifier(token: String): List<String> {
        val cleaned = token
            .replace('-', ' ')
            .replace('.', ' ')
            .replace('/', ' ')
            .replace('_', ' ')
        val parts = mutableListOf<String>()
        val snakeParts = cleaned.split(' ').filter { it.isNotBlank() }
        for (part in snakeParts) {
            // Splits only where a lowercase letter or digit meets an uppercase one, so
            // "getHTTPResponse" becomes "get" and "HTTPResponse".
            val camelParts = part.split(Regex("(?<=[a-z0-9])(?=[A-Z])"))
            parts.addAll(camelParts.filter { it.isNotBlank() })
        }
        return parts
    }

    /**
     * Maps each file to the terms it contains. The final `false` argument asks the index for a
     * case-insensitive word match, which suits the lowercased terms.
     */
    private fun findCandidatesBySearch(terms: List<String>): Map<VirtualFile, Set<String>> {
        if (terms.isEmpty()) return emptyMap()
        val scope = GlobalSearchScope.projectScope(project)
        val searchHelper = PsiSearchHelper.getInstance(project)
        val candidates = LinkedHashMap<VirtualFile, MutableSet<String>>()

        for (term in terms) {
            val keepGoing = searchHelper.processAllFilesWithWord(
                term,
                scope,
                { psiFile ->
                    val file = psiFile.virtualFile ?: return@processAllFilesWithWord true
                    if (!isCandidateFile(file)) return@processAllFilesWithWord true
                    candidates.getOrPut(file) { LinkedHashSet() }.add(term)
                    // Returning false stops this term's scan once 120 distinct files are
                    // collected, and the check below then skips the remaining terms.
                    candidates.size < MAX_SEARCH_CANDIDATES
                },
                false
            )
            if (!keepGoing || candidates.size >= MAX_SEARCH_CANDIDATES) {
                break
            }
        }
        return candidates
    }

    /**
     * Returns the earliest position of any term of at least 3 characters in the lowercased text,
     * or -1 when none occurs.
     */
    private fun findBestMatchOffset(text: String, terms: Set<String>): Int {
        if (terms.isEmpty()) return -1
        val lower = text.lowercase()
        var best = -1
        for (term in terms) {
            if (term.length < MIN_TERM_LENGTH) continue
            val index = lower.indexOf(term)
            if (index >= 0 && (best == -1 || index < best)) {
                best = index
            }
        }
        return best
    }

    // Rolling (Rabin-Karp) hashes of every k-character window of the text
    private fun computeHashes(text: String, k: Int = K_GRAM): Set<Int> {
        // Text shorter than k gives an empty set, which jaccardSimilarity treats as zero
        // similarity.
        if (text.length < k) return emptySet()

        val hashes = mutableSetOf<Int>()
        var hash = 0L
        var pow = 1L

        for (i in 0 until k) {
            hash = (hash * BASE + text[i].code) % MOD
            // pow ends as BASE^(k-1) mod MOD, the weight of the character leaving the window.
            if (i < k - 1) pow = (pow * BASE) % MOD
        }

        hashes.add(hash.toInt())

        for (i in k until text.length) {
            // Adding MOD keeps the value non-negative before the modulo. Values stay below MOD, so
            // multiplying by BASE fits in a Long, and toInt is lossless because MOD is below
            // Int.MAX_VALUE.
            hash = (hash - (text[i - k].code * pow % MOD) + MOD) % MOD
            hash = (hash * BASE + text[i].code) % MOD
            hashes.add(hash.toInt())
        }

        return hashes
    }

    /**
     * Iterates over the smaller set for speed. For example, sets of 100 and 50 sharing 10 hashes
     * give 10/140 ≈ 0.071, which falls below the fallback threshold of 0.08.
     */
    private fun jaccardSimilarity(a: Set<Int>, b: Set<Int>): Double {
        if (a.isEmpty() || b.isEmpty()) return 0.0
        val (small, large) = if (a.size < b.size) a to b else b to a
        var intersection = 0
        for (k in small) {
            if (k in large) intersection++
        }
        val union = a.size + b.size - intersection
        return intersection.toDouble() / union
    }

    companion object {
        private const val SIMILARITY_THRESHOLD = 0.08
        private const val SEARCH_SCORE_THRESHOLD = 0.12
        private const val MAX_FILE_SIZE_BYTES = 512 * 1024
        private const val PREVIEW_LENGTH = 400
        private const val PREVIEW_CONTEXT = 160
        private const val K_GRAM = 32
        private const val BASE = 257L
        private const val MOD = 1_000_000_007L
        private const val MAX_QUERY_TERMS = 10
        private const val MAX_SEARCH_CANDIDATES = 120
        private const val MIN_TERM_LENGTH = 3
        /**
         * The two weights sum to 1, so a search score stays between 0 and 1.
         */
        private const val TERM_WEIGHT = 0.65
        private const val SIM_WEIGHT = 0.35
        /**
         * A token must start with a letter or underscore and be at least three characters long.
         */
        private val TERM_REGEX = Regex("[A-Za-z_][A-Za-z0-9_]{2,}")
        private val STOP_WORDS = setOf(
            "the", "a", "an", "and", "or", "to", "for", "of", "in", "on",
            "with", "without", "from", "this", "that", "is", "are", "be",
            "as", "at", "by", "it", "if", "else", "when", "where", "how",
            "what", "why", "which", "who", "should", "could", "would",
            "can", "cant", "can't", "do", "does", "did", "done", "please",
            "need", "want"
        )
    }
}
