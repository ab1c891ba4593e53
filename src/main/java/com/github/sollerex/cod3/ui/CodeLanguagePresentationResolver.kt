/*
 * Turns a free-form code language tag and an IntelliJ file type into a display name and a 16-pixel
 * icon. resolve trims and lowercases the tag, maps it through aliases to a canonical key and looks
 * that key up in assets. A hit loads a bundled SVG through iconForResource. A miss uses the file
 * type's icon and a title-cased name from fallbackDisplayName. Loaded icons are shared through a
 * concurrent cache keyed by path and size, and an icon whose scaled size still misses the target
 * is wrapped so that it reports exactly that size.
 */
package com.github.sollerex.cod3.ui

import com.intellij.icons.AllIcons
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.util.IconLoader
import com.intellij.util.IconUtil
import java.awt.Component
import java.awt.Graphics
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import javax.swing.Icon
import kotlin.math.max

internal object CodeLanguagePresentationResolver {
    private const val DEVICON_PREFIX = "/icons/languages/devicon/"
    private const val ICON_SIZE_PX = 16

    private data class LanguageAsset(
        val displayName: String,
        val resourceName: String
    )

    /**
     * Size is part of the key, so the same SVG requested at two sizes gets two separate cache
     * entries.
     */
    private data class CacheKey(
        val resourcePath: String,
        val sizePx: Int
    )

    private val assets = mapOf(
        "bash" to LanguageAsset("Bash", "bash-original.svg"),
        "c" to LanguageAsset("C", "c-original.svg"),
        "clojure" to LanguageAsset("Clojure", "clojure-original.svg"),
        "cplusplus" to LanguageAsset("C++", "cplusplus-original.svg"),
        "csharp" to LanguageAsset("C#", "csharp-original.svg"),
        "css3" to LanguageAsset("CSS", "css3-original.svg"),
        "dart" to LanguageAsset("Dart", "dart-original.svg"),
        "elixir" to LanguageAsset("Elixir", "elixir-original.svg"),
        "go" to LanguageAsset("Go", "go-original.svg"),
        "haskell" to LanguageAsset("Haskell", "haskell-original.svg"),
        "html5" to LanguageAsset("HTML", "html5-original.svg"),
        "java" to LanguageAsset("Java", "java-original.svg"),
        "javascript" to LanguageAsset("JavaScript", "javascript-original.svg"),
        "json" to LanguageAsset("JSON", "json-original.svg"),
        "kotlin" to LanguageAsset("Kotlin", "kotlin-original.svg"),
        "lua" to LanguageAsset("Lua", "lua-original.svg"),
        "markdown" to LanguageAsset("Markdown", "markdown-original.svg"),
        "php" to LanguageAsset("PHP", "php-original.svg"),
        "powershell" to LanguageAsset("PowerShell", "powershell-original.svg"),
        "python" to LanguageAsset("Python", "python-original.svg"),
        "r" to LanguageAsset("R", "r-original.svg"),
        "ruby" to LanguageAsset("Ruby", "ruby-original.svg"),
        "rust" to LanguageAsset("Rust", "rust-original.svg"),
        "scala" to LanguageAsset("Scala", "scala-original.svg"),
        "swift" to LanguageAsset("Swift", "swift-original.svg"),
        "typescript" to LanguageAsset("TypeScript", "typescript-original.svg"),
        "yaml" to LanguageAsset("YAML", "yaml-original.svg"),
    )

    /**
     * Keys are matched after lowercasing, so every key must be lowercase, and a value only yields
     * an icon if it is also a key in assets.
     */
    private val aliases = mapOf(
        "bash" to "bash",
        "c" to "c",
        "cc" to "cplusplus",
        "clj" to "clojure",
        "clojure" to "clojure",
        "cpp" to "cplusplus",
        "cs" to "csharp",
        "c#" to "csharp",
        "c++" to "cplusplus",
        "css" to "css3",
        "cjs" to "javascript",
        "cts" to "typescript",
        "dart" to "dart",
        "elixir" to "elixir",
        "ex" to "elixir",
        "exs" to "elixir",
        "go" to "go",
        "golang" to "go",
        "haskell" to "haskell",
        "hs" to "haskell",
        "htm" to "html5",
        "html" to "html5",
        "java" to "java",
        "javascript" to "javascript",
        "js" to "javascript",
        "json" to "json",
        "jsx" to "javascript",
        "kt" to "kotlin",
        "kts" to "kotlin",
        "kotlin" to "kotlin",
        "lua" to "lua",
        "markdown" to "markdown",
        "md" to "markdown",
        "mdx" to "markdown",
        "mjs" to "javascript",
        "mts" to "typescript",
        "node" to "javascript",
        "nodejs" to "javascript",
        "php" to "php",
        "ps1" to "powershell",
        "pwsh" to "powershell",
        "powershell" to "powershell",
        "py" to "python",
        "python" to "python",
        "r" to "r",
        "rb" to "ruby",
        "rs" to "rust",
        "ruby" to "ruby",
        "rust" to "rust",
        "scala" to "scala",
        "scss" to "css3",
        "sass" to "css3",
        "less" to "css3",
        "shell" to "bash",
        "sh" to "bash",
        "swift" to "swift",
        "ts" to "typescript",
        "tsx" to "typescript",
        "typescript" to "typescript",
        "yaml" to "yaml",
        "yml" to "yaml",
        "zsh" to "bash",
    )

    /**
     * Entries are never removed, so the map grows to at most one icon per asset and size pair.
     */
    private val iconCache = ConcurrentHashMap<CacheKey, Icon>()

    fun resolve(language: String?, fileType: FileType): CodeLanguagePresentation {
        val normalizedLanguage = normalizeLanguageKey(language)
        // A tag missing from aliases is tried as is. For example, " TSX " becomes "tsx" and then
        // "typescript", while "zig" stays "zig" and misses assets.
        val canonicalLanguage = normalizedLanguage?.let { aliases[it] ?: it }
        val asset = canonicalLanguage?.let { assets[it] }
        // Any_type stands in for file types that report no icon. This value is only used when no
        // asset matched.
        val fallbackIcon = fileType.icon ?: AllIcons.FileTypes.Any_type

        if (asset != null) {
            return CodeLanguagePresentation(
                displayName = asset.displayName,
                icon = iconForResource(asset.resourceName, ICON_SIZE_PX),
            )
        }

        return CodeLanguagePresentation(
            displayName = fallbackDisplayName(language, fileType),
            icon = fallbackIcon,
        )
    }

    private fun iconForResource(resourceName: String, sizePx: Int): Icon {
        val resourcePath = DEVICON_PREFIX + resourceName
        // computeIfAbsent builds and stores the icon once per key, so later calls with the same
        // resource and size reuse the stored instance.
        return iconCache.computeIfAbsent(CacheKey(resourcePath, sizePx)) {
            val baseIcon: Icon = IconLoader.getIcon(resourcePath, CodeLanguagePresentationResolver::class.java)
            if (baseIcon.iconWidth == sizePx && baseIcon.iconHeight == sizePx) {
                baseIcon
            } else {
                // If scaling throws, the unscaled icon is kept and then goes through the size
                // check below.
                val scaled = runCatching {
                    // coerceAtLeast(1) prevents division by zero for an icon that reports zero
                    // size. For example, a 32x24 SVG gives baseMax 32 and a scale of 0.5, which
                    // yields 16x12.
                    val baseMax = max(baseIcon.iconWidth, baseIcon.iconHeight).coerceAtLeast(1)
                    val scale = sizePx.toFloat() / baseMax.toFloat()
                    IconUtil.scale(baseIcon, null, scale)
                }.getOrElse { baseIcon }

                // A non-square result such as 16x12 fails this check and is wrapped, so callers
                // always receive a 16x16 box.
                if (scaled.iconWidth == sizePx && scaled.iconHeight == sizePx) {
                    scaled
                } else {
                    FixedSizeCenteredIcon(baseIcon = scaled, size = sizePx)
                }
            }
        }
    }

    private fun fallbackDisplayName(language: String?, fileType: FileType): String {
        // A null or blank tag falls back to the file type's name as the raw text.
        val raw = language?.trim()?.takeIf { it.isNotBlank() } ?: fileType.name
        // Underscores and hyphens become spaces, and the first letter of each word is uppercased.
        // For example, "objective-c_plus" becomes "Objective C Plus". A string made only of
        // separators, such as "--", ends up blank and falls back to fileType.name.
        return raw
            .replace('_', ' ')
            .replace('-', ' ')
            .split(' ')
            .filter { it.isNotBlank() }
            .joinToString(" ") { token ->
                token.replaceFirstChar { ch -> if (ch.isLowerCase()) ch.titlecase(Locale.ROOT) else ch.toString() }
            }
            .ifBlank { fileType.name }
    }

    private fun normalizeLanguageKey(raw: String?): String? {
        val value = raw?.trim()?.lowercase(Locale.ROOT)
        return value?.takeIf { it.isNotBlank() }
    }

    private class FixedSizeCenteredIcon(
        private val baseIcon: Icon,
        private val size: Int
    ) : Icon {
        /**
         * The reported size ignores the wrapped icon's own size, so layout always reserves a
         * square box of the given size.
         */
        override fun getIconWidth(): Int = size
        override fun getIconHeight(): Int = size

        override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
            // Centers the icon in the box. For example, a 16x12 icon in a 16 box gets dy = 2. The
            // coerceAtLeast(0) keeps an icon larger than the box anchored at the top left instead
            // of shifting it to a negative offset.
            val dx = ((size - baseIcon.iconWidth) / 2).coerceAtLeast(0)
            val dy = ((size - baseIcon.iconHeight) / 2).coerceAtLeast(0)
            baseIcon.paintIcon(c, g, x + dx, y + dy)
        }
    }
}
