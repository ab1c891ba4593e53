/*
 * Switches the chat input between a send and a stop button and shows an animated "Thinking…"
 * banner kept as the last child of the message container. createActionButtons must run first: it
 * builds the buttons, the banner and a container listener, and every other method returns without
 * effect while those fields are still null. Each public method posts its work through
 * SwingUtilities.invokeLater, so callers need not be on the event dispatch thread. Once started,
 * the banner is moved back to the tail whenever another message is added, and stopping it removes
 * it from the container again.
 */
package com.github.sollerex.cod3.toolWindow.chat.ui

import com.github.sollerex.cod3.ui.Icons
import com.intellij.icons.AllIcons
import com.intellij.ui.components.IconLabelButton
import com.intellij.util.ui.JBUI
import java.awt.CardLayout
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.event.ContainerAdapter
import java.awt.event.ContainerEvent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.SwingUtilities

internal class ChatStreamingUiManager(
    private val messageContainer: ChatMessageContainer,
    private val scroll: JScrollPane,
) {

    private var sendButton: IconLabelButton? = null
    private var stopButton: IconLabelButton? = null
    private var actionButtonPanel: JPanel? = null
    private var actionButtonLayout: CardLayout? = null

    private var thinkingBannerContainer: JPanel? = null
    private var thinkingShimmer: ShimmerLabel? = null

    fun createActionButtons(
        onSend: () -> Unit,
        onInterrupt: () -> Unit,
    ): JPanel {
        // The click handler only forwards to the supplied callback, so the caller decides what
        // sending means.
        sendButton = IconLabelButton(Icons.send) { onSend() }.apply {
            minimumSize = Dimension(24, 24)
            preferredSize = Dimension(24, 24)
            cursor = Cursor(Cursor.HAND_CURSOR)
        }
        stopButton = IconLabelButton(AllIcons.Actions.Suspend) { onInterrupt() }.apply {
            minimumSize = Dimension(24, 24)
            preferredSize = Dimension(24, 24)
            cursor = Cursor(Cursor.HAND_CURSOR)
            toolTipText = "Interrupt"
        }
        // The two buttons share one slot through this CardLayout, and showSendButton and
        // showStopButton pick the visible one by the card names "send" and "stop".
        actionButtonLayout = CardLayout()
        actionButtonPanel = JPanel(actionButtonLayout).apply {
            isOpaque = false
            add(sendButton!!, "send")
            add(stopButton!!, "stop")
            actionButtonLayout!!.show(this, "send")
        }

        thinkingShimmer = ShimmerLabel("Thinking…")
        thinkingBannerContainer = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
            isOpaque = false
            border = JBUI.Borders.empty(0, JBUI.scale(8), 0, 0)
            add(thinkingShimmer)
            // The banner starts hidden and is not yet a child of the message container;
            // startThinkingIndicator is what adds it.
            isVisible = false
        }

        // Keep a visible thinking indicator below any newly added message
        messageContainer.addContainerListener(object : ContainerAdapter() {
            override fun componentAdded(e: ContainerEvent) {
                val added = e.child ?: return
                // Moving the banner to the tail re-adds it, which fires this listener again;
                // returning here keeps that from looping.
                if (added === thinkingBannerContainer) return

                if (thinkingBannerContainer?.parent == messageContainer && thinkingBannerContainer?.isVisible == true) {
                    // Deferred so the reorder runs after the current add has finished, rather than
                    // changing the children during the add notification.
                    SwingUtilities.invokeLater { moveThinkingIndicatorToTail() }
                }
            }
        })

        return actionButtonPanel!!
    }

    fun showSendButton() {
        SwingUtilities.invokeLater {
            val panel = actionButtonPanel ?: return@invokeLater
            actionButtonLayout?.show(panel, "send")
        }
    }

    fun showStopButton() {
        SwingUtilities.invokeLater {
            val panel = actionButtonPanel ?: return@invokeLater
            actionButtonLayout?.show(panel, "stop")
        }
    }

    fun setInputEnabled(enabled: Boolean) {
        SwingUtilities.invokeLater {
            // Only the send button is disabled, so the stop button stays usable while input is
            // off.
            val send = sendButton ?: return@invokeLater
            send.isEnabled = enabled
        }
    }

    fun startThinkingIndicator() {
        SwingUtilities.invokeLater {
            val container = thinkingBannerContainer ?: return@invokeLater
            val shimmer = thinkingShimmer ?: return@invokeLater
            // A second start while the banner is visible is ignored, so the animation is not
            // restarted and the scroll position is not forced.
            if (container.isVisible) return@invokeLater

            moveThinkingIndicatorToTail()
            val vbar = scroll.verticalScrollBar
            // Checked before the banner is shown; for example maximum 1000, value 700 and
            // visibleAmount 290 leave 10 pixels, under the scaled 24, so the view counts as at the
            // bottom.
            val wasAtBottom = vbar != null && (vbar.maximum - (vbar.value + vbar.visibleAmount)) < JBUI.scale(24)
            shimmer.setTextValue("Thinking…")
            shimmer.startAnimation()
            container.isVisible = true
            messageContainer.revalidate()
            messageContainer.repaint()
            if (wasAtBottom && vbar != null) {
                // The jump is posted again so that it runs after revalidate has grown the scroll
                // range and maximum includes the banner.
                SwingUtilities.invokeLater {
                    vbar.value = vbar.maximum
                }
            }
        }
    }

    fun stopThinkingIndicator() {
        SwingUtilities.invokeLater {
            val container = thinkingBannerContainer ?: return@invokeLater
            val shimmer = thinkingShimmer ?: return@invokeLater
            shimmer.stopAnimation()
            container.isVisible = false
            // Removing the banner also makes the listener's parent check fail, so later messages
            // no longer pull it to the tail.
            if (container.parent == messageContainer) {
                messageContainer.remove(container)
            }
            messageContainer.revalidate()
            messageContainer.repaint()
        }
    }

    private fun moveThinkingIndicatorToTail() {
        val container = thinkingBannerContainer ?: return
        // Removing before adding makes the banner the last child whether or not it was already
        // present.
        if (container.parent == messageContainer) {
            messageContainer.remove(container)
        }
        messageContainer.add(container)
        messageContainer.revalidate()
        messageContainer.repaint()
    }
}
