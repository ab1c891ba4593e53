/*
 * Flat, borderless button showing text and an icon that runs a callback on click and paints its
 * own rounded highlight. A mouse listener keeps hovered and pressed flags and repaints.
 * paintComponent reads those flags to fill a pill-shaped background, darker while pressed, before
 * the standard button painting draws the text and icon. Insets are forced to zero so highlight and
 * content use the whole component, and the enabled state picks the cursor and the text color used
 * on each paint.
 */
package com.github.sollerex.cod3.toolWindow.chat.content

import com.intellij.ui.JBColor
import com.intellij.util.ui.JBUI
import java.awt.Color
import java.awt.Cursor
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Insets
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.SwingConstants

class ChatChangeSummaryPanelManagerCreateInlineActionButton1 internal constructor(
    text: String,
    private val textColor: Color,
    icon: Icon,
    iconOnRight: Boolean,
    tooltip: String,
    onClick: () -> Unit,
) : JButton(text, icon) {
    private var hovered = false
    private var pressed = false
    /**
     * Theme keys can override both highlight colors, and the JBColor values are the fallback,
     * identical in light and dark themes.
     */
    private val hoverBg = JBColor.namedColor("Cod3.Chat.Action.HoverBackground", JBColor(0x434851, 0x434851))
    private val pressedBg = JBColor.namedColor("Cod3.Chat.Action.PressedBackground", JBColor(0x4A4F58, 0x4A4F58))

    init {
        isOpaque = false
        isContentAreaFilled = false
        isBorderPainted = false
        isFocusPainted = false
        border = JBUI.Borders.empty(0, 0)
        margin = Insets(0, 0, 0, 0)
        putClientProperty("JButton.minimumWidth", 0)
        background = com.intellij.util.ui.UIUtil.TRANSPARENT_COLOR
        foreground = textColor
        font = com.intellij.util.ui.UIUtil.getLabelFont().deriveFont(11f)

        // When iconOnRight is true, the text sits left of the icon, which puts the icon on the
        // right.
        horizontalTextPosition = if (iconOnRight) SwingConstants.LEFT else SwingConstants.RIGHT
        iconTextGap = 0

        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        toolTipText = tooltip
        addActionListener { onClick() }

        addMouseListener(object : MouseAdapter() {
            override fun mouseEntered(e: MouseEvent) {
                hovered = true
                repaint()
            }

            // Leaving also clears pressed, so dragging out while holding the mouse does not keep
            // the pressed highlight.
            override fun mouseExited(e: MouseEvent) {
                hovered = false
                pressed = false
                repaint()
            }

            override fun mousePressed(e: MouseEvent) {
                pressed = true
                repaint()
            }

            override fun mouseReleased(e: MouseEvent) {
                pressed = false
                repaint()
            }
        })
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        cursor = if (enabled) Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) else Cursor.getDefaultCursor()
        repaint()
    }

    /**
     * Both overloads report zero insets whatever border or look and feel is set.
     */
    override fun getInsets(): Insets = JBUI.emptyInsets()
    override fun getInsets(insets: Insets): Insets {
        insets.set(0, 0, 0, 0)
        return insets
    }

    override fun paintComponent(g: Graphics) {
        if (isEnabled && (hovered || pressed)) {
            val g2 = g.create() as Graphics2D
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                g2.color = if (pressed) pressedBg else hoverBg
                val insetX = JBUI.scale(2)
                val insetY = JBUI.scale(1)
                val w = (width - insetX * 2).coerceAtLeast(0)
                val h = (height - insetY * 2).coerceAtLeast(0)
                // The arc equals the highlight height, which gives fully rounded ends. For
                // example, a 20-pixel-tall button at scale 1 gives h = 18 and arc = 18, and
                // coerceAtLeast(1) keeps the arc above zero on collapsed sizes.
                val arc = h.coerceAtLeast(1)
                g2.fillRoundRect(insetX, insetY, w, h, arc, arc)
            } finally {
                g2.dispose()
            }
        }
        // The foreground is reset on every paint, so a disabled button uses the disabled label
        // color and re-enabling it restores textColor.
        foreground = if (isEnabled) textColor else com.intellij.util.ui.UIUtil.getLabelDisabledForeground()
        super.paintComponent(g)
    }
}
