// Stand-in for the IntelliJ Platform (the host, which can't be had here): EditorEmbeddedComponentManager with the members Cod3
// calls: a Swing component shown between the lines of an editor, as a block inlay whose room the
// component fills (it is a real child of the editor's text pane, so it takes clicks and keys).
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.ex.EditorEx
import java.awt.Point
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingUtilities

class EditorEmbeddedComponentManager private constructor() {

    /** How the component is sized: none() keeps its preferred size. */
    class ResizePolicy private constructor() {
        companion object {
            @JvmStatic
            fun none(): ResizePolicy = ResizePolicy()
        }
    }

    /** Makes the inlay's renderer (the stand-in paints nothing under the component). */
    interface RendererFactory

    class Properties(
        val resizePolicy: ResizePolicy,
        val rendererFactory: RendererFactory?,
        val relatesToPrecedingText: Boolean,
        val showAbove: Boolean,
        val priority: Int,
        val offset: Int,
    )

    /**
     * Shows [component] above (or below) the line of properties.offset. Disposing the returned inlay
     * removes the component. Null when the editor is not the stand-in's or the offset is outside the
     * document.
     */
    fun addComponent(editor: EditorEx, component: JComponent, properties: Properties): Inlay<*>? {
        val impl = editor as? EditorImpl ?: return null
        return impl.inlayModel.addEmbeddedComponent(
            component,
            properties.offset,
            properties.relatesToPrecedingText,
            properties.showAbove,
            properties.priority,
            fullWidth = false,
        )
    }

    companion object {
        private val instance = EditorEmbeddedComponentManager()

        @JvmStatic
        fun getInstance(): EditorEmbeddedComponentManager = instance
    }
}

/** Sizes the inlay after the component's preferred size (or the editor's width). */
internal class EmbeddedComponentRenderer(
    val component: JComponent,
    private val fullWidth: Boolean,
) : EditorCustomElementRenderer {
    override fun calcWidthInPixels(inlay: Inlay<*>): Int {
        if (!fullWidth) return component.preferredSize.width
        val editor = inlay.editor as EditorImpl
        val pane = editor.textPane
        return (editor.scrollPane.viewport.width - pane.insets.left - pane.insets.right).coerceAtLeast(component.preferredSize.width)
    }

    override fun calcHeightInPixels(inlay: Inlay<*>): Int = component.preferredSize.height
}

/**
 * The text pane's child that holds an embedded component at (0, 0) and its inlay's size. A change of
 * the component's preferred size (or a revalidation inside it) resizes the inlay; a move of the
 * component from elsewhere is put back.
 */
internal class EmbeddedComponentHost(val component: JComponent) : JPanel(null) {
    var inlay: InlayImpl<*>? = null
    private var updateScheduled = false

    init {
        isOpaque = false
        add(component)
        component.addPropertyChangeListener("preferredSize") { scheduleUpdate() }
        component.addComponentListener(object : ComponentAdapter() {
            override fun componentMoved(e: ComponentEvent) {
                if (component.location != Point(0, 0)) component.location = Point(0, 0)
            }
        })
    }

    override fun doLayout() {
        component.setBounds(0, 0, width, height)
    }

    override fun invalidate() {
        super.invalidate()
        @Suppress("SENSELESS_COMPARISON")
        if (component != null) scheduleUpdate()
    }

    private fun scheduleUpdate() {
        if (updateScheduled) return
        updateScheduled = true
        SwingUtilities.invokeLater {
            updateScheduled = false
            inlay?.takeIf { it.isValid }?.update()
        }
    }
}
