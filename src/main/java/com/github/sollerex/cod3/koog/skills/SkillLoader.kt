/*
 * Turns skill definitions into SkillDefinition objects from flat YAML/JSON files, JSON strings, or
 * SKILL.md packages in subdirectories. Flat sources go through parseYaml or parseJson into a
 * string-keyed map that buildSkill reads. SKILL.md packages are split by parseSkillMarkdown into
 * front matter and body, then checked field by field in loadAgentSkillFromDirectory. Agent skills
 * keep only a fixed one-line prompt plus their absolute file path, and resolveSystemPrompt
 * re-reads that file on demand to build the full prompt. Directory loading catches and logs
 * failures per entry, so one bad file does not stop the others.
 */
package com.github.sollerex.cod3.koog.skills

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.intellij.openapi.diagnostic.Logger
import org.snakeyaml.engine.v2.api.Load
import org.snakeyaml.engine.v2.api.LoadSettings
import java.nio.file.Files
import java.nio.file.Path

/**
 * Loads skill definitions from YAML or JSON files, JSON strings, or Agent Skills SKILL.md packages.
 */
object SkillLoader {

    private val logger = Logger.getInstance(SkillLoader::class.java)
    private val gson = Gson()
    /**
     * Group 1 is the YAML between the opening and closing "---" lines and group 2 is everything
     * after. Without MULTILINE, ^ anchors at the start of the input, so the file must begin with
     * "---". DOT_MATCHES_ALL lets the lazy group span lines, and the first closing "---" ends the
     * front matter.
     */
    private val skillFrontmatterRegex =
        Regex("^---\\s*\\R(.*?)\\R---\\s*\\R?(.*)$", setOf(RegexOption.DOT_MATCHES_ALL))

    /**
     * An agent allowed-tools token of "read" expands to this whole set.
     */
    private val coreReadTools = setOf(
        "view_file", "view_many_files", "find", "list_directory", "grep_search",
        "search_documents", "codebase_search", "repo_map", "read_diagnostics", "web_search",
    )

    /**
     * An agent allowed-tools token of "edit" expands to this whole set.
     */
    private val coreEditTools = setOf(
        "write_file", "edit_file", "multi_edit_file",
    )

    /**
     * An allowed-tools token that already equals one of these names, or whose part before "("
     * does, passes through unchanged.
     */
    private val knownToolNames = coreReadTools + coreEditTools + setOf(
        "run_command",
        "git",
        "git_commit",
        "snapshot",
        "todo_write",
        "todo_read",
        "ask_user",
        "thinking",
        "save_memory",
        "list_memories",
        "delete_memory",
        "diff_preview",
    )

    fun loadFromDirectory(directory: Path): List<SkillDefinition> {
        if (!Files.isDirectory(directory)) return emptyList()
        // The listing is collected into a list and the stream closed by use, because the entries
        // are walked twice: once for files and once for subdirectories.
        val entries = Files.list(directory).use { it.toList() }

        val fileSkills = entries
            .asSequence()
            .filter { Files.isRegularFile(it) }
            .filter {
                // The extension check ignores case, so "Review.YAML" is accepted.
                val name = it.fileName.toString().lowercase()
                name.endsWith(".yaml") || name.endsWith(".yml") || name.endsWith(".json")
            }
            .mapNotNull { file ->
                try {
                    val content = Files.readString(file)
                    val map = when (file.fileName.toString().substringAfterLast('.').lowercase()) {
                        "json" -> parseJson(content)
                        "yaml", "yml" -> parseYaml(content)
                        else -> null
                    }
                    // The parsers swallow their own errors and return null, so a malformed file is
                    // skipped here without a warning; only read or build exceptions reach the
                    // catch.
                    map?.let { buildSkill(it, SkillSource.PROJECT) }
                } catch (ex: Exception) {
                    logger.warn("Failed to load skill from $file", ex)
                    null
                }
            }
            .toList()

        // Each subdirectory becomes a skill only if it holds a valid SKILL.md; others yield null
        // and are dropped.
        val agentSkills = entries
            .asSequence()
            .filter { Files.isDirectory(it) }
            .mapNotNull { dir ->
                try {
                    loadAgentSkillFromDirectory(dir)
                } catch (ex: Exception) {
                    logger.warn("Failed to load agent skill from $dir", ex)
                    null
                }
            }
            .toList()

        // File-based skills come first, then agent skills; skills with the same name are not
        // merged or removed here.
        return fileSkills + agentSkills
    }

    fun loadFromJson(json: String, source: SkillSource = SkillSource.USER): SkillDefinition? {
        return try {
            val map = parseJson(json)
            // This return leaves the whole function, so invalid JSON gives null without logging.
            if (map == null) return null
            buildSkill(map, source)
        } catch (ex: Exception) {
            logger.warn("Failed to parse skill JSON", ex)
            null
        }
    }

    fun loadFromJsonList(jsonList: List<String>, source: SkillSource = SkillSource.USER): List<SkillDefinition> {
        // Entries that fail to parse or build are dropped, so the result can be shorter than the
        // input.
        return jsonList.mapNotNull { loadFromJson(it, source) }
    }

    // ── Parsers ──────────────────────────────────────────────────────────

    @Suppress("UNCHECKED_CAST")
    internal fun parseYaml(content: String): Map<String, Any>? {
        return try {
            val settings = LoadSettings.builder().build()
            val load = Load(settings)
            // The top-level YAML node must be a mapping; a scalar or list document gives null.
            // Keys are not checked to be strings before the cast.
            val result = load.loadFromString(content) as? Map<*, *> ?: return null
            result as Map<String, Any>
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Gson returns null for empty input and throws for JSON that is not an object; both end as
     * null.
     */
    @Suppress("UNCHECKED_CAST")
    internal fun parseJson(content: String): Map<String, Any>? {
        return try {
            val obj = gson.fromJson(content, JsonObject::class.java) ?: return null
            jsonObjectToMap(obj) as Map<String, Any>
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Booleans and numbers keep their types, so toInt and toBool can read them later. Array
     * elements that are primitives become strings, so [true, 3] turns into ["true", "3"], and
     * nested arrays become their JSON text. JSON nulls stay as null entries.
     */
    private fun jsonObjectToMap(json: JsonObject): Map<String, Any?> {
        val map = mutableMapOf<String, Any?>()
        json.entrySet().forEach { (key, value) ->
            map[key] = when {
                value.isJsonNull -> null
                value.isJsonPrimitive -> {
                    val primitive = value.asJsonPrimitive
                    when {
                        primitive.isBoolean -> primitive.asBoolean
                        primitive.isNumber -> primitive.asNumber
                        else -> primitive.asString
                    }
                }
                value.isJsonArray -> value.asJsonArray.map { element ->
                    when {
                        element.isJsonPrimitive -> element.asString
                        element.isJsonObject -> jsonObjectToMap(element.asJsonObject)
                        else -> element.toString()
                    }
                }
                value.isJsonObject -> jsonObjectToMap(value.asJsonObject)
                else -> value.toString()
            }
        }
        return map
    }

    // ── Builder ──────────────────────────────────────────────────────────

    internal fun buildSkill(map: Map<String, Any>, source: SkillSource): SkillDefinition? {
        // name and system prompt are required; a missing or non-string value returns null. Each
        // optional key is looked up in snake_case first, then camelCase.
        val name = map["name"] as? String ?: return null
        val description = map["description"] as? String ?: ""
        val systemPrompt = map["system_prompt"] as? String
            ?: map["systemPrompt"] as? String
            ?: return null

        // Without a display name the raw name gets its first character uppercased, for example
        // "review" gives "Review".
        val displayName = (map["display_name"] as? String)
            ?: (map["displayName"] as? String)
            ?: name.replaceFirstChar { it.uppercase() }

        val allowedTools = toStringSet(map["allowed_tools"] ?: map["allowedTools"])
        val deniedTools = toStringSet(map["denied_tools"] ?: map["deniedTools"])

        // Numbers are truncated and numeric strings parsed, so 12.7 gives 12 and "30" gives 30.
        // Unlike agent skills, no range is enforced here.
        val maxIterations = toInt(map["max_iterations"] ?: map["maxIterations"]) ?: 25

        val parameters = parseParameters(map["parameters"])

        val manualOnly = toBool(map["manual_only"] ?: map["manualOnly"]) ?: false

        val outputFormatRaw = map["output_format"] ?: map["outputFormat"]
        val outputFormat = parseOutputFormat(outputFormatRaw)

        // The stored name is lowercased and trimmed, so " Review " becomes "review", while
        // displayName was derived from the untrimmed value.
        return SkillDefinition(
            name = name.lowercase().trim(),
            displayName = displayName,
            description = description,
            systemPrompt = systemPrompt,
            allowedTools = allowedTools,
            deniedTools = deniedTools,
            maxIterations = maxIterations,
            parameters = parameters,
            manualOnly = manualOnly,
            outputFormat = outputFormat,
            source = source,
            tags = toStringSet(map["tags"]),
        )
    }

    /**
     * A package is rejected with null, mostly with a warning, when SKILL.md is absent, lacks front
     * matter or body, or breaks a naming, description or compatibility rule.
     */
    private fun loadAgentSkillFromDirectory(skillDir: Path): SkillDefinition? {
        val skillFile = skillDir.resolve("SKILL.md")
        if (!Files.isRegularFile(skillFile)) return null

        val raw = Files.readString(skillFile)
        val (metadata, body) = parseSkillMarkdown(raw) ?: return null
        if (body.isBlank()) return null

        val dirName = skillDir.fileName.toString()
        val rawName = (metadata["name"] as? String)?.trim().orEmpty()
        // A missing or blank name in the front matter falls back to the directory name.
        val name = if (rawName.isBlank()) dirName else rawName
        // The match is case-sensitive, so name "My-Skill" in directory "my-skill" is rejected.
        if (name != dirName) {
            logger.warn("Agent skill name '$name' does not match directory '$dirName' in $skillFile")
            return null
        }

        // Only lowercase letters and digits in hyphen-joined segments, up to 64 characters, are
        // accepted; "a--b", "-a" and "A1" all fail.
        if (!isValidAgentSkillName(name)) {
            logger.warn("Invalid Agent Skills name '$name' in $skillFile")
            return null
        }

        val description = (metadata["description"] as? String)?.trim().orEmpty()
        if (description.isBlank()) {
            logger.warn("Agent skill '$name' is missing required description in $skillFile")
            return null
        }
        if (description.length > 1024) {
            logger.warn("Agent skill '$name' has description over 1024 characters in $skillFile")
            return null
        }

        // compatibility is optional, but when the key exists its value must be a non-blank string
        // of at most 500 characters; a non-string value counts as invalid.
        if (metadata.containsKey("compatibility")) {
            val compatibility = (metadata["compatibility"] as? String)?.trim()
            if (compatibility.isNullOrEmpty() || compatibility.length > 500) {
                logger.warn("Agent skill '$name' has invalid compatibility field in $skillFile")
                return null
            }
        }

        val allowedTools = parseAgentAllowedTools(
            metadata["allowed-tools"] ?: metadata["allowed_tools"] ?: metadata["allowedTools"]
        )
        // Denied tools are read literally, without the token mapping used for allowed tools.
        val deniedTools = toStringSet(metadata["denied-tools"] ?: metadata["denied_tools"])
        val maxIterations = toInt(metadata["max_iterations"] ?: metadata["maxIterations"]) ?: 25
        val displayName = (metadata["display_name"] as? String)
            ?: (metadata["displayName"] as? String)
            ?: name.replaceFirstChar { it.uppercase() }

        // maxIterations is clamped to 4..200, so 1 becomes 4 and 500 becomes 200. The body is not
        // stored; resolveSystemPrompt reads it later from sourcePath.
        return SkillDefinition(
            name = name.lowercase().trim(),
            displayName = displayName,
            description = description,
            systemPrompt = "You are executing the '$name' skill.",
            allowedTools = allowedTools,
            deniedTools = deniedTools,
            maxIterations = maxIterations.coerceIn(4, 200),
            parameters = emptyList(),
            manualOnly = toBool(metadata["manual_only"] ?: metadata["manualOnly"]) ?: false,
            outputFormat = OutputFormat.DEFAULT,
            source = SkillSource.AGENT_SPEC,
            sourcePath = skillFile.toAbsolutePath().normalize().toString(),
            tags = toStringSet(metadata["tags"]) + setOf("agent-skills"),
        )
    }

    /**
     * Non-agent skills return their stored prompt. Agent skills re-read SKILL.md on each call, so
     * body edits show up without reloading; any missing path, unreadable file or empty body falls
     * back to the stored prompt.
     */
    fun resolveSystemPrompt(skill: SkillDefinition): String {
        if (skill.source != SkillSource.AGENT_SPEC) {
            return skill.systemPrompt
        }

        val sourcePath = skill.sourcePath ?: return skill.systemPrompt
        // Path.of throws for a malformed path string, which becomes null here.
        val skillFile = runCatching { Path.of(sourcePath) }.getOrNull() ?: return skill.systemPrompt
        if (!Files.isRegularFile(skillFile)) return skill.systemPrompt

        return runCatching {
            val raw = Files.readString(skillFile)
            // runCatching is inline, so this return exits resolveSystemPrompt directly instead of
            // the lambda.
            val (_, body) = parseSkillMarkdown(raw) ?: return skill.systemPrompt
            if (body.isBlank()) return skill.systemPrompt
            // The stored path is absolute, so parent is normally present; the fallback covers a
            // relative single-segment path.
            val skillDir = skillFile.parent ?: skillFile.toAbsolutePath().parent
            wrapAgentSkillPrompt(body, skillDir)
        }.getOrElse { ex ->
            logger.warn("Failed to resolve Agent Skill prompt from $skillFile", ex)
            skill.systemPrompt
        }
    }

    /**
     * Both parts are trimmed and must be non-blank. For example "---\nname: x\n---\nDo it" yields
     * ({name=x}, "Do it").
     */
    internal fun parseSkillMarkdown(content: String): Pair<Map<String, Any>, String>? {
        val match = skillFrontmatterRegex.find(content) ?: return null
        val yaml = match.groupValues.getOrElse(1) { "" }.trim()
        val body = match.groupValues.getOrElse(2) { "" }.trim()
        if (yaml.isBlank() || body.isBlank()) return null
        val metadata = parseYaml(yaml) ?: return null
        return metadata to body
    }

    private fun parseParameters(raw: Any?): List<SkillParameter> {
        val maps = raw as? List<*> ?: return emptyList()
        // Items that are not maps or lack a string name are skipped.
        return maps.mapNotNull { item ->
            val m = item as? Map<*, *> ?: return@mapNotNull null
            val name = m["name"] as? String ?: return@mapNotNull null
            val description = m["description"] as? String ?: ""
            val type = parseParameterType(m["type"] as? String)
            val required = toBool(m["required"]) ?: false
            // Defaults are kept as text, so a YAML default of 5 becomes "5".
            val default = m["default"]?.toString()
            SkillParameter(name = name, description = description, type = type, required = required, default = default)
        }
    }

    private fun parseParameterType(raw: String?): SkillParameterType {
        if (raw == null) return SkillParameterType.STRING
        return try {
            // Lookup ignores case; an unknown type name falls back to STRING.
            SkillParameterType.valueOf(raw.uppercase())
        } catch (e: IllegalArgumentException) {
            SkillParameterType.STRING
        }
    }

    private fun parseOutputFormat(raw: Any?): OutputFormat {
        val str = raw?.toString() ?: return OutputFormat.DEFAULT
        return try {
            // Lookup ignores case; an unknown or absent format becomes DEFAULT.
            OutputFormat.valueOf(str.uppercase())
        } catch (e: IllegalArgumentException) {
            OutputFormat.DEFAULT
        }
    }

    /**
     * A string is split on commas and whitespace. For example "Read, Bash(git:*)" gives tokens
     * "Read" and "Bash(git:*)"; "read" expands to coreReadTools and "bash" maps to run_command.
     */
    private fun parseAgentAllowedTools(raw: Any?): Set<String> {
        val tokens = when (raw) {
            is Collection<*> -> raw.mapNotNull { it?.toString()?.trim() }
            is String -> raw.split(Regex("[,\\s]+")).map { it.trim() }
            else -> emptyList()
        }.filter { it.isNotEmpty() }

        if (tokens.isEmpty()) return emptySet()

        // A linked set keeps first-seen order and drops tools added by more than one token.
        val mapped = linkedSetOf<String>()
        tokens.forEach { token ->
            val normalized = token.trim()
            val normalizedLower = normalized.lowercase()
            val baseToken = normalizedLower.substringBefore("(")

            when {
                // An exact known name wins, then the part before "(", then the alias table; tokens
                // matching none of these are dropped.
                normalizedLower in knownToolNames -> mapped += normalizedLower
                baseToken in knownToolNames -> mapped += baseToken
                baseToken == "read" -> mapped += coreReadTools
                baseToken == "write" -> mapped += "write_file"
                baseToken == "edit" -> mapped += coreEditTools
                baseToken == "multiedit" -> mapped += "multi_edit_file"
                baseToken == "bash" -> mapped += "run_command"
                baseToken == "grep" -> mapped += "grep_search"
                baseToken == "glob" -> mapped += "find"
                baseToken == "ls" -> mapped += "list_directory"
                baseToken == "search" -> mapped += setOf("find", "grep_search", "search_documents", "codebase_search")
                baseToken == "websearch" || baseToken == "web-search" || baseToken == "webfetch" -> mapped += "web_search"
                else -> Unit
            }
        }

        // A log entry is written only when no token mapped at all, not for each unmapped token.
        if (mapped.isEmpty()) {
            logger.info("Agent Skills allowed-tools tokens were not mappable to cod3 tools: ${tokens.joinToString(" ")}")
        }

        return mapped
    }

    private fun isValidAgentSkillName(name: String): Boolean {
        if (name.isBlank()) return false
        if (name.length > 64) return false
        return Regex("^[a-z0-9]+(?:-[a-z0-9]+)*$").matches(name)
    }

    private fun wrapAgentSkillPrompt(body: String, skillDir: Path): String {
        return buildString {
            append(body.trim())
            append('\n')
            append('\n')
            append("## Skill Context")
            append('\n')
            append("- Skill directory: ${skillDir.toAbsolutePath()}")
            append('\n')
            append("- Resolve relative file references against this directory.")
            append('\n')
        }
    }

    /**
     * Collection elements are stringified without trimming and nulls dropped; a string is split on
     * commas and trimmed, so "a, b,,c" gives {a, b, c}.
     */
    private fun toStringSet(raw: Any?): Set<String> = when (raw) {
        is Collection<*> -> raw.mapNotNull { it?.toString() }.toSet()
        is String -> raw.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        else -> emptySet()
    }

    /**
     * Numbers are truncated; strings must be whole integers, so "3.5" gives null.
     */
    private fun toInt(raw: Any?): Int? = when (raw) {
        is Number -> raw.toInt()
        is String -> raw.toIntOrNull()
        else -> null
    }

    /**
     * Only "true" or "false" in any case are accepted as strings; "yes" gives null.
     */
    private fun toBool(raw: Any?): Boolean? = when (raw) {
        is Boolean -> raw
        is String -> raw.lowercase().toBooleanStrictOrNull()
        else -> null
    }
}
