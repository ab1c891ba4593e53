// Stand-in for the IntelliJ Platform (the host, which can't be had here): AbstractPopup, the window behind every JBPopup of the stand-in.
package com.intellij.ui.popup

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.ui.awt.RelativePoint
import java.awt.AWTEvent
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Font
import java.awt.GraphicsEnvironment
import java.awt.KeyboardFocusManager
import java.awt.Point
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.AWTEventListener
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.AbstractAction
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JWindow
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.border.EmptyBorder
import javax.swing.border.LineBorder
import javax.swing.border.MatteBorder

/**
 * A popup shown in an undecorated [JWindow] owned by the window it is shown over. It closes on
 * Escape (when it has focus), on a click outside it (unless turned off), and when its owner window
 * closes. A title bar moves it when movable; a corner grip resizes it when resizable.
 */
open class AbstractPopup internal constructor(
    final override val content: JComponent,
    private val preferredFocus: JComponent?,
    private val title: String?,
    private val resizable: Boolean,
    private val movable: Boolean,
    private val requestFocus: Boolean,
    private val focusable: Boolean,
    private val minSize: Dimension?,
    private val cancelOnClickOutside: Boolean,
    private val cancelKeyEnabled: Boolean,
    listeners: List<JBPopupListener>,
) : JBPopup {
    private val listeners = listeners.toMutableList()
    private var window: JWindow? = null
    private var outsideClickListener: AWTEventListener? = null
    private var ownerListener: WindowAdapter? = null
    private var ownerWindow: Window? = null
    private var requestedSize: Dimension? = null
    private var disposed = false

    override val isVisible: Boolean
        get() = window?.isVisible == true

    override val isDisposed: Boolean
        get() = disposed

    override var size: Dimension
        get() = window?.size ?: requestedSize ?: content.preferredSize
        set(value) {
            requestedSize = Dimension(value)
            window?.let {
                it.size = value
                it.validate()
            }
        }

    override fun addListener(listener: JBPopupListener) {
        listeners += listener
    }

    override fun show(point: RelativePoint) {
        showAt(point.component, point.screenPoint)
    }

    override fun showUnderneathOf(component: Component) {
        show(RelativePoint(component, Point(0, component.height)))
    }

    override fun showInCenterOf(component: Component) {
        val w = buildWindow(SwingUtilities.getWindowAncestor(component) ?: component as? Window)
        val p = Point(0, 0)
        SwingUtilities.convertPointToScreen(p, component)
        p.translate((component.width - w.width) / 2, (component.height - w.height) / 2)
        display(w, p)
    }

    /**
     * This stub reads only the editor from dataContext. Without an editor it falls back to the
     * keyboard focus owner, then to the active window. The platform's version also consults other
     * keys of the data context, such as the context component.
     */
    override fun showInBestPositionFor(dataContext: DataContext) {
        val editor = CommonDataKeys.EDITOR.getData(dataContext)
        if (editor != null) {
            val selection = editor.selectionModel
            val offset = if (selection.hasSelection()) selection.selectionEnd else editor.caretModel.offset
            val xy = editor.visualPositionToXY(editor.offsetToVisualPosition(offset))
            show(RelativePoint(editor.contentComponent, Point(xy.x, xy.y + editor.lineHeight)))
            return
        }
        val focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner
        if (focused != null && focused.isShowing) {
            showUnderneathOf(focused)
            return
        }
        val active = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
        if (active != null) showInCenterOf(active) else showAt(null, Point(200, 200))
    }

    private fun showAt(anchor: Component?, screenPoint: Point) {
        val owner = anchor?.let { SwingUtilities.getWindowAncestor(it) ?: it as? Window }
            ?: KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
        display(buildWindow(owner), screenPoint)
    }

    private fun buildWindow(owner: Window?): JWindow {
        check(!disposed) { "The popup was already closed" }
        window?.let { return it }
        val w = JWindow(owner)
        w.type = Window.Type.POPUP
        w.focusableWindowState = requestFocus || focusable
        val root = JPanel(BorderLayout())
        // The border colour is fixed in this stub. The platform's popup takes its border colour
        // from the current theme.
        root.border = LineBorder(Color(0xB0, 0xB4, 0xBA))
        if (title != null) root.add(titleBar(w, title), BorderLayout.NORTH)
        root.add(content, BorderLayout.CENTER)
        if (resizable) root.add(resizeGrip(w), BorderLayout.SOUTH)
        w.contentPane = root
        if (cancelKeyEnabled) {
            root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "standin.popup.cancel")
            root.actionMap.put("standin.popup.cancel", object : AbstractAction() {
                override fun actionPerformed(e: java.awt.event.ActionEvent) = cancel()
            })
        }
        w.pack()
        val size = requestedSize ?: w.size
        minSize?.let {
            size.width = maxOf(size.width, it.width)
            size.height = maxOf(size.height, it.height)
        }
        w.size = size
        ownerWindow = owner
        window = w
        return w
    }

    private fun display(w: JWindow, screenPoint: Point) {
        listeners.toList().forEach { it.beforeShown(LightweightWindowEvent(this)) }
        w.location = fitOnScreen(Rectangle(screenPoint, w.size))
        w.isVisible = true
        if (requestFocus) {
            w.toFront()
            SwingUtilities.invokeLater { (preferredFocus ?: content).requestFocusInWindow() }
        }
        installCloseTriggers(w)
    }

    private fun fitOnScreen(bounds: Rectangle): Point {
        val screen = GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
            .map { it.defaultConfiguration.bounds }
            .firstOrNull { it.contains(bounds.location) }
            ?: GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
        val x = bounds.x.coerceIn(screen.x, maxOf(screen.x, screen.x + screen.width - bounds.width))
        val y = bounds.y.coerceIn(screen.y, maxOf(screen.y, screen.y + screen.height - bounds.height))
        return Point(x, y)
    }

    private fun installCloseTriggers(w: JWindow) {
        if (cancelOnClickOutside && outsideClickListener == null) {
            val listener = AWTEventListener { event: AWTEvent ->
                if (event.id == MouseEvent.MOUSE_PRESSED) {
                    val source = (event as MouseEvent).component
                    val sourceWindow = source?.let { it as? Window ?: SwingUtilities.getWindowAncestor(it) }
                    if (sourceWindow != null && !isInside(sourceWindow, w)) cancel()
                }
            }
            outsideClickListener = listener
            Toolkit.getDefaultToolkit().addAWTEventListener(listener, AWTEvent.MOUSE_EVENT_MASK)
        }
        val owner = ownerWindow
        if (owner != null && ownerListener == null) {
            val listener = object : WindowAdapter() {
                override fun windowClosed(e: WindowEvent) = cancel()
                override fun windowIconified(e: WindowEvent) = cancel()
            }
            ownerListener = listener
            owner.addWindowListener(listener)
        }
    }

    /** True when [candidate] is the popup window or a window it owns (a popup opened from the popup). */
    private fun isInside(candidate: Window, popupWindow: Window): Boolean {
        var w: Window? = candidate
        while (w != null) {
            if (w === popupWindow) return true
            w = w.owner
        }
        return false
    }

    override fun cancel() = close(false)

    /** Closes the popup; [ok] tells listeners whether it closed by a choice. */
    protected fun close(ok: Boolean) {
        if (disposed) return
        disposed = true
        outsideClickListener?.let { Toolkit.getDefaultToolkit().removeAWTEventListener(it) }
        outsideClickListener = null
        ownerListener?.let { ownerWindow?.removeWindowListener(it) }
        ownerListener = null
        val w = window
        window = null
        if (w != null) {
            w.isVisible = false
            w.dispose()
        }
        val event = LightweightWindowEvent(this, ok)
        listeners.toList().forEach { it.onClosed(event) }
    }

    override fun dispose() = cancel()

    private fun titleBar(w: JWindow, text: String): JComponent {
        val label = JLabel(text)
        label.font = label.font.deriveFont(Font.BOLD)
        label.border = javax.swing.border.CompoundBorder(MatteBorder(0, 0, 1, 0, Color(0xD0, 0xD3, 0xD8)), EmptyBorder(4, 8, 4, 8))
        if (movable) {
            label.cursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR)
            val drag = object : MouseAdapter() {
                private var start: Point? = null
                private var origin: Point? = null

                override fun mousePressed(e: MouseEvent) {
                    start = e.locationOnScreen
                    origin = w.location
                }

                override fun mouseDragged(e: MouseEvent) {
                    val s = start ?: return
                    val o = origin ?: return
                    w.setLocation(o.x + e.locationOnScreen.x - s.x, o.y + e.locationOnScreen.y - s.y)
                }
            }
            label.addMouseListener(drag)
            label.addMouseMotionListener(drag)
        }
        return label
    }

    private fun resizeGrip(w: JWindow): JComponent {
        val grip = object : JComponent() {
            override fun paintComponent(g: java.awt.Graphics) {
                g.color = Color(0xA0, 0xA4, 0xAA)
                for (i in 0 until 3) {
                    val d = 4 + i * 3
                    g.drawLine(width - d, height - 2, width - 2, height - d)
                }
            }
        }
        grip.preferredSize = Dimension(12, 12)
        grip.cursor = Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR)
        val bar = JPanel(BorderLayout())
        bar.isOpaque = false
        bar.add(grip, BorderLayout.EAST)
        val drag = object : MouseAdapter() {
            private var start: Point? = null
            private var startSize: Dimension? = null

            override fun mousePressed(e: MouseEvent) {
                start = e.locationOnScreen
                startSize = w.size
            }

            override fun mouseDragged(e: MouseEvent) {
                val s = start ?: return
                val sz = startSize ?: return
                var width = sz.width + e.locationOnScreen.x - s.x
                var height = sz.height + e.locationOnScreen.y - s.y
                minSize?.let {
                    width = maxOf(width, it.width)
                    height = maxOf(height, it.height)
                }
                w.setSize(maxOf(width, 40), maxOf(height, 30))
                w.validate()
            }
        }
        grip.addMouseListener(drag)
        grip.addMouseMotionListener(drag)
        return bar
    }
}
