/*
 * Keeps a per-project embedding index of the project's text files for retrieval. syncIndex queues
 * a background job that, under a mutex, either rebuilds the whole index into a
 * JVMTextFileDocumentEmbeddingStorage or, when incremental mode is on and a storage and recorded
 * timestamps exist, stores only new or newer files and drops deleted ones. Both paths share the
 * storage, fileTimestamps (project path to last-modified millis, saved as JSON in the index
 * folder) and documentIds (project path to the storage's document id). search ranks stored copies
 * against a query and maps them back to project paths, rebuilding first when there is no storage
 * yet. Progress and errors are published as immutable IndexStatus snapshots, and metrics record
 * each sync, search and delete.
 */
package com.github.sollerex.cod3.rag

import ai.koog.embeddings.local.LLMEmbedder
import ai.koog.prompt.executor.clients.openai.OpenAIClientSettings
import ai.koog.prompt.executor.clients.openai.OpenAILLMClient
import ai.koog.prompt.executor.ollama.client.OllamaClient
import ai.koog.prompt.llm.LLMCapability
import ai.koog.prompt.llm.LLModel
import ai.koog.rag.base.mostRelevantDocuments
import ai.koog.rag.vector.JVMTextFileDocumentEmbeddingStorage
import com.github.sollerex.cod3.koog.KoogExecutorFactory
import com.github.sollerex.cod3.providers.ProviderConfigResolver
import com.github.sollerex.cod3.services.metrics.Metric.MetricID
import com.github.sollerex.cod3.services.metrics.Metric.MetricParams
import com.github.sollerex.cod3.services.metrics.MetricService
import com.github.sollerex.cod3.settings.PluginSettingsState
import com.github.sollerex.cod3.util.IgnoreMatcher
import com.google.gson.Gson
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Instant
import java.util.Comparator
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * One instance per project, and itself a coroutine scope on the IO dispatcher with a supervisor
 * job, so a failed sync job does not cancel later ones; dispose cancels them all.
 */
@Service(Service.Level.PROJECT)
internal class RagIndexService(
    private val project: Project
) : CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.IO), Disposable {

    private val logger = Logger.getInstance(RagIndexService::class.java)
    /**
     * Readers get whole snapshots: each update replaces the object rather than changing its
     * fields.
     */
    private val statusRef = AtomicReference(IndexStatus())
    /**
     * Null until the first successful rebuild and again after deleteIndex; while it is null,
     * syncIndex always rebuilds and search rebuilds inline.
     */
    private var storage: JVMTextFileDocumentEmbeddingStorage? = null
    /**
     * Keys are the Path.toString form of walked files; a path with no key is treated as new by the
     * incremental sync.
     */
    private val fileTimestamps = ConcurrentHashMap<String, Long>()
    /**
     * The storage keeps its own copy of each file under a document id; search maps the copies back
     * to the project files through these ids (keyed like [fileTimestamps]).
     */
    private val documentIds = ConcurrentHashMap<String, String>()
    /** Lets only one rebuild or incremental sync work on the index folder at a time. */
    private val syncMutex = Mutex()
    private val gson = Gson()
    /**
     * Looked up on every access rather than held in a field, and the same holds for settings
     * below.
     */
    private val metrics: MetricService
        get() = MetricService.getInstance()
    private val settings: PluginSettingsState
        get() = PluginSettingsState.getInstance()

    /**
     * When auto-indexing is on, a sync is queued as soon as the service is created; it runs in the
     * background, so construction does not wait for it.
     */
    init {
        if (settings.ragAutoIndexNew) {
            syncIndex()
        }
    }

    fun status(): IndexStatus = statusRef.get()

    /**
     * Returns at once and the work runs in a launched coroutine. Calls made while a sync runs wait
     * on syncMutex and run afterwards, each choosing again between incremental and full.
     */
    fun syncIndex() {
        val root = project.basePath
        // Without a base path there is nothing to walk, so the status becomes ERROR and no job is
        // launched.
        if (root.isNullOrBlank()) {
            statusRef.set(
                IndexStatus(
                    state = State.ERROR,
                    lastError = "Project root is missing.",
                    message = "Project root is not available."
                )
            )
            metrics.collect(
                MetricID.ERROR,
                mapOf(
                    MetricParams.ERROR.key to "Project root missing for sync",
                    MetricParams.SECTION.key to "indexing"
                )
            )
            return
        }
        metrics.collect(
            MetricID.INDEX_SYNC,
            mapOf(
                MetricParams.PROVIDER.key to settings.ragProvider,
                MetricParams.VALUE.key to settings.ragEmbedModel,
                MetricParams.STATUS.key to "queued"
            )
        )
        launch {
            syncMutex.withLock {
                // Incremental needs a live storage and at least one recorded timestamp; for
                // example, right after the service starts, storage is null, so the first sync is a
                // full rebuild even with the incremental setting on.
                if (settings.ragIncrementalIndex && storage != null && fileTimestamps.isNotEmpty()) {
                    incrementalSync()
                } else {
                    rebuildIndex()
                }
            }
        }
    }

    /**
     * Removes the index folder and resets storage, both maps and the metadata file, leaving status
     * IDLE.
     */
    fun deleteIndex() {
        val indexRoot = resolveIndexRoot()
        if (indexRoot != null && Files.exists(indexRoot)) {
            runCatching {
                // Reverse order visits children before their parent directory, so each directory
                // is already empty when deleteIfExists reaches it; any failure stops the walk and
                // is only logged.
                Files.walk(indexRoot).use { stream ->
                    stream
                        .sorted(Comparator.reverseOrder())
                        .forEach { path ->
                            Files.deleteIfExists(path)
                        }
                }
            }.onFailure {
                logger.warn("Failed to delete RAG index", it)
            }
        }
        storage = null
        fileTimestamps.clear()
        documentIds.clear()
        deleteMetadata()
        statusRef.set(IndexStatus(state = State.IDLE, message = "Index deleted"))
        metrics.collect(
            MetricID.INDEX_DELETE,
            mapOf(
                MetricParams.VALUE.key to (indexRoot?.toString() ?: ""),
                MetricParams.STATUS.key to "done"
            )
        )
    }

    /**
     * Returns up to count paths, mapped back to project files where an id matches and otherwise
     * the storage's own copy path.
     */
    suspend fun search(query: String, count: Int = 5, similarityThreshold: Double = 0.0): List<Path> {
        // With no storage, a rebuild runs inline under the mutex; if it throws or leaves storage
        // null, the result is empty.
        val targetStorage = storage ?: rebuildIndexSync() ?: return emptyList()
        // Each returned path is a copy in the index folder whose file name is the document id; a
        // linear scan over documentIds values finds the project path it came from.
        val results = withContext(Dispatchers.IO) {
            targetStorage.mostRelevantDocuments(
                query = query,
                count = count,
                similarityThreshold = similarityThreshold
            )
        }.map { copy -> documentIds.entries.firstOrNull { it.value == copy.fileName.toString() }?.let { Paths.get(it.key) } ?: copy }
        metrics.collect(
            MetricID.INDEX_SEARCH,
            mapOf(
                MetricParams.RESULT_COUNT.key to results.size.toString(),
                MetricParams.VALUE.key to "k=$count;th=$similarityThreshold"
            )
        )
        return results
    }

    /**
     * Exceptions from rebuildIndex, such as an invalid embedding config or an index root that is a
     * file, become a warning and null.
     */
    private suspend fun rebuildIndexSync(): JVMTextFileDocumentEmbeddingStorage? {
        try {
            syncMutex.withLock { rebuildIndex() }
        } catch (ex: Exception) {
            logger.warn("Failed to rebuild RAG index", ex)
            return null
        }
        return storage
    }

    /**
     * Builds a fresh storage over the same folder and stores every collected file before swapping
     * it in; a run where nothing is stored keeps the old storage and maps.
     */
    private suspend fun rebuildIndex() {
        val root = project.basePath ?: return
        val indexRoot = resolveIndexRoot() ?: return
        // resolveIndexRoot throws IOException when the path is an existing file, and that
        // propagates to the caller.
        Files.createDirectories(indexRoot)

        val projectRoot = Paths.get(root)
        val ignoreMatcher = IgnoreMatcher(projectRoot)
        // Config errors set status ERROR and are rethrown, so the launched job ends and
        // rebuildIndexSync returns null.
        val embedder = runCatching { createEmbedder() }.getOrElse {
            statusRef.set(
                IndexStatus(
                    state = State.ERROR,
                    lastError = it.message,
                    message = "Embedding config is invalid"
                )
            )
            throw it
        }

        val newStorage = JVMTextFileDocumentEmbeddingStorage(embedder, indexRoot)
        val files = collectProjectFiles(ignoreMatcher)

        // Kept at least 1 so the percentage never divides by zero when no files are found.
        val total = files.size.coerceAtLeast(1)
        var processed = 0
        var stored = 0
        var failure: Throwable? = null
        val ids = HashMap<String, String>()
        updateStatus(State.INDEXING, 0, 0, "Indexing started")

        for (file in files) {
            try {
                // store returns the id of the copy it writes; keys use the same string form as
                // fileTimestamps.
                ids[file.toString()] = newStorage.store(file)
                stored++
            } catch (e: Throwable) {
                failure = e
                logger.warn("Failed to store $file", e)
            }
            processed++
            if (processed % 10 == 0 || processed == files.size) {
                // Status is refreshed every tenth file and on the last; for example, after 30 of
                // 40 files progress is 3000 / 40 = 75.
                val progress = ((processed * 100) / total).coerceIn(0, 100)
                updateStatus(State.INDEXING, progress, processed, "Indexed $processed/${files.size} files")
            }
        }

        // No file stored at all means the embedding provider failed (unreachable, key refused), so
        // its error is reported and the previous index is kept.
        if (stored == 0 && failure != null) {
            // The run returns here before touching storage, documentIds, fileTimestamps or the
            // metadata file.
            updateStatus(State.ERROR, 0, 0, "Indexing failed", failure.message ?: failure.toString())
            return
        }
        // Copies left in the folder by earlier rebuilds (this session or before a restart) leave the
        // index, so search ranks each file once.
        val current = ids.values.toSet()
        // allDocuments lists every copy in the folder; ids stored in this run stay and every other
        // copy is deleted, with failures ignored.
        newStorage.allDocuments().toList().map { it.fileName.toString() }.filter { it !in current }
            .forEach { runCatching { newStorage.delete(it) } }
        // Storage and the id map are replaced together, after the cleanup.
        storage = newStorage
        documentIds.clear()
        documentIds.putAll(ids)
        fileTimestamps.clear()
        for (file in files) {
            // A file that failed to store or whose time cannot be read stays out of the map, so the
            // next incremental sync treats it as new and stores it again.
            if (file.toString() !in ids) continue
            runCatching {
                fileTimestamps[file.toString()] = Files.getLastModifiedTime(file).toMillis()
            }
        }
        // Persists the fresh timestamps so the next session can read them back with loadMetadata.
        saveMetadata()
        updateStatus(State.IDLE, 100, processed, "Index up to date")
        metrics.collect(
            MetricID.INDEX_SYNC,
            mapOf(
                MetricParams.PROVIDER.key to settings.ragProvider,
                MetricParams.COUNT.key to processed.toString(),
                MetricParams.STATUS.key to "completed"
            )
        )
    }

    /**
     * Compares the walked files with fileTimestamps: unrecorded paths are new, paths with a later
     * modification time are modified, and recorded paths no longer walked are deleted.
     */
    private suspend fun incrementalSync() {
        val root = project.basePath ?: return
        resolveIndexRoot() ?: return
        val targetStorage = storage ?: return

        val projectRoot = Paths.get(root)
        val ignoreMatcher = IgnoreMatcher(projectRoot)
        val allFiles = collectProjectFiles(ignoreMatcher)
        val currentPaths = allFiles.map { it.toString() }.toSet()
        val previousPaths = fileTimestamps.keys.toSet()

        val newFiles = mutableListOf<Path>()
        val modifiedFiles = mutableListOf<Path>()
        // A set difference of string keys, so a file that has since become ignored also lands here
        // and leaves the index.
        val deletedPaths = previousPaths - currentPaths

        // Files without a recorded timestamp are new; a newer timestamp means modified
        for (file in allFiles) {
            val path = file.toString()
            // An unreadable time counts as 0, so such a file is never seen as modified, only as
            // new when it has no record.
            val lastModified = runCatching { Files.getLastModifiedTime(file).toMillis() }.getOrDefault(0L)
            val oldTimestamp = fileTimestamps[path]
            when {
                oldTimestamp == null -> newFiles.add(file)
                // Equal or older times count as unchanged; for example, a recorded 1000 with a
                // current 1000 is skipped, while a current 1500 is modified.
                lastModified > oldTimestamp -> modifiedFiles.add(file)
            }
        }

        val filesToProcess = newFiles + modifiedFiles
        if (filesToProcess.isEmpty() && deletedPaths.isEmpty()) {
            updateStatus(State.IDLE, 100, fileTimestamps.size, "Index up to date (no changes)")
            return
        }

        updateStatus(
            State.INDEXING,
            0,
            0,
            "Incremental sync: ${filesToProcess.size} changed, ${deletedPaths.size} deleted"
        )
        var processed = 0
        // The floor of 1 keeps the division defined when only deletions happened.
        val total = filesToProcess.size.coerceAtLeast(1)
        var stored = 0
        var failure: Throwable? = null
        for (file in filesToProcess) {
            runCatching { targetStorage.store(file) }
                .onFailure { logger.warn("Failed to store $file", it); failure = it }
                // A file that failed keeps its old timestamp (or none), so the next sync tries it again.
                .onSuccess { id ->
                    // The copy of the file's previous version leaves the index.
                    documentIds.put(file.toString(), id)?.let { old -> runCatching { targetStorage.delete(old) } }
                    stored++
                    val timestamp = runCatching { Files.getLastModifiedTime(file).toMillis() }
                        .getOrElse { System.currentTimeMillis() }
                    // The time is read after storing; when it cannot be read, the current clock
                    // time is recorded instead.
                    fileTimestamps[file.toString()] = timestamp
                }
            processed++
            if (processed % 10 == 0 || processed == filesToProcess.size) {
                val progress = ((processed * 100) / total).coerceIn(0, 100)
                updateStatus(State.INDEXING, progress, processed, "Incremental: $processed/${filesToProcess.size}")
            }
        }

        // Each deleted path loses its timestamp, its id and its copy in the storage; delete
        // failures are ignored.
        deletedPaths.forEach { path ->
            fileTimestamps.remove(path)
            documentIds.remove(path)?.let { id -> runCatching { targetStorage.delete(id) } }
        }

        // Saved before the error check, so deletions made in this run are persisted even when the
        // run ends in ERROR.
        saveMetadata()
        val error = failure
        // ERROR only when every changed file failed; a partial failure still ends IDLE, and a run
        // with only deletions has no failure and also ends IDLE.
        if (stored == 0 && error != null) {
            updateStatus(State.ERROR, 0, fileTimestamps.size, "Indexing failed", error.message ?: error.toString())
            return
        }
        updateStatus(State.IDLE, 100, fileTimestamps.size, "Index up to date (incremental)")
        metrics.collect(
            MetricID.INDEX_SYNC,
            mapOf(
                MetricParams.PROVIDER.key to settings.ragProvider,
                MetricParams.COUNT.key to filesToProcess.size.toString(),
                MetricParams.STATUS.key to "incremental"
            )
        )
    }

    private fun metadataPath(): Path? {
        val indexRoot = resolveIndexRoot() ?: return null
        // The metadata file sits inside the index folder, so deleting the folder removes it too.
        return indexRoot.resolve(".index-meta.json")
    }

    /**
     * Writes the whole timestamp map as a JSON object of path to millis, replacing the file;
     * failures are only logged.
     */
    internal fun saveMetadata() {
        val metaPath = metadataPath() ?: return
        runCatching {
            Files.createDirectories(metaPath.parent)
            val json = gson.toJson(fileTimestamps)
            Files.writeString(metaPath, json)
        }.onFailure {
            logger.warn("Failed to save index metadata", it)
        }
    }

    /**
     * Replaces fileTimestamps with the saved map; JSON that parses to null returns early and
     * leaves the map as it was, and read or parse errors are logged.
     */
    internal fun loadMetadata() {
        val metaPath = metadataPath() ?: return
        if (!Files.exists(metaPath)) return
        runCatching {
            val json = Files.readString(metaPath)
            val type = object : com.google.gson.reflect.TypeToken<Map<String, Long>>() {}.type
            val loaded = gson.fromJson<Map<String, Long>>(json, type) ?: return
            fileTimestamps.clear()
            fileTimestamps.putAll(loaded)
        }.onFailure {
            logger.warn("Failed to load index metadata", it)
        }
    }

    private fun deleteMetadata() {
        val metaPath = metadataPath() ?: return
        runCatching {
            Files.deleteIfExists(metaPath)
        }
    }

    /**
     * Walks the whole project tree and keeps regular files that IgnoreMatcher accepts, that lie
     * outside the index folder and that match none of the glob lines.
     */
    private fun collectProjectFiles(ignoreMatcher: IgnoreMatcher): List<Path> {
        val root = Paths.get(project.basePath ?: return emptyList())
        val indexRoot = resolveIndexRoot()
        val ignoreGlobs = settings.ragIgnoreGlobs
            .split('\n')
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .mapNotNull { pattern ->
                runCatching { root.fileSystem.getPathMatcher("glob:$pattern") }.getOrNull()
            }
        return Files.walk(root).use { stream ->
            stream
                .filter { Files.isRegularFile(it) }
                .filter { !ignoreMatcher.isIgnored(it) }
                .filter { indexRoot == null || !it.startsWith(indexRoot) }
                .filter { path -> ignoreGlobs.none { it.matches(root.relativize(path)) } }
                .toList()
        }
    }

    /**
     * Every update stamps the current time and clears lastError unless an error is passed.
     */
    private fun updateStatus(
        state: State,
        progress: Int,
        indexed: Int,
        message: String,
        error: String? = null
    ) {
        statusRef.set(
            IndexStatus(
                state = state,
                progress = progress,
                indexedFiles = indexed,
                lastError = error,
                updatedAt = Instant.now(),
                message = message
            )
        )
    }

    /**
     * A non-empty setting is used as given; otherwise the root is .cod3/index under the project.
     * It throws when the path exists but is not a directory, and a missing path is returned for
     * callers to create.
     */
    private fun resolveIndexRoot(): Path? {
        val root = project.basePath ?: return null
        val configured = settings.ragIndexRoot.trim()
        val indexRoot = if (configured.isNotEmpty()) {
            Paths.get(configured)
        } else {
            Paths.get(root).resolve(".cod3/index")
        }
        if (indexRoot.exists() && !indexRoot.isDirectory()) {
            throw IOException("Index root $indexRoot is not a directory.")
        }
        return indexRoot
    }

    /**
     * Resolves provider, key and base URL from settings, then picks a client per provider and
     * pairs it with an embedding model descriptor. It throws on a blank model or on a provider
     * without embeddings.
     */
    private fun createEmbedder(): LLMEmbedder {
        val ragProvider = RagProvider.from(settings.ragProvider)
        val providerType = ragProvider.toProviderType()
        val resolved = ProviderConfigResolver.resolveForEmbedding(providerType, settings)
        // The RAG model setting wins, and the provider's resolved model is used only when that
        // setting is blank.
        val embedModel = settings.ragEmbedModel.ifBlank { resolved.modelId }
        if (embedModel.isBlank()) {
            throw IllegalArgumentException("Embedding model is not set.")
        }

        val apiKey = resolved.apiKey
        // The clients append "v1/embeddings" themselves, so a stored ".../v1/chat/completions" and
        // a default ".../v1/" both come down to the root before it.
        val baseUrl = resolved.baseUrl.replace(Regex("/v1/.*$"), "/")

        val embedLlModel = LLModel(
            provider = ragProvider.toLlmProvider(),
            id = embedModel,
            capabilities = listOf(LLMCapability.Embed),
            contextLength = 8192
        )

        // The when is an exhaustive expression over RagProvider, so each new enum value needs a
        // branch here.
        val client = when (ragProvider) {
            RagProvider.OPENAI -> OpenAILLMClient(apiKey, OpenAIClientSettings(baseUrl))
            RagProvider.CLOUD_RU -> OpenAILLMClient(
                apiKey,
                OpenAIClientSettings(baseUrl)
            )

            RagProvider.GIGACHAT -> {
                // Defaults apply when the scope is blank or the OAuth URL setting is empty after
                // trimming.
                val scope = settings.gigaChatScope.ifBlank { "GIGACHAT_API_PERS" }
                val oauthUrl = settings.gigaChatOAuthUrl.trim().ifEmpty {
                    "https://ngw.devices.sberbank.ru:9443/api/v2/oauth"
                }
                // The configured key is exchanged for an access token each time an embedder is
                // created, that is on each full rebuild; the client then authenticates with the
                // token, not the key.
                val accessToken = KoogExecutorFactory.fetchGigaChatAccessToken(
                    apiKey,
                    scope,
                    oauthUrl
                )
                OpenAILLMClient(
                    accessToken,
                    OpenAIClientSettings(
                        baseUrl,
                        chatCompletionsPath = "v1/chat/completions"
                    )
                )
            }
            // A blank base URL uses the client's default constructor.
            RagProvider.OLLAMA -> if (baseUrl.isNotBlank()) OllamaClient(baseUrl) else OllamaClient()
            // This branch ignores the resolved base URL and always uses the fixed endpoint below.
            RagProvider.GOOGLE -> OpenAILLMClient(
                apiKey,
                // Google's OpenAI-compatible endpoint: .../v1beta/openai/embeddings.
                OpenAIClientSettings("https://generativelanguage.googleapis.com/v1beta/openai/", embeddingsPath = "embeddings")
            )

            RagProvider.OPENROUTER -> OpenAILLMClient(apiKey, OpenAIClientSettings(baseUrl))
            // Throwing here makes rebuildIndex set status ERROR with this message.
            RagProvider.ANTHROPIC -> throw IllegalStateException("Anthropic does not provide an embedding API. Select OpenAI, Google, Ollama, or another provider for RAG indexing.")
        }
        return LLMEmbedder(client, embedLlModel)
    }

    override fun dispose() {
        // Cancels the scope's job, and with it every sync this service launched.
        coroutineContext.cancel()
    }

    /**
     * progress runs from 0 to 100; indexedFiles is the processed count during a rebuild, but in
     * the closing incremental statuses it is the number of tracked files.
     */
    data class IndexStatus(
        val state: State = State.IDLE,
        val progress: Int = 0,
        val indexedFiles: Int = 0,
        val lastError: String? = null,
        val updatedAt: Instant = Instant.now(),
        val message: String = "Idle"
    )

    enum class State { IDLE, INDEXING, ERROR }

    companion object {
        /**
         * Extension accessor: project.ragIndexService() returns this project's service instance.
         */
        internal fun Project.ragIndexService(): RagIndexService = service()
    }
}
