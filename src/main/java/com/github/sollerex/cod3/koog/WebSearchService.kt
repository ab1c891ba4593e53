/*
 * Runs a blocking web search and turns the reply into a list of title, URL and snippet results.
 * search reads the plugin settings on every call. When a URL is set it sends the query to that
 * endpoint, otherwise to DuckDuckGo's instant-answer API. Any thrown exception becomes a response
 * carrying the error message instead of results. Both backends share one OkHttp client and one
 * Gson instance held by this application-level service, and each request executes synchronously on
 * the caller's thread.
 */
package com.github.sollerex.cod3.koog

import com.github.sollerex.cod3.settings.PluginSettingsState
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * Simple web search service.
 * Supports DuckDuckGo or a custom API endpoint.
 */
@Service(Service.Level.APP)
class WebSearchService {

    private val logger = Logger.getInstance(WebSearchService::class.java)
    private val gson = Gson()
    /**
     * A 10 second connect timeout and a 30 second read timeout bound how long a search can block
     * the calling thread.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    data class SearchResult(
        val title: String,
        val url: String,
        val snippet: String
    )

    /**
     * error stays null on success, and every failure path pairs a message with an empty results
     * list.
     */
    data class SearchResponse(
        val query: String,
        val results: List<SearchResult>,
        val error: String? = null
    )

    /**
     * Search the web using available backend.
     */
    fun search(query: String, numResults: Int = 5): SearchResponse {
        val settings = PluginSettingsState.getInstance()

        return try {
            // Blank settings are mapped to null so whitespace-only values count as unset; the API
            // key is passed only to the custom backend.
            val customUrl = settings.webSearchUrl.takeIf { it.isNotBlank() }
            val apiKey = settings.webSearchApiKey.takeIf { it.isNotBlank() }

            if (customUrl != null) {
                // Use custom search API
                searchWithCustomApi(query, customUrl, apiKey, numResults)
            } else {
                // Fallback to DuckDuckGo instant answers
                searchWithDuckDuckGo(query, numResults)
            }
        } catch (e: Exception) {
            // This catches network failures and JSON parsing errors from either backend, so
            // callers receive a response object rather than an exception.
            logger.warn("Web search failed for query: $query", e)
            SearchResponse(query, emptyList(), e.message ?: "Search failed")
        }
    }

    private fun searchWithDuckDuckGo(query: String, numResults: Int): SearchResponse {
        val encodedQuery = URLEncoder.encode(query, "UTF-8")
        val url = "https://api.duckduckgo.com/?q=$encodedQuery&format=json&no_html=1&skip_disambig=1"

        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "Cod3-IDE-Plugin/1.0")
            .build()

        val response = client.newCall(request).execute()
        // The body is read once into a string; a null body yields an error response instead of an
        // exception.
        val body = response.body?.string() ?: return SearchResponse(query, emptyList(), "Empty response")

        val json = gson.fromJson(body, JsonObject::class.java)
        val results = mutableListOf<SearchResult>()

        // DuckDuckGo Instant Answer (Abstract)
        val abstractText = json.get("Abstract")?.asString
        val abstractUrl = json.get("AbstractURL")?.asString
        val abstractSource = json.get("AbstractSource")?.asString

        // The abstract is kept only when both its text and URL are present; a missing source falls
        // back to "DuckDuckGo" as the title.
        if (!abstractText.isNullOrBlank() && !abstractUrl.isNullOrBlank()) {
            results.add(
                SearchResult(
                    title = abstractSource ?: "DuckDuckGo",
                    url = abstractUrl,
                    snippet = abstractText.take(300)
                )
            )
        }

        // Related Topics
        val relatedTopics = json.getAsJsonArray("RelatedTopics")
        // Each array only fills the remaining slots: with numResults 5 and an abstract already
        // added, at most 4 topics are taken. Slots are counted before filtering, so skipped
        // entries still use one up. If fewer slots remain than zero, take throws, and search turns
        // that into an error response.
        relatedTopics?.take(numResults - results.size)?.forEach { topic ->
            if (topic.isJsonObject) {
                val topicObj = topic.asJsonObject
                val text = topicObj.get("Text")?.asString
                val url = topicObj.get("FirstURL")?.asString

                if (!text.isNullOrBlank() && !url.isNullOrBlank()) {
                    results.add(
                        SearchResult(
                            title = text.take(80),
                            url = url,
                            snippet = text.take(200)
                        )
                    )
                }
            }
        }

        // Also try to get results from Results array
        val topics = json.getAsJsonArray("Results")
        topics?.take(numResults - results.size)?.forEach { result ->
            if (result.isJsonObject) {
                val resultObj = result.asJsonObject
                val text = resultObj.get("Text")?.asString
                val url = resultObj.get("FirstURL")?.asString

                if (!text.isNullOrBlank() && !url.isNullOrBlank()) {
                    results.add(
                        SearchResult(
                            title = text.take(80),
                            url = url,
                            snippet = text.take(200)
                        )
                    )
                }
            }
        }

        // If we got no results, provide a fallback message
        if (results.isEmpty()) {
            // When nothing matched, a single link to the DuckDuckGo search page for the encoded
            // query is returned, with no error set.
            return SearchResponse(
                query,
                listOf(
                    SearchResult(
                        title = "Search DuckDuckGo for: $query",
                        url = "https://duckduckgo.com/?q=$encodedQuery",
                        snippet = "Click to search for more results on DuckDuckGo"
                    )
                )
            )
        }

        return SearchResponse(query, results.take(numResults))
    }

    private fun searchWithCustomApi(
        query: String,
        baseUrl: String,
        apiKey: String?,
        numResults: Int
    ): SearchResponse {
        // POST with JSON body
        val requestBody = gson.toJson(mapOf("q" to query, "num" to numResults))

        val request = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/search")
            .header("Content-Type", "application/json")
            .post(requestBody.toRequestBody("application/json".toMediaTypeOrNull()))
            .apply {
                // The same key is sent under two headers; without a key the request carries no
                // authentication.
                if (!apiKey.isNullOrBlank()) {
                    header("X-API-KEY", apiKey)
                    header("Authorization", "Bearer $apiKey")
                }
            }
            .build()

        val response = client.newCall(request).execute()
        val body = response.body?.string() ?: return SearchResponse(query, emptyList(), "Empty response")

        // The body is read before the status check, so the server's error text ends up in the
        // message.
        if (!response.isSuccessful) {
            return SearchResponse(query, emptyList(), "API error: ${response.code} - $body")
        }

        val json = gson.fromJson(body, JsonObject::class.java)

        // Expected format: { "organic": [ { "title": "", "link": "", "snippet": "" } ] }
        val organic = json.getAsJsonArray("organic") ?: return SearchResponse(query, emptyList(), null)

        // Non-object entries and entries lacking a title or link are dropped, and a missing
        // snippet becomes an empty string.
        val results = organic.mapNotNull { element ->
            if (!element.isJsonObject) return@mapNotNull null
            val obj = element.asJsonObject
            SearchResult(
                title = obj.get("title")?.asString ?: return@mapNotNull null,
                url = obj.get("link")?.asString ?: return@mapNotNull null,
                snippet = obj.get("snippet")?.asString ?: ""
            )
        }

        // The count is enforced here as well as sent as num, so a server returning more results is
        // still capped.
        return SearchResponse(query, results.take(numResults))
    }

    companion object {
        /**
         * Returns the single application-wide instance from the platform's service registry.
         */
        fun getInstance(): WebSearchService {
            return ApplicationManager.getApplication().getService(WebSearchService::class.java)
        }
    }
}
