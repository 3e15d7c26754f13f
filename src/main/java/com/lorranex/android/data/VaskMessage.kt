/*
 * Holds one chat message as an immutable record with a required chat id and kind, plus nullable
 * fields for each kind of content (text, audio, attachment, checklist, card and table payloads)
 * that stay null when unused. Defaults give each new message a random UUID id, sender Me, status
 * LocalSent and a creation time as an ISO-8601 UTC string.
 */
package com.lorranex.android.data

import java.time.Instant
import java.util.UUID

/**
 * Because id and createdAt take their defaults at construction, two messages built from the same
 * arguments are not equal, while copy() keeps both unless they are overridden.
 */
data class VaskMessage(
    val id: String = UUID.randomUUID().toString(),
    val chatId: String,
    val sender: VaskMessageSender = VaskMessageSender.Me,
    val kind: VaskMessageKind,
    val text: String? = null,
    val audioLocalUri: String? = null,
    val attachmentId: String? = null,
    val attachmentFileName: String? = null,
    val attachmentContentType: String? = null,
    val attachmentByteSize: Long? = null,
    val attachmentLocalUri: String? = null,
    val duration: Long? = null,
    val checklistItems: List<VaskChecklistItem>? = null,
    val checklistTitle: String? = null,
    val bookCardPayload: VaskBookCardListPayload? = null,
    val musicCardPayload: VaskMusicCardPayload? = null,
    val tablePayload: VaskTablePayload? = null,
    val wellnessPollPayload: VaskWellnessPollPayload? = null,
    val providerLinksPayload: VaskProviderLinksPayload? = null,
    val replyToMessageId: String? = null,
    val reactions: List<VaskMessageReaction>? = null,
    val replyTo: VaskReplySnapshot? = null,
    val authorDisplayName: String? = null,
    val editedAt: String? = null,
    val deletedAt: String? = null,
    val pinnedAt: String? = null,
    val createdAt: String = Instant.now().toString(),
    val status: VaskMessageStatus = VaskMessageStatus.LocalSent
)
