package com.github.sollerex.cod3.benchmark.swebench

import blue.strategic.parquet.Hydrator
import blue.strategic.parquet.ParquetReader
import java.nio.file.Path
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * One SWE-bench row: the repository, the commit to start from, the issue text and the test patch
 * that checks the fix. Other columns of the dataset are ignored.
 */
@Serializable
data class SweBenchTask(
    @SerialName("instance_id") val instanceId: String,
    val repo: String,
    @SerialName("base_commit") val baseCommit: String,
    @SerialName("problem_statement") val problemStatement: String = "",
    @SerialName("hints_text") val hintsText: String = "",
    @SerialName("test_patch") val testPatch: String = "",
) {
    companion object {
        // coerceInputValues turns a null hints_text or test_patch into its default "".
        private val json = Json {
            ignoreUnknownKeys = true
            coerceInputValues = true
        }

        /**
         * One JSON object per line; blank lines are skipped.
         */
        fun fromJsonl(text: String): List<SweBenchTask> =
            text.lineSequence()
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .map { json.decodeFromString(serializer(), it) }
                .toList()

        fun fromJsonArray(text: String): List<SweBenchTask> =
            json.decodeFromString(ListSerializer(serializer()), text)

        /**
         * Reads the SWE-bench columns by name from every row of the file.
         */
        fun fromParquet(path: Path): List<SweBenchTask> =
            ParquetReader.streamContent(path.toFile(), RowHydrator).use { rows ->
                rows.map { row ->
                    fun column(name: String): String? = row[name]?.toString()
                    SweBenchTask(
                        instanceId = column("instance_id") ?: error("Row without instance_id in $path"),
                        repo = column("repo") ?: error("Row without repo in $path"),
                        baseCommit = column("base_commit") ?: error("Row without base_commit in $path"),
                        problemStatement = column("problem_statement").orEmpty(),
                        hintsText = column("hints_text").orEmpty(),
                        testPatch = column("test_patch").orEmpty(),
                    )
                }.toList()
            }

        /**
         * Collects one row's values by column name.
         */
        private object RowHydrator : Hydrator<MutableMap<String, Any?>, Map<String, Any?>, Array<String>> {
            override fun start(): MutableMap<String, Any?> = mutableMapOf()

            override fun add(target: MutableMap<String, Any?>, heading: Array<String>, value: Any?): MutableMap<String, Any?> {
                target[heading.joinToString(".")] = value
                return target
            }

            override fun finish(target: MutableMap<String, Any?>): Map<String, Any?> = target
        }
    }
}
