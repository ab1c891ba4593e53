// Stand-in for the IntelliJ Platform (the host, which can't be had here): AnimatedIcon with the members Cod3 calls.
package com.intellij.ui

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.util.WeakHashMap
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.Timer

/**
 * An icon that changes with time. Every component it was painted on is repainted each frame while
 * it is showing; inside a list or table renderer the owner's [REFRESH_DELEGATE] runs instead, or
 * the owner is repainted.
 */
open class AnimatedIcon protected constructor(
    private val frameCount: Int,
    private val frameDelayMs: Int,
    private val painter: (Graphics2D, Int, Int) -> Unit,
    private val size: Int = 16,
) : Icon {
    override fun getIconWidth(): Int = size
    override fun getIconHeight(): Int = size

    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
        val frame = ((System.currentTimeMillis() / frameDelayMs) % frameCount).toInt()
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.translate(x, y)
            painter(g2, frame, frameCount)
        } finally {
            g2.dispose()
        }
        if (c != null) Animator.register(c, frameDelayMs)
    }

    /** The platform's default progress spinner: eight dots, a bright one going round. */
    class Default : AnimatedIcon(8, 125, { g, frame, count ->
        for (i in 0 until count) {
            val a = 2 * Math.PI * i / count - Math.PI / 2
            val cx = 8 + 5.5 * Math.cos(a)
            val cy = 8 + 5.5 * Math.sin(a)
            val age = (frame - i + count) % count
            val alpha = (255 - age * 28).coerceAtLeast(40)
            g.color = Color(0x6C, 0x70, 0x7E, alpha)
            g.fill(java.awt.geom.Ellipse2D.Double(cx - 1.6, cy - 1.6, 3.2, 3.2))
        }
    })

    private object Animator {
        private val components = WeakHashMap<Component, Boolean>()
        private var timer: Timer? = null

        fun register(c: Component, delayMs: Int) {
            components[c] = true
            if (timer == null) {
                timer = Timer(delayMs) { tick() }.also { it.start() }
            }
        }

        private fun tick() {
            val targets = components.keys.toList()
            components.clear()
            for (c in targets) {
                val owner = rendererOwner(c)
                when {
                    owner != null && owner.isShowing -> {
                        val delegate = owner.getClientProperty(REFRESH_DELEGATE) as? Runnable
                        if (delegate != null) delegate.run() else owner.repaint()
                    }
                    c.isShowing -> c.repaint()
                }
            }
            // Components re-register when they paint again; with none left the timer stops.
            if (targets.isEmpty()) {
                timer?.stop()
                timer = null
            }
        }

        /** The nearest ancestor that allows animation in renderers, when [c] sits inside a renderer pane. */
        private fun rendererOwner(c: Component): JComponent? {
            var p: Component? = c
            var insideRenderer = false
            while (p != null) {
                if (p is javax.swing.CellRendererPane) insideRenderer = true
                if (insideRenderer && p is JComponent && p.getClientProperty(ANIMATION_IN_RENDERER_ALLOWED) == true) return p
                p = p.parent
            }
            return null
        }
    }

    companion object {
        /** Client property: when true on a list or table, icons in its renderers animate. */
        const val ANIMATION_IN_RENDERER_ALLOWED: String = "ANIMATION_IN_RENDERER_ALLOWED"

        /** Client property: a Runnable run instead of a repaint for each animation frame. */
        const val REFRESH_DELEGATE: String = "REFRESH_DELEGATE"
    }
}
