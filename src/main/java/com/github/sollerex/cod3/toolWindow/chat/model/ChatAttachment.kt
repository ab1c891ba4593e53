package com.github.sollerex.cod3.toolWindow.chat.model

import java.util.UUID
import javax.swing.Icon

/**
 * Context sent along with a message: a file, a selection, a snippet or an image description.
 * ReferencePopupProvider keeps its chips and mention tokens as these too, keyed by id.
 *
 * Each instance gets a random id, so two attachments with identical content still compare
 * unequal; copy() keeps the id. Offsets are set only for ranges of a file, and fromSelection only
 * for the attachment that follows the editor selection.
 */
data class ChatAttachment(
    val title: String,
    val content: String,
    val icon: Icon?,
    val navigationPath: String?,
    val startOffset: Int? = null,
    val endOffset: Int? = null,
    val fromSelection: Boolean = false,
    val id: UUID = UUID.randomUUID(),
)
