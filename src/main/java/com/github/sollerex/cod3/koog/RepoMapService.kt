package com.github.sollerex.cod3.koog

import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap

/**
 * Repository Map Service - Dynamic codebase context
 * 
 * This service provides an intelligent, ranked representation of the codebase structure,
 * allowing the AI to understand the project without needing to reference every file in chat.
 * 
 * It works by:
 * 1. Scanning the project for source files
 * 2. Extracting symbols (classes, functions, properties) using PSI
 * 3. Building a dependency graph based on references
 * 4. Ranking files using PageRank-like algorithm
 * 5. Generating a compact, ranked representation of the codebase
 */
@Service(Service.Level.PROJECT)
class RepoMapService(private val project: Project) {

    private val logger = Logger.getInstance(RepoMapService::class.java)

    // Cache for symbol information to avoid repeated PSI traversal
    private val symbolCache = ConcurrentHashMap<String, FileSymbols>()

    // Cache for file modification timestamps to detect changes
    private val cacheTimestamps = ConcurrentHashMap<String, Long>()

    companion object {
        // Default token budget for repo map
        const val DEFAULT_MAX_TOKENS = 2048
        
        // Maximum files to scan (performance guard)
        const val MAX_FILES_TO_SCAN = 500
        
        // PageRank iterations
        const val PAGERANK_ITERATIONS = 10
        const val DAMPING_FACTOR = 0.85

        // Supported extensions
        val SUPPORTED_EXTENSIONS = setOf(
            "kt", "java", "py", "js", "ts", "tsx", "jsx", "go", "rs", "cpp", "c", "h", "hpp",
            "swift", "rb", "php", "scala", "clj", "ex", "exs"
        )

        // Directories to skip
        val SKIP_DIRS = setOf(
            "build", "out", "target", "node_modules", ".gradle", ".idea", ".git", "dist",
            "vendor", "__pycache__", ".next", ".nuxt", "coverage", "test-results"
        )

        fun getInstance(project: Project): RepoMapService {
            return project.getService(RepoMapService::class.java)
        }
    }

    /**
     * Symbol information extracted from a file
     */
    data class Symbol(
        val name: String,
        val kind: SymbolKind,
        val line: Int,
        val signature: String? = null
    )

    enum class SymbolKind {
        CLASS, INTERFACE, OBJECT, ENUM, FUNCTION, PROPERTY, CONSTANT, IMPORT, REFERENCE
    }

    /**
     * File symbols data
     */
    data class FileSymbols(
        val path: String,
        val definitions: List<Symbol>,
        val references: List<Symbol>,
        val imports: List<String>
    )

    /**
     * Ranked file with importance score
     */
    data class RankedFile(
        val path: String,
        val score: Double,
        val symbols: FileSymbols
    )

    /**
     * Generate a repository map for the current project
     * 
     * @param chatFiles Files currently in chat (highest priority)
     * @param maxTokens Maximum token budget for the map
     * @param mentionedIdents Identifiers mentioned in the conversation
     * @return Formatted repository map string
     */
    fun getRepoMap(
        chatFiles: Set<String> = emptySet(),
        maxTokens: Int = DEFAULT_MAX_TOKENS,
        mentionedIdents: Set<String> = emptySet()
    ): String {
        val startTime = System.currentTimeMillis()
        
        val allFiles = scanProjectFiles()
        if (allFiles.isEmpty()) {
            return "# Repository Map\nNo source files found."
        }

        logger.info("Scanning ${allFiles.size} files for repo map")

        // Extract symbols from all files
        val fileSymbols = allFiles.mapNotNull { file ->
            extractSymbols(file)
        }

        // Build dependency graph and rank files
        val rankedFiles = rankFiles(fileSymbols, chatFiles, mentionedIdents)

        // Generate the map within token budget
        val repoMap = generateMap(rankedFiles, chatFiles, maxTokens)
        
        val elapsed = System.currentTimeMillis() - startTime
        logger.info("Repo map generated in ${elapsed}ms")
        
        return repoMap
    }

    /**
     * Scan project for source files
     */
    private fun scanProjectFiles(): List<VirtualFile> {
        val files = mutableListOf<VirtualFile>()
        val rootManager = ProjectRootManager.getInstance(project)
        val roots = buildList {
            addAll(rootManager.contentSourceRoots)
            addAll(rootManager.contentRoots)
            // Also add the project base directory
            project.basePath?.let { VfsUtil.findFile(Paths.get(it), true)?.let(::add) }
        }.distinct()

        val seen = mutableSetOf<String>()
        
        for (root in roots) {
            com.intellij.openapi.vfs.VfsUtilCore.visitChildrenRecursively(root, object : com.intellij.openapi.vfs.VirtualFileVisitor<Unit>() {
                override fun visitFile(file: VirtualFile): Boolean {
                    if (file.isDirectory) {
                        return !SKIP_DIRS.contains(file.name)
                    }
                    
                    val ext = file.extension?.lowercase() ?: return true
                    // At most MAX_FILES_TO_SCAN files are kept, taken in visit order across roots.
                    // Once the cap is hit, later matches are ignored, but the walk of the current
                    // root still runs to its end.
                    if (ext in SUPPORTED_EXTENSIONS && files.size < MAX_FILES_TO_SCAN) {
                        // Source roots sit inside content roots and the base directory, so the
                        // same file is reached more than once. distinct() on the roots does not
                        // catch nested roots; the path set does.
                        if (seen.add(file.path)) {
                            files.add(file)
                        }
                    }
                    return true
                }
            })
            
            // Stops before visiting further roots once the cap is reached.
            if (files.size >= MAX_FILES_TO_SCAN) break
        }

        return files
    }

    /**
     * Extract symbols from a file using PSI
     */
    private fun extractSymbols(file: VirtualFile): FileSymbols? {
        val path = file.path
        val modTime = file.modificationStamp
        
        // Check cache
        val cached = symbolCache[path]
        val cachedTime = cacheTimestamps[path]
        // The cache is keyed by absolute path and reused only while modificationStamp is
        // unchanged. Any edit to the file forces a fresh PSI walk.
        if (cached != null && cachedTime != null && cachedTime == modTime) {
            return cached
        }

        return try {
            // PSI may only be read inside a read action.
            ReadAction.compute<FileSymbols?, Throwable> {
                val psiFile = com.intellij.psi.PsiManager.getInstance(project).findFile(file)
                    ?: return@compute null

                val definitions = mutableListOf<Symbol>()
                val references = mutableListOf<Symbol>()
                val imports = mutableListOf<String>()

                psiFile.accept(object : com.intellij.psi.PsiRecursiveElementVisitor() {
                    override fun visitElement(element: com.intellij.psi.PsiElement) {
                        processElement(element, definitions, references, imports)
                        super.visitElement(element)
                    }
                })

                // Make path relative to project
                val relativePath = project.basePath?.let { base ->
                    path.removePrefix(base).removePrefix("/")
                } ?: path

                // The stored path is relative to basePath (for example "src/A.kt"). The cache key
                // stays absolute.
                val symbols = FileSymbols(relativePath, definitions, references, imports)
                symbolCache[path] = symbols
                cacheTimestamps[path] = modTime
                symbols
            }
        } catch (e: Exception) {
            // A failing file yields null and is dropped by mapNotNull, so it takes no part in
            // ranking.
            logger.debug("Error extracting symbols from $path: ${e.message}")
            null
        }
    }

    /**
     * Process a PSI element to extract symbol information
     */
    private fun processElement(
        element: com.intellij.psi.PsiElement,
        definitions: MutableList<Symbol>,
        references: MutableList<Symbol>,
        imports: MutableList<String>
    ) {
        // Elements are classified by substrings of their PSI class name. The first matching branch
        // wins, so a name containing both "Class" and "Reference" counts as a class.
        val elementClass = element.javaClass.simpleName

        when {
            // Class/Interface definitions
            elementClass.contains("Class") || elementClass.contains("Object") || 
            elementClass.contains("Interface") || elementClass.contains("Enum") -> {
                val name = (element as? com.intellij.psi.PsiNamedElement)?.name
                // Only names starting with an uppercase letter count as type definitions.
                if (!name.isNullOrBlank() && name.first().isUpperCase()) {
                    val kind = when {
                        // When several substrings match, Interface wins over Enum, and Enum wins
                        // over Object.
                        elementClass.contains("Interface") -> SymbolKind.INTERFACE
                        elementClass.contains("Enum") -> SymbolKind.ENUM
                        elementClass.contains("Object") -> SymbolKind.OBJECT
                        else -> SymbolKind.CLASS
                    }
                    val sig = "$kind $name"
                    definitions.add(Symbol(name, kind, getLineNumber(element), sig))
                }
            }

            // Function definitions
            elementClass.contains("Function") || elementClass.contains("Method") ||
            elementClass.contains("NamedFunction") -> {
                val name = (element as? com.intellij.psi.PsiNamedElement)?.name
                // Names starting with '<' are skipped.
                if (!name.isNullOrBlank() && !name.startsWith("<")) {
                    definitions.add(Symbol(name, SymbolKind.FUNCTION, getLineNumber(element), "fun $name(...)"))
                }
            }

            // Property definitions
            elementClass.contains("Property") || elementClass.contains("Field") ||
            elementClass.contains("Variable") -> {
                val name = (element as? com.intellij.psi.PsiNamedElement)?.name
                // Single-character names are skipped.
                if (!name.isNullOrBlank() && name.length > 1) {
                    definitions.add(Symbol(name, SymbolKind.PROPERTY, getLineNumber(element)))
                }
            }

            // Imports
            elementClass.contains("Import") -> {
                val text = element.text
                if (text != null) {
                    val importPath = text
                        .removePrefix("import ")
                        .removeSuffix(";")
                        .removeSuffix("\n")
                        .trim()
                    if (importPath.isNotBlank()) {
                        imports.add(importPath)
                    }
                }
            }

            // References (identifiers)
            elementClass.contains("Reference") -> {
                val name = (element as? com.intellij.psi.PsiNamedElement)?.name
                    ?: element.reference?.rangeInElement?.substring(element.text)
                // Names of two characters or fewer are dropped, as are names made only of
                // uppercase letters, such as "URL".
                if (name != null && name.length > 2 && !name.all { it.isUpperCase() }) {
                    references.add(Symbol(name, SymbolKind.REFERENCE, getLineNumber(element)))
                }
            }
        }
    }

    private fun getLineNumber(element: com.intellij.psi.PsiElement): Int {
        return try {
            com.intellij.psi.PsiDocumentManager.getInstance(project)
                .getDocument(element.containingFile)?.getLineNumber(element.textOffset)?.plus(1) ?: 0
        } catch (e: Exception) {
            0
        }
    }

    /**
     * Rank files using PageRank-like algorithm based on symbol references
     */
    private fun rankFiles(
        files: List<FileSymbols>,
        chatFiles: Set<String>,
        mentionedIdents: Set<String>
    ): List<RankedFile> {
        if (files.isEmpty()) return emptyList()

        // Build a map of symbol definitions to their file
        val definitionMap = mutableMapOf<String, MutableSet<String>>()
        for (file in files) {
            for (def in file.definitions) {
                // One name may be defined in several files, and a reference then links to every
                // one of them.
                definitionMap.getOrPut(def.name) { mutableSetOf() }.add(file.path)
            }
        }

        // Build dependency graph: file -> files it references
        val fileIndices = files.mapIndexed { idx, f -> f.path to idx }.toMap()
        val n = files.size
        val outLinks = Array(n) { mutableListOf<Int>() }

        for ((i, file) in files.withIndex()) {
            for (ref in file.references) {
                val targetFiles = definitionMap[ref.name]
                if (targetFiles != null) {
                    for (target in targetFiles) {
                        val targetIdx = fileIndices[target]
                        // Self-links are excluded. Repeated references add the same target again,
                        // which gives that edge more weight in the division by outLinks size.
                        if (targetIdx != null && i != targetIdx) {
                            outLinks[i].add(targetIdx)
                        }
                    }
                }
            }
        }

        // Initialize PageRank scores
        val scores = DoubleArray(n) { 1.0 / n }
        // Scores start uniform. Chat files get ×10 and files defining a mentioned identifier get
        // ×5; a file that is both gets ×50. With n=4 and one chat file, the weights 10,1,1,1
        // normalise to 10/13 ≈ 0.77 for that file.
        val personalization = DoubleArray(n) { 1.0 / n }

        // Boost files in chat and files defining mentioned identifiers
        for ((i, file) in files.withIndex()) {
            if (file.path in chatFiles) {
                personalization[i] *= 10.0
            }
            if (file.definitions.any { it.name in mentionedIdents }) {
                personalization[i] *= 5.0
            }
        }

        // Normalize personalization
        val persSum = personalization.sum()
        // The sum is positive whenever n > 0, since every weight is at least 1/n.
        if (persSum > 0) {
            for (i in personalization.indices) {
                personalization[i] /= persSum
            }
        }

        // Power iteration
        val inLinks = Array(n) { mutableListOf<Int>() }
        for (i in outLinks.indices) {
            for (j in outLinks[i]) {
                inLinks[j].add(i)
            }
        }

        // Runs a fixed number of iterations with no convergence check.
        repeat(PAGERANK_ITERATIONS) {
            val newScores = DoubleArray(n)
            for (i in 0 until n) {
                var sum = 0.0
                for (j in inLinks[i]) {
                    // Files with no outgoing links pass their score to no one. The normalisation
                    // below restores the total to 1.
                    if (outLinks[j].isNotEmpty()) {
                        sum += scores[j] / outLinks[j].size
                    }
                }
                // score = 0.15·personalization + 0.85·(incoming share). A file with no in-links
                // keeps only the 0.15·personalization term before normalisation.
                newScores[i] = (1 - DAMPING_FACTOR) * personalization[i] + DAMPING_FACTOR * sum
            }
            // Normalize
            val sum = newScores.sum()
            if (sum > 0) {
                for (i in newScores.indices) {
                    newScores[i] /= sum
                }
            }
            // Copied into scores, not swapped, so each iteration reads only the previous
            // iteration's values.
            System.arraycopy(newScores, 0, scores, 0, n)
        }

        // Create ranked files
        val ranked = files.mapIndexed { i, f -> RankedFile(f.path, scores[i], f) }
            .sortedByDescending { it.score }

        return ranked
    }

    /**
     * Generate the repository map string within token budget
     */
    private fun generateMap(
        rankedFiles: List<RankedFile>,
        chatFiles: Set<String>,
        maxTokens: Int
    ): String {
        val sb = StringBuilder()
        sb.appendLine("# Repository Structure")
        sb.appendLine()

        // The header counts as roughly 10 tokens. With the default of 2048, entries may add up to
        // 1998 − 10 tokens.
        var estimatedTokens = 10 // Header tokens
        // If maxTokens is below about 60, no entry fits and the fallback text is returned.
        val targetTokens = maxTokens - 50 // Leave buffer for other content

        for (ranked in rankedFiles) {
            // Skip files already in chat
            if (ranked.symbols.path in chatFiles) continue

            val fileStr = formatFileEntry(ranked)
            val estTokens = estimateTokens(fileStr)
            
            // Stops at the first entry that does not fit, even if smaller entries further down
            // would have fit. Output therefore stays strictly in rank order.
            if (estimatedTokens + estTokens > targetTokens) {
                break
            }

            sb.append(fileStr)
            estimatedTokens += estTokens
        }

        // The header alone is 24 characters. Output under 50 characters, such as the header plus
        // one short path, is reported as having no symbols.
        if (sb.length < 50) {
            return "# Repository Structure\nNo significant symbols found in the codebase."
        }

        return sb.toString()
    }

    /**
     * Format a file entry for the repo map
     */
    private fun formatFileEntry(ranked: RankedFile): String {
        val sb = StringBuilder()
        val symbols = ranked.symbols

        // Files without definitions are still listed, by path only.
        if (symbols.definitions.isEmpty()) {
            sb.appendLine("${symbols.path}")
        } else {
            sb.appendLine("${symbols.path}:")
            
            // Group by kind
            val byKind = symbols.definitions.groupBy { it.kind }
            
            // Show classes/interfaces first
            for (kind in listOf(SymbolKind.CLASS, SymbolKind.INTERFACE, SymbolKind.OBJECT, SymbolKind.ENUM)) {
                val items = byKind[kind] ?: continue
                for (item in items) {
                    sb.appendLine("  ${item.signature ?: item.name}")
                }
            }
            
            // Show top functions (limited to prevent bloat)
            val functions = byKind[SymbolKind.FUNCTION]
            if (functions != null) {
                // The first five functions in PSI visit order are shown, not the five
                // highest-ranked.
                val topFuncs = functions.take(5)
                for (item in topFuncs) {
                    // Function lines are indented deeper than type lines, and signatures are cut
                    // to 60 characters.
                    sb.appendLine("    ${item.signature?.take(60) ?: item.name}")
                }
                
                // If there are more functions, indicate count
                val remaining = functions.size - 5
                if (remaining > 0) {
                    sb.appendLine("    ... and $remaining more functions")
                }
            }
        }

        return sb.toString()
    }

    /**
     * Rough token estimation
     */
    private fun estimateTokens(text: String): Int {
        // Assumes about 4 characters per token, plus one. For example, 100 characters gives 26
        // tokens.
        return text.length / 4 + 1
    }

    /**
     * Clear the symbol cache
     */
    fun clearCache() {
        // Both maps are cleared together, so no timestamp is left without its entry.
        symbolCache.clear()
        cacheTimestamps.clear()
    }
}
