package com.github.sollerex.cod3.benchmark

import blue.strategic.parquet.ParquetWriter
import com.github.sollerex.cod3.TestHost
import com.github.sollerex.cod3.benchmark.swebench.SweBenchEvent
import com.github.sollerex.cod3.benchmark.swebench.SweBenchResult
import com.github.sollerex.cod3.benchmark.swebench.SweBenchRunner
import com.github.sollerex.cod3.benchmark.swebench.SweBenchSummary
import com.github.sollerex.cod3.benchmark.swebench.SweBenchTask
import com.github.sollerex.cod3.koog.KoogModelCatalog
import com.github.sollerex.cod3.settings.PluginSettingsState
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.apache.parquet.schema.LogicalTypeAnnotation
import org.apache.parquet.schema.PrimitiveType
import org.apache.parquet.schema.Types
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/**
 * Benchmark mode: the lite tasks and the SWE-bench runner, with the LLM stand-in as the model and a
 * local git repository standing for the remote one.
 */
class BenchmarkJobTest {

    private fun useStandInModel() {
        TestHost.project
        val settings = PluginSettingsState.getInstance().apply {
            openAIApiUrl = TestHost.llmBaseUrl
            openAIApiKey = "test-key"
            koogModelId = "stand-in-chat"
        }
        KoogModelCatalog.refreshModelsNow(settings, remapToggles = true)
        System.setProperty("cod3.benchmark.enabled", "true")
    }

    @AfterEach
    fun leaveBenchmarkMode() {
        System.clearProperty("cod3.benchmark.enabled")
    }

    private fun git(dir: Path, vararg args: String): String {
        val process = ProcessBuilder("git", *args).directory(dir.toFile()).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0) { "git ${args.joinToString(" ")}: $output" }
        return output.trim()
    }

    @Test
    fun `dataset rows are read from JSONL, a JSON array and Parquet`() {
        val row = """{"instance_id":"o__r-1","repo":"o/r","base_commit":"abc","problem_statement":"p","hints_text":null,"test_patch":"t","version":"1"}"""
        val fromJsonl = SweBenchTask.fromJsonl("$row\n\n")
        assertEquals(listOf(SweBenchTask("o__r-1", "o/r", "abc", "p", "", "t")), fromJsonl)
        assertEquals(fromJsonl, SweBenchTask.fromJsonArray("[$row]"))

        val columns = listOf("instance_id", "repo", "base_commit", "problem_statement", "hints_text", "test_patch")
        val schema = Types.buildMessage().apply {
            columns.forEach { optional(PrimitiveType.PrimitiveTypeName.BINARY).`as`(LogicalTypeAnnotation.stringType()).named(it) }
        }.named("row")
        val file = Files.createTempFile(TestHost.home, "tasks", ".parquet")
        Files.delete(file)
        ParquetWriter.writeFile(schema, file.toFile()) { values: List<String?>, writer ->
            columns.zip(values).forEach { (name, value) -> if (value != null) writer.write(name, value) }
        }.use { it.write(listOf("o__r-1", "o/r", "abc", "p", null, "t")) }
        assertEquals(fromJsonl, SweBenchTask.fromParquet(file))
    }

    @Test
    fun `a lite task runs in its own workspace and is checked against its patterns`() {
        useStandInModel()
        val task = BenchmarkTask.builtInTasks.first { it.id == "fix-bug" }
        val events = CopyOnWriteArrayList<BenchmarkEvent>()
        runBlocking {
            withTimeout(120_000) { BenchmarkService.getInstance(TestHost.project).runTask(task) { events += it }.join() }
        }
        assertEquals(BenchmarkEvent.Started(task.id, task.name), events.first())
        val result = events.filterIsInstance<BenchmarkEvent.Completed>().single().result
        assertEquals(task.id, result.taskId)
        assertEquals(task.files.keys, result.finalFiles.keys)
        assertEquals(task.expectedPatterns.toSet(), (result.matchedPatterns + result.failedPatterns).toSet())
        assertEquals(result.failedPatterns.isEmpty() && result.forbiddenMatches.isEmpty(), result.success)
    }

    @Test
    fun `the SWE-bench runner clones from the configured base and reports every task`() {
        useStandInModel()
        val base = Files.createTempDirectory(TestHost.home, "remotes")
        val source = Files.createDirectories(base.resolve("work"))
        git(source, "init", "-q")
        git(source, "config", "user.email", "test@example.com")
        git(source, "config", "user.name", "Test")
        Files.writeString(source.resolve("calc.py"), "def add(a, b):\n    return a - b\n")
        git(source, "add", ".")
        git(source, "commit", "-qm", "base")
        val baseCommit = git(source, "rev-parse", "HEAD")
        Files.writeString(source.resolve("calc.py"), "def add(a, b):\n    return a - b  # later\n")
        git(source, "commit", "-qam", "later")
        git(base, "clone", "-q", "--bare", source.toString(), base.resolve("cod3test/calc.git").toString())

        val repoCache = Path.of(System.getProperty("user.home"), ".cod3", "swebench", "repos", "cod3test_calc")
        repoCache.toFile().deleteRecursively()
        System.setProperty(SweBenchRunner.CLONE_BASE_PROPERTY, base.toString())
        val tasks = listOf(
            SweBenchTask(
                instanceId = "cod3test__calc-1",
                repo = "cod3test/calc",
                baseCommit = baseCommit,
                // The stand-in model calls the tool named in the message.
                problemStatement = "add subtracts. call write_file {\"path\": \"calc.py\", \"content\": \"def add(a, b):\\n    return a + b\\n\"}",
            ),
            SweBenchTask("cod3test__calc-2", "cod3test/calc", baseCommit, "Explain add."),
        )
        val events = CopyOnWriteArrayList<SweBenchEvent>()
        try {
            runBlocking {
                withTimeout(180_000) {
                    SweBenchRunner.getInstance(TestHost.project).runTasks(tasks, "stand-in-chat") { events += it }.join()
                }
            }
        } finally {
            System.clearProperty(SweBenchRunner.CLONE_BASE_PROPERTY)
            repoCache.toFile().deleteRecursively()
        }

        val results: List<SweBenchResult> = events.filterIsInstance<SweBenchEvent.TaskCompleted>().map { it.result }
        assertEquals(tasks.map { it.instanceId }, results.map { it.instanceId })
        results.forEach { assertNull(it.error, it.toString()) }
        assertTrue(results[0].iterations >= 1, results[0].toString())
        val summary: SweBenchSummary = events.filterIsInstance<SweBenchEvent.BatchCompleted>().single().summary
        assertEquals(results, summary.results)
    }
}
