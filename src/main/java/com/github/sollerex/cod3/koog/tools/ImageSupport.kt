package com.github.sollerex.cod3.koog.tools

import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64

/**
 * Utility object for detecting, encoding, and processing image files
 * for vision-capable LLM tool calls. Images are encoded as base64
 * marker strings in the tool result string.
 *
 * Marker format: `[IMAGE:base64:data:<mime>;base64,<data>]`
 */
object ImageSupport {

    /** Supported image file extensions (lowercase, without dot). */
    private val IMAGE_EXTENSIONS = setOf(
        "png", "jpg", "jpeg", "gif", "webp", "bmp", "svg",
    )

    /** MIME type mapping by extension. */
    private val MIME_TYPES = mapOf(
        "png" to "image/png",
        "jpg" to "image/jpeg",
        "jpeg" to "image/jpeg",
        "gif" to "image/gif",
        "webp" to "image/webp",
        "bmp" to "image/bmp",
        "svg" to "image/svg+xml",
    )

    /** Maximum file size to encode as base64 (5 MB). */
    private const val MAX_IMAGE_SIZE = 5 * 1024 * 1024L

    /** Prefix for image marker strings in tool results. */
    const val IMAGE_MARKER_PREFIX = "[IMAGE:base64:"

    /**
     * Returns true if the given path refers to an image file based on extension.
     */
    fun isImage(path: Path): Boolean {
        val ext = path.extensionOf()
        return ext in IMAGE_EXTENSIONS
    }

    /**
     * Returns the MIME type for the given image file, or "application/octet-stream" if unknown.
     */
    fun mimeType(path: Path): String {
        val ext = path.extensionOf()
        // Both maps share keys, so this fallback is reached only for paths that isImage rejects.
        return MIME_TYPES[ext] ?: "application/octet-stream"
    }

    /**
     * Encodes an image file as a base64 marker string for embedding in tool results.
     *
     * The marker format is:
     * `[IMAGE:base64:data:<mime>;base64,<base64 data>]`
     *
     * @param path Path to the image file
     * @return A marker string, or an error message if the file is too large
     */
    fun encodeAsMarker(path: Path): String {
        if (!Files.exists(path)) {
            throw IllegalArgumentException("Image file not found: $path")
        }
        val size = Files.size(path)
        // Size is checked before reading, so an oversized file is never loaded. It returns a
        // message rather than throwing, unlike a missing file. A 6 MB file reports 6144KB against
        // 5120KB.
        if (size > MAX_IMAGE_SIZE) {
            return "[Image file too large (${size / 1024}KB). Maximum supported: ${MAX_IMAGE_SIZE / 1024}KB]"
        }
        val mime = mimeType(path)
        val bytes = Files.readAllBytes(path)
        // Base64 output is about 4/3 of the input, so a 5 MB image gives a marker of roughly 6.7
        // MB.
        val base64 = Base64.getEncoder().encodeToString(bytes)
        return "${IMAGE_MARKER_PREFIX}data:$mime;base64,$base64]"
    }

    /**
     * Replaces all image markers in text with a placeholder note, leaving the surrounding text intact.
     * Used when sending to non-vision models.
     */
    fun stripImageMarkers(text: String): String {
        // Text without the prefix is returned as is, before the regex is built.
        if (!text.contains(IMAGE_MARKER_PREFIX)) return text
        // Matching stops at the first ']'. Neither base64 nor the MIME types contain one, so each
        // marker is replaced whole.
        val regex = Regex("""\[IMAGE:base64:[^\]]*\]""")
        return text.replace(regex, "[Image attached - model does not support vision]")
    }

    /**
     * Returns true if the given text contains image marker strings.
     */
    fun containsImageMarkers(text: String): Boolean {
        return text.contains(IMAGE_MARKER_PREFIX)
    }

    /**
     * "photo.tar.PNG" gives "png", and a name without a dot gives "".
     */
    private fun Path.extensionOf(): String =
        fileName?.toString()?.substringAfterLast('.', "")?.lowercase() ?: ""
}
