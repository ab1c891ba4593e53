/*
 * Turns markdown files with YAML front matter into subagent definitions. loadFromDirectory picks
 * the markdown files directly inside one folder and passes each file's text to parseMarkdown.
 * parseMarkdown splits front matter from body with a regex, reads the front matter through
 * parseYaml, and fills in defaults and normalised values with the small conversion helpers. A file
 * that throws while loading is logged and skipped, and a file that parseMarkdown rejects with null
 * is dropped without a log entry.
 */
package com.github.sollerex.cod3.koog.subagents

import com.intellij.openapi.diagnostic.Logger
import java.nio.file.Files
import java.nio.file.Path
import kotlin.text.RegexOption
import org.snakeyaml.engine.v2.api.Load
import org.snakeyaml.engine.v2.api.LoadSettings

object SubagentLoader {
    private val logger = Logger.getInstance(SubagentLoader::class.java)

    // Group 1 is the YAML front matter between "---" lines, group 2 the markdown body.
    private val frontmatterRegex = Regex("^---\\s*\\R(.*?)\\R---\\s*\\R?(.*)$", RegexOption.DOT_MATCHES_ALL)

    /**
     * Returns an empty list for a missing path or a non-directory; otherwise it takes only regular
     * files whose extension is .md or .markdown in any letter case.
     */
    fun loadFromDirectory(directory: Path, source: SubagentSource): List<SubagentDefinition> {
        if (!Files.isDirectory(directory)) return emptyList()
        return Files.list(directory).use { files ->
            files
                .filter { Files.isRegularFile(it) }
                .filter { it.fileName.toString().lowercase().let { n -> n.endsWith(".md") || n.endsWith(".markdown") } }
                .toList()
                .mapNotNull { filePath ->
                    runCatching {
                        parseMarkdown(Files.readString(filePath), filePath, source)
                    }.onFailure { error ->
                        logger.warn("Failed to load subagent from $filePath", error)
                    }.getOrNull()
                }
        }
    }

    internal fun parseMarkdown(content: String, sourceFile: Path, source: SubagentSource): SubagentDefinition? {
        // Without a "---" line at the very start of the text the file is rejected; the lazy group
        // 1 stops at the first later "---" line, so "---\nname: a\n---\nBody" gives "name: a" and
        // "Body".
        val match = frontmatterRegex.find(content) ?: return null
        val yamlBlock = match.groupValues.getOrElse(1) { "" }.trim()
        val body = match.groupValues.getOrElse(2) { "" }.trim()
        // Both parts must be non-empty; the body becomes the system prompt.
        if (yamlBlock.isEmpty() || body.isEmpty()) return null

        val meta = parseYaml(yamlBlock) ?: return null
        val fallbackName = sourceFile.fileName.toString().substringBeforeLast('.')
        // A missing, non-string or blank name falls back to the file name minus its last
        // extension, so reviewer.md yields reviewer.
        val rawName = (meta["name"] as? String)?.trim().orEmpty().ifBlank { fallbackName }
        val name = normalizeName(rawName)
        if (name.isBlank()) return null

        // Without display_name or displayName, rawName gets a capital first letter, so "reviewer"
        // becomes "Reviewer".
        val displayName = (meta["display_name"] as? String)
            ?: (meta["displayName"] as? String)
            ?: rawName.replaceFirstChar { c -> c.uppercase() }

        val description = (meta["description"] as? String)
            ?: (meta["summary"] as? String)
            ?: "Specialized subagent"

        val model = (meta["model"] as? String)?.trim()?.takeIf { it.isNotEmpty() }
        // The first non-null key in this order wins, so tools takes precedence over allowed_tools.
        val allowedTools = toStringSet(meta["tools"] ?: meta["allowed_tools"] ?: meta["allowedTools"])
        val deniedTools = toStringSet(meta["denied_tools"] ?: meta["deniedTools"])
        // Missing or unparsable values give 20; the later clamp to 4..200 turns 2 into 4 and 500
        // into 200.
        val maxIterations = toInt(meta["max_iterations"] ?: meta["maxIterations"]) ?: 20

        return SubagentDefinition(
            name = name,
            displayName = displayName.trim(),
            description = description.trim(),
            systemPrompt = body,
            modelId = model,
            allowedTools = allowedTools,
            deniedTools = deniedTools,
            maxIterations = maxIterations.coerceIn(4, 200),
            source = source,
            sourcePath = sourceFile.toString(),
        )
    }

    /**
     * Returns null for malformed YAML or for a top level that is not a mapping, such as a plain
     * list.
     */
    private fun parseYaml(content: String): Map<String, Any?>? = try {
        Load(LoadSettings.builder().build()).loadFromString(content) as? Map<String, Any?>
    } catch (e: Exception) {
        logger.warn("Failed to parse subagent front matter", e)
        null
    }

    /**
     * Each run of characters outside a-z, 0-9, underscore and hyphen becomes one hyphen, then edge
     * hyphens go: "My Agent!" becomes "my-agent", and "!!!" becomes blank, which is then rejected.
     */
    private fun normalizeName(raw: String): String = raw.lowercase()
        .replace(Regex("[^a-z0-9_-]+"), "-")
        .replace(Regex("-+"), "-")
        .trim('-')

    private fun toInt(value: Any?): Int? = when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull()
        else -> null
    }

    /**
     * A YAML list and a comma-separated string both work: "read, write" and [read, write] each
     * give {read, write}.
     */
    private fun toStringSet(raw: Any?): Set<String> = when (raw) {
        is Collection<*> -> raw.mapNotNull { it?.toString()?.trim() }.filter { it.isNotEmpty() }.toSet()
        is String -> raw.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        else -> emptySet()
    }
}
