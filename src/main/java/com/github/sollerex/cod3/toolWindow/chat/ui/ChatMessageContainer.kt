/*
 * A JBPanel subclass that only passes its layout manager through.
 */
package com.github.sollerex.cod3.toolWindow.chat.ui

import com.intellij.ui.components.JBPanel

class ChatMessageContainer(layout: java.awt.LayoutManager) : JBPanel<JBPanel<*>>(layout)
