/*
 * Draws one chat session as a rounded, hover-highlighted row. Its title is cut to fit the space
 * left by a right slot that flips between a time view and action buttons. Construction wires two
 * mouse listeners: text and time parts open the chat on click, while the action buttons only drive
 * hover, so pressing them does not open the chat. setHovered is the single point where hover
 * changes; it swaps the right slot card, refits the title and repaints. The title is also refitted
 * on every resize.
 */
package com.github.sollerex.cod3.toolWindow

import com.intellij.ui.JBColor
import com.intellij.util.ui.JBUI

import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.MouseInfo
import java.awt.Point
import java.awt.RenderingHints
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities

class SessionBubble(
    private val label: JLabel,
    private val rightSlot: JPanel,
    timeLabel: JLabel,
    timeView: JPanel,
    actionsPanel: JPanel,
    renameButton: JComponent,
    deleteButton: JComponent,
    private val moreButton: JComponent,
    private val factory: Cod3ToolWindowFactory,
    private val fullTitle: String,
    private val rightSlotLayout: CardLayout,
    private val chatId: Int,
    layout: BorderLayout,
) : JPanel(layout) {
    /**
     * The JBColor fallbacks apply when the theme does not define the named key.
     */
    private val normalBg = JBColor.namedColor("Cod3.Chat.Session.Background", JBColor(0x2B2D30, 0x2B2D30))
    private val hoverBg = JBColor.namedColor("Cod3.Chat.Session.HoverBackground", JBColor(0x35383D, 0x35383D))
    private val normalBorder = JBColor.namedColor("Cod3.Chat.Session.Border", JBColor(0x484C54, 0x484C54))
    private val hoverBorder = JBColor.namedColor("Cod3.Chat.Session.HoverBorder", JBColor(0x5A5E67, 0x5A5E67))
    /**
     * Read by paintComponent and changed only through setHovered.
     */
    private var hovered = false

    private val openHoverListener = OpenHoverListener(factory = factory, chatId = chatId, bubble = this)
    private val hoverOnlyListener = object : java.awt.event.MouseAdapter() {
        override fun mouseEntered(e: java.awt.event.MouseEvent) {
            setHovered(true)
        }

        override fun mouseExited(e: java.awt.event.MouseEvent) {
            // См. OpenHoverListener.mouseExited.
            SwingUtilities.invokeLater {
                if (isPointerInsideBubble()) return@invokeLater
                setHovered(false)
            }
        }
    }

    init {
        border = JBUI.Borders.empty(12, 20, 12, 8)
        add(label, BorderLayout.CENTER)
        add(rightSlot, BorderLayout.EAST)

        cursor = java.awt.Cursor(java.awt.Cursor.HAND_CURSOR)

        // Each passive part gets the same listener, so clicking anywhere on the text or time opens
        // the chat.
        addMouseListener(openHoverListener)
        label.addMouseListener(openHoverListener)
        rightSlot.addMouseListener(openHoverListener)
        timeLabel.addMouseListener(openHoverListener)
        timeView.addMouseListener(openHoverListener)

        actionsPanel.addMouseListener(hoverOnlyListener)
        // More / delete / rename also trigger hover
        renameButton.addMouseListener(hoverOnlyListener)
        deleteButton.addMouseListener(hoverOnlyListener)
        moreButton.addMouseListener(hoverOnlyListener)

        addComponentListener(object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent) {
                updateCollapsedTitle()
            }
        })

        // At construction the width is still 0, which would drop the available width to its floor.
        // So the title is fitted again after this event and on each resize.
        SwingUtilities.invokeLater { updateCollapsedTitle() }
    }

    /**
     * Maps the screen pointer into this panel's coordinates. Null pointer info or any thrown
     * exception yields false, which lets the exit handlers turn hover off.
     */
    fun isPointerInsideBubble(): Boolean {
        return runCatching {
            val pointerInfo = MouseInfo.getPointerInfo()?.location
                ?: return@runCatching false
            val localPoint = Point(pointerInfo)
            SwingUtilities.convertPointFromScreen(localPoint, this)
            contains(localPoint)
        }.getOrDefault(false)
    }

    private fun updateCollapsedTitle() {
        val fm = label.getFontMetrics(label.font)
        // Before the first layout the right slot's width is 0, so its preferred width is used
        // instead.
        val rightWidth = if (rightSlot.width > 0) rightSlot.width else rightSlot.preferredSize.width
        // Example at scale 1: a width of 300 with an 80 px right slot leaves 152 px. A width of
        // 100 gives -48, which is raised to the 40 floor.
        val available = (width - rightWidth - JBUI.scale(68)).coerceAtLeast(JBUI.scale(40))
        label.text = factory.ellipsizeToWidth(fullTitle, fm, available)
    }

    fun setHovered(value: Boolean) {
        // Repeated enter events from the bubble and its children return here, so they cause no
        // relayout or repaint.
        if (hovered == value) return
        hovered = value
        // Whenever hover state changes, re-evaluate collapsed title so ... stays in sync.
        rightSlotLayout.show(rightSlot, if (hovered) "actions" else "time")
        rightSlot.revalidate()
        updateCollapsedTitle()
        repaint()
    }

    override fun paintComponent(g: Graphics) {
        // Paints on a copy so the antialias hint and colors do not leak into the caller's
        // Graphics; the finally block always disposes it.
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.color = if (hovered) hoverBg else normalBg
            g2.fillRoundRect(0, 0, width, height, 24, 24)
            g2.color = if (hovered) hoverBorder else normalBorder
            // The width and height minus 1 keep the outline stroke inside the component bounds.
            g2.drawRoundRect(0, 0, width - 1, height - 1, 24, 24)
        } finally {
            g2.dispose()
        }
    }

    override fun getMaximumSize(): Dimension {
        // Unbounded width with the preferred height lets a stacking layout stretch rows sideways
        // without growing them taller.
        val pref = preferredSize
        return Dimension(Int.MAX_VALUE, pref.height)
    }
}
