// Stand-in for the IntelliJ Platform (the host, which can't be had here): IconLoader with the members Cod3 calls —
// loads PNG/GIF/JPEG through ImageIO and SVG through the stand-in's small SVG painter.
package com.intellij.openapi.util

import com.intellij.openapi.diagnostic.Logger
import com.intellij.standin.SvgIcon
import java.awt.Component
import java.awt.Graphics
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import javax.swing.Icon
import javax.swing.ImageIcon

object IconLoader {
    private val cache = ConcurrentHashMap<String, Icon>()

    /** The icon at class-path [path] (relative to [aClass]'s loader when it starts with '/'). */
    @JvmStatic
    fun getIcon(path: String, aClass: Class<*>): Icon =
        getIcon(path, aClass.classLoader ?: IconLoader::class.java.classLoader)

    @JvmStatic
    fun getIcon(path: String, classLoader: ClassLoader): Icon {
        val resource = path.removePrefix("/")
        return cache.getOrPut("${System.identityHashCode(classLoader)}:$resource") { load(resource, classLoader) }
    }

    @JvmStatic
    fun findIcon(path: String, classLoader: ClassLoader): Icon? {
        val resource = path.removePrefix("/")
        return if (classLoader.getResource(resource) == null) null else getIcon(resource, classLoader)
    }

    private fun load(resource: String, loader: ClassLoader): Icon {
        val url = loader.getResource(resource)
        if (url == null) {
            Logger.getInstance(IconLoader::class.java).warn("Icon not found on the class path: /$resource")
            return EmptyIcon(16, 16)
        }
        return try {
            if (resource.endsWith(".svg", ignoreCase = true)) {
                url.openStream().use { SvgIcon.parse(it) }
            } else {
                val image = url.openStream().use { ImageIO.read(it) } ?: return EmptyIcon(16, 16)
                ImageIcon(image)
            }
        } catch (e: Exception) {
            Logger.getInstance(IconLoader::class.java).warn("Icon /$resource could not be read: ${e.message}")
            EmptyIcon(16, 16)
        }
    }

    /** A transparent icon of the given size (what a missing icon paints). */
    class EmptyIcon(private val w: Int, private val h: Int) : Icon {
        override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {}
        override fun getIconWidth(): Int = w
        override fun getIconHeight(): Int = h
    }
}
