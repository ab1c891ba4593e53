/*
 * Resolves an icon URL to an icon bundled on the classpath by matching only the URL's file name,
 * and caches the result by URL, pixel size and sizing mode. Both iconForUrl overloads delegate to
 * iconForUrlPx. That method looks up a resource path and loads the icon. When fixedSize is set and
 * the loaded icon is not exactly square at the requested size, it wraps the icon so it reports
 * that size. When the URL is blank, no resource matches or loading throws, it returns the MCP icon
 * scaled to the size, itself cached per size.
 */
package com.github.sollerex.cod3.acp

import com.github.sollerex.cod3.ui.Icons
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.IconLoader
import com.intellij.util.IconUtil
import java.awt.Component
import java.awt.Graphics
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import javax.swing.Icon

object AcpRegistryIconCache {
    private val logger = Logger.getInstance(AcpRegistryIconCache::class.java)

    private val icons = ConcurrentHashMap<CacheKey, Icon>()
    private val fallbackIcons = ConcurrentHashMap<Int, Icon>()

    fun iconForUrl(iconUrl: String?, size: Int = 16, tintWhiteOnDarkTheme: Boolean = true): Icon {
        return iconForUrlPx(iconUrl, sizePx = size, fixedSize = true, tintWhiteOnDarkTheme = tintWhiteOnDarkTheme)
    }

    fun iconForUrl(iconUrl: String?, referenceIcon: Icon, tintWhiteOnDarkTheme: Boolean = true): Icon {
        // For a 16x20 reference icon the size is 20, and because fixedSize is false the loaded
        // icon keeps its own dimensions; the size only picks the cache entry and the fallback
        // scale.
        val size = maxOf(referenceIcon.iconWidth, referenceIcon.iconHeight)
        return iconForUrlPx(iconUrl, sizePx = size, fixedSize = false, tintWhiteOnDarkTheme = tintWhiteOnDarkTheme)
    }

    fun iconForUrlPx(
        iconUrl: String?,
        sizePx: Int,
        fixedSize: Boolean = true,
        tintWhiteOnDarkTheme: Boolean = true,
    ): Icon {
        val normalizedUrl = iconUrl?.trim().orEmpty()
        // A zero or negative size becomes 1, so the fallback scale factor and the fixed wrapper
        // size are always positive.
        val resolvedSize = sizePx.coerceAtLeast(1)
        val fallback = fallbackIcon(resolvedSize)
        if (normalizedUrl.isBlank()) return fallback

        val key = CacheKey(normalizedUrl, resolvedSize, fixedSize)
        // The fallback is stored under this key too, so an unmatched or failing URL is not looked
        // up again for the same size and mode.
        return icons.computeIfAbsent(key) {
            val resourcePath = resolveResourcePath(key.iconUrl) ?: return@computeIfAbsent fallback
            val loaded = try {
                IconLoader.getIcon(resourcePath, AcpRegistryIconCache::class.java)
            } catch (t: Throwable) {
                logger.debug("Failed to load ACP icon from resource $resourcePath", t)
                return@computeIfAbsent fallback
            }
            val base = loaded

            if (!fixedSize || base.iconWidth == key.sizePx && base.iconHeight == key.sizePx) base else {
                FixedSizeCenteredIcon(base, key.sizePx)
            }
        }
    }

    private data class CacheKey(
        val iconUrl: String,
        val sizePx: Int,
        val fixedSize: Boolean,
    )

    private fun resolveResourcePath(iconUrl: String): String? {
        /**
         * For example, "a/b/Logo.SVG?v=2#top" becomes "logo.svg"; the host and directories are
         * ignored.
         */
        val fileName = iconUrl.substringAfterLast('/')
            .substringBefore('?')
            .substringBefore('#')
            .lowercase(Locale.ROOT)
        if (fileName.isBlank()) return null

        /**
         * The registry folder is checked before the flat /icons/acp folder, so a file present in
         * both comes from the registry folder.
         */
        val registryPath = "/icons/acp/registry/$fileName"
        if (AcpRegistryIconCache::class.java.getResource(registryPath) != null) {
            return registryPath
        }

        val legacyPath = "/icons/acp/$fileName"
        if (AcpRegistryIconCache::class.java.getResource(legacyPath) != null) {
            return legacyPath
        }

        return null
    }

    private fun fallbackIcon(sizePx: Int): Icon = fallbackIcons.computeIfAbsent(sizePx) {
        val base = Icons.MCP
        val baseSize = maxOf(base.iconWidth, base.iconHeight).coerceAtLeast(1)
        // A 16 px base asked for at 24 px gives scale 1.5; only an exact match skips scaling.
        val scale = sizePx.toFloat() / baseSize.toFloat()
        if (scale == 1f) base else IconUtil.scale(base, null, scale)
    }

    private class FixedSizeCenteredIcon(
        private val delegate: Icon,
        private val fixedSize: Int,
    ) : Icon {
        override fun getIconWidth(): Int = fixedSize
        override fun getIconHeight(): Int = fixedSize

        override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
            // Integer division centres a smaller icon, so 12 px inside 16 px gives offset 2. A
            // larger icon gets offset 0 and is painted from the corner past the reported bounds.
            val dx = ((fixedSize - delegate.iconWidth) / 2).coerceAtLeast(0)
            val dy = ((fixedSize - delegate.iconHeight) / 2).coerceAtLeast(0)
            delegate.paintIcon(c, g, x + dx, y + dy)
        }
    }
}
