/*
 * Represents one group chat message whose optional fields carry text, attachment, reply, reaction,
 * checklist or table content, with timestamps kept as ISO-8601 strings.
 */
package com.lorranex.android.data

import java.time.Instant

data class VaskGroupMessage(
    val id: String,
    val groupChatId: String,
    val authorId: String,
    val kind: String = "text",
    val text: String? = null,
    val author: VaskGroupUser? = null,
    val deliveredAt: String? = null,
    val attachmentId: String? = null,
    val attachmentContentType: String? = null,
    val attachmentFileName: String? = null,
    val attachmentSizeBytes: Int? = null,
    val attachmentLocalUri: String? = null,
    val duration: Int? = null,
    val replyToMessageId: String? = null,
    val replyTo: VaskReplySnapshot? = null,
    val reactions: List<VaskMessageReaction>? = null,
    val checklistItems: List<VaskChecklistItem>? = null,
    val checklistTitle: String? = null,
    val tablePayload: VaskTablePayload? = null,
    val deletedAt: String? = null,
    val createdAt: String = Instant.now().toString(),
    val updatedAt: String = Instant.now().toString()
)
