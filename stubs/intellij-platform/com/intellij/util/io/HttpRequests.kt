// Stand-in for the IntelliJ Platform (the host, which can't be had here): HttpRequests with the members Cod3 calls —
// GET over java.net.HttpURLConnection, following redirects (also between http and https); a status of 400
// or more is an HttpStatusException.
package com.intellij.util.io

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.standin.StandInHost
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption

object HttpRequests {
    class HttpStatusException(message: String, val statusCode: Int, val url: String) : IOException(message)

    @JvmStatic
    fun request(url: String): RequestBuilder = RequestBuilder(url)

    class RequestBuilder internal constructor(private val url: String) {
        private var userAgent: String? = null
        private var connectTimeout = 10_000
        private var readTimeout = 60_000
        private var accept: String? = null

        fun productNameAsUserAgent(): RequestBuilder = apply {
            val plugin = runCatching { StandInHost.plugin.name }.getOrNull().orEmpty()
            // The agent is a fixed name plus the plugin name. The platform's
            // productNameAsUserAgent sends the IDE's product name and version instead.
            userAgent = "IntelliJ-StandIn/1.0" + if (plugin.isNotEmpty()) " ($plugin)" else ""
        }

        fun userAgent(value: String?): RequestBuilder = apply { userAgent = value }
        fun connectTimeout(millis: Int): RequestBuilder = apply { connectTimeout = millis }
        fun readTimeout(millis: Int): RequestBuilder = apply { readTimeout = millis }
        fun accept(mimeType: String?): RequestBuilder = apply { accept = mimeType }

        fun readString(): String = readString(null)

        fun readString(indicator: ProgressIndicator?): String = open { conn, stream ->
            val charset = conn.contentType?.let { Regex("charset=([^;]+)", RegexOption.IGNORE_CASE).find(it)?.groupValues?.get(1)?.trim() }
                ?.let { runCatching { charset(it) }.getOrNull() } ?: Charsets.UTF_8
            String(readAll(stream, indicator), charset)
        }

        fun readBytes(indicator: ProgressIndicator?): ByteArray = open { _, stream -> readAll(stream, indicator) }

        fun saveToFile(file: File, indicator: ProgressIndicator?): File = open { _, stream ->
            file.parentFile?.mkdirs()
            val tmp = File(file.parentFile, file.name + ".part")
            tmp.outputStream().use { out ->
                val buf = ByteArray(65536)
                while (true) {
                    indicator?.checkCanceled()
                    val n = stream.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                }
            }
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            file
        }

        /**
         * Cancellation is checked only once, before reading starts, and no progress is reported.
         * The platform checks for cancellation and updates the indicator as the bytes arrive.
         */
        private fun readAll(stream: InputStream, indicator: ProgressIndicator?): ByteArray {
            indicator?.checkCanceled()
            return stream.readAllBytes()
        }

        private fun <T> open(body: (HttpURLConnection, InputStream) -> T): T {
            var current = URL(url)
            repeat(10) {
                val conn = current.openConnection() as HttpURLConnection
                conn.instanceFollowRedirects = false
                conn.connectTimeout = connectTimeout
                conn.readTimeout = readTimeout
                userAgent?.let { conn.setRequestProperty("User-Agent", it) }
                accept?.let { conn.setRequestProperty("Accept", it) }
                try {
                    val code = conn.responseCode
                    if (code in 300..399 && conn.getHeaderField("Location") != null) {
                        current = URL(current, conn.getHeaderField("Location"))
                        return@repeat
                    }
                    if (code >= 400) {
                        val body = runCatching { conn.errorStream?.use { String(it.readNBytes(2000)) } }.getOrNull().orEmpty()
                        throw HttpStatusException("Request failed with status code $code${if (body.isNotBlank()) ": $body" else ""}", code, current.toString())
                    }
                    return conn.inputStream.use { body(conn, it) }
                } finally {
                    conn.disconnect()
                }
            }
            throw IOException("Too many redirects for $url")
        }
    }
}
