package com.github.sollerex.cod3.ui.components.tokens

import com.intellij.icons.AllIcons
import com.intellij.ui.JBColor
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * A rounded chip with an icon and a title. Clicking the title runs onNavigate when one is given.
 * The close cross shows once a close handler exists, from onClose or from setOnClose, which
 * replaces the handler after the chip is built. A selected chip gets an accent outline.
 */
class RoundedTokenLabel(
    text: String,
    icon: Icon?,
    private val selected: Boolean = false,
    private val backgroundColor: Color = DEFAULT_BACKGROUND,
    private val onNavigate: (() -> Unit)? = null,
    onClose: (() -> Unit)? = null,
) : JPanel(FlowLayout(FlowLayout.LEFT, JBUI.scale(4), 0)) {

    private var onCloseHandler: (() -> Unit)? = onClose

    private val titleLabel = JLabel(text, icon, JLabel.LEFT).apply {
        font = UIUtil.getLabelFont().deriveFont((UIUtil.getLabelFont().size2D - 1f).coerceAtLeast(10f))
        foreground = UIUtil.getLabelForeground()
        toolTipText = text
        if (onNavigate != null) {
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    onNavigate.invoke()
                }
            })
        }
    }

    private val closeLabel = JLabel(AllIcons.Actions.Close).apply {
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        isVisible = onClose != null
        addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                onCloseHandler?.invoke()
            }
        })
    }

    init {
        isOpaque = false
        border = JBUI.Borders.empty(2, 6, 2, 4)
        add(titleLabel)
        add(closeLabel)
    }

    fun setOnClose(handler: () -> Unit) {
        onCloseHandler = handler
        closeLabel.isVisible = true
        revalidate()
        repaint()
    }

    /**
     * The chip never stretches beyond its preferred size in box or row layouts.
     */
    override fun getMaximumSize(): Dimension = preferredSize

    override fun paintComponent(g: Graphics) {
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            val arc = JBUI.scale(10)
            g2.color = backgroundColor
            g2.fillRoundRect(0, 0, width - 1, height - 1, arc, arc)
            if (selected) {
                g2.color = SELECTED_OUTLINE
                g2.stroke = BasicStroke(JBUI.scale(1).toFloat())
                g2.drawRoundRect(0, 0, width - 1, height - 1, arc, arc)
            }
        } finally {
            g2.dispose()
        }
        super.paintComponent(g)
    }

    companion object {
        private val DEFAULT_BACKGROUND = JBColor(0xEBEDF0, 0x3A3D41)
        private val SELECTED_OUTLINE = JBColor(0x3574F0, 0x548AF7)
    }
}
