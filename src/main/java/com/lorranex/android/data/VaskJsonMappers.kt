/*
 * Converts the app's domain models to and from org.json objects for storage and server responses.
 * The `toJson` writers put each field directly, so a null property leaves its key out. The readers
 * (`to...OrNull` and `parse...`) return null when a required id or similar field is missing or
 * blank. They fill optional fields through the shared helpers `optNullableString`,
 * `optPositiveLong` and `enumValueOfOrDefault`. Array readers go through `toListNotNull`, which
 * skips entries that aren't objects and records the reader rejects. Message parsing picks its
 * structured payload from the message `kind` and may decrypt the text with device keys before
 * building the message.
 */
package com.lorranex.android.data

import com.lorranex.android.call.VaskWebRTCIceServer
import com.lorranex.android.call.VaskWebRTCSignalPayload
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Read back by toProfile, which gives id, displayName and role defaults when they are absent and
 * reads the optional strings as null when missing or blank.
 */
internal fun VaskProfile.toJson(): JSONObject =
    JSONObject()
        .put("id", id)
        .put("displayName", displayName)
        .put("handle", handle)
        .put("vaskId", vaskId)
        .put("role", role)
        .put("avatarUrl", avatarUrl)
        .put("avatarLocalUri", avatarLocalUri)

/**
 * Uses flat field names, which toContactOrNull checks before looking inside a nested user object,
 * so a stored contact re-parses without needing the nested fallback.
 */
internal fun VaskContact.toJson(): JSONObject =
    JSONObject()
        .put("id", id)
        .put("targetUserId", targetUserId)
        .put("displayName", displayName)
        .put("handle", handle)
        .put("vaskId", vaskId)
        .put("avatarUrl", avatarUrl)
        .put("avatarLocalUri", avatarLocalUri)
        .put("nodePreference", nodePreference)
        .put("isBot", isBot)
        .put("botType", botType)
        .put("createdAt", createdAt)

/**
 * Read back by toChatOrNull, which rejects the object unless id, contactId, createdAt and
 * updatedAt are all non-blank, so a chat written with any of them null won't come back.
 */
internal fun VaskChat.toJson(): JSONObject =
    JSONObject()
        .put("id", id)
        .put("contactId", contactId)
        .put("createdAt", createdAt)
        .put("updatedAt", updatedAt)
        .put("unreadCount", unreadCount)

/**
 * latestPreview is written as a plain string. toVaultOrNull reads that string only when there is
 * no latestItem object, and this writer never emits one.
 */
internal fun VaskVault.toJson(): JSONObject =
    JSONObject()
        .put("id", id)
        .put("title", title)
        .put("icon", icon)
        .put("color", color)
        .put("itemCount", itemCount)
        .put("pinnedCount", pinnedCount)
        .put("latestPreview", latestPreview)
        .put("createdAt", createdAt)
        .put("updatedAt", updatedAt)

/**
 * sizeBytes and duration are read back by toVaultItemOrNull only when positive, so a stored zero
 * returns as null.
 */
internal fun VaskVaultItem.toJson(): JSONObject =
    JSONObject()
        .put("id", id)
        .put("vaultId", vaultId)
        .put("kind", kind)
        .put("text", text)
        .put("attachmentId", attachmentId)
        .put("fileName", fileName)
        .put("contentType", contentType)
        .put("sizeBytes", sizeBytes)
        .put("localUri", localUri)
        .put("duration", duration)
        .put("createdAt", createdAt)
        .put("pinnedAt", pinnedAt)

/**
 * Maps the kind case-insensitively to a short label. Text and link items show their own text, or
 * "" when it is null, and file items show their file name. An unknown kind falls back to the text,
 * then the file name, then the raw kind, e.g. kind "sticker" with no text or name yields
 * "sticker".
 */
internal fun VaskVaultItem.previewText(): String =
    when (kind.lowercase()) {
        "text", "link" -> text.orEmpty()
        "image" -> "Image"
        "video" -> "Video"
        "audio" -> "Voice message"
        "file" -> fileName ?: "File"
        else -> text ?: fileName ?: kind
    }

/**
 * Returns null when the reactions array is absent but an empty list when it is present and empty.
 * toJson writes the array only for a non-null list, so both states survive a round trip. Entries
 * that aren't objects, or that have a blank userId or emoji, are skipped.
 */
internal fun JSONObject.parseReactions(): List<VaskMessageReaction>? {
    val arr = optJSONArray("reactions") ?: return null
    val out = mutableListOf<VaskMessageReaction>()
    for (i in 0 until arr.length()) {
        val item = arr.optJSONObject(i) ?: continue
        val userId = item.optString("userId").takeIf { it.isNotBlank() } ?: continue
        val emoji = item.optString("emoji").takeIf { it.isNotBlank() } ?: continue
        out.add(VaskMessageReaction(userId, emoji))
    }
    return out
}

/**
 * Produces objects of the shape parseReactions reads. No deduplication happens here, so a repeated
 * userId/emoji pair is written twice.
 */
internal fun List<VaskMessageReaction>.toJsonArray(): JSONArray =
    JSONArray().also { arr ->
        for (r in this) {
            arr.put(
                JSONObject()
                    .put("userId", r.userId)
                    .put("emoji", r.emoji)
            )
        }
    }

/**
 * Enums are stored by name, e.g. kind Image as "Image" and status ServerAccepted as
 * "ServerAccepted". toMessageOrNull lowercases both before matching, so they round-trip. No
 * authorId is written, so on reread the sender comes from the stored sender field.
 */
internal fun VaskMessage.toJson(): JSONObject =
    JSONObject()
        .put("id", id)
        .put("chatId", chatId)
        .put("sender", sender.name)
        .put("kind", kind.name)
        .put("text", text)
        .put("audioLocalUri", audioLocalUri)
        .put("attachmentId", attachmentId)
        .put("attachmentFileName", attachmentFileName)
        .put("attachmentContentType", attachmentContentType)
        .put("attachmentByteSize", attachmentByteSize)
        .put("attachmentLocalUri", attachmentLocalUri)
        .put("duration", duration)
        .put("replyToMessageId", replyToMessageId)
        .put("createdAt", createdAt)
        .put("status", status.name)
        .put("editedAt", editedAt)
        .put("deletedAt", deletedAt)
        .put("pinnedAt", pinnedAt)
        .apply {
            // A message carries at most one `payload`. A music card, table, poll or provider-link
            // payload is written first (each is only read for its own kind), then the checklist,
            // which takes precedence over a book card payload.
            val payloadJson = musicCardPayload?.toJson() ?: tablePayload?.toJson() ?: wellnessPollPayload?.toJson()
                ?: providerLinksPayload?.toJson() ?: checklistPayloadJson() ?: bookCardPayloadJson()
            if (payloadJson != null) put("payload", payloadJson)
        }
        .apply {
            // Skipped when reactions is null, which keeps null distinct from an empty list.
            reactions?.let { put("reactions", it.toJsonArray()) }
        }
        .apply { replyTo?.let { put("replyTo", it.toJson()) } }

/**
 * kind is written in lower case, e.g. Audio as "audio", to match the lowercase cases in
 * toReplySnapshotOrNull.
 */
internal fun VaskReplySnapshot.toJson(): JSONObject =
    JSONObject()
        .put("id", id)
        .put("authorId", authorId)
        .put("authorName", authorName)
        .put("kind", kind.name.lowercase())
        .put("text", text)
        .put("deleted", deleted)
        .put("encrypted", encrypted)
        .put("attachmentContentType", attachmentContentType)
        .put("attachmentFileName", attachmentFileName)
        .put("duration", duration)

/**
 * Only a non-blank id is required. A kind other than audio, image, video, document or file becomes
 * Text. duration is kept only when positive, and deleted and encrypted default to false when
 * absent.
 */
internal fun JSONObject.toReplySnapshotOrNull(): VaskReplySnapshot? {
    val id = optString("id").takeIf { it.isNotBlank() } ?: return null
    return VaskReplySnapshot(
        id = id,
        authorId = optNullableString("authorId"),
        authorName = optNullableString("authorName"),
        kind = when (optString("kind").lowercase()) {
            "audio" -> VaskMessageKind.Audio
            "image" -> VaskMessageKind.Image
            "video", "document", "file" -> VaskMessageKind.File
            else -> VaskMessageKind.Text
        },
        text = optNullableString("text"),
        deleted = optBoolean("deleted", false),
        encrypted = optBoolean("encrypted", false),
        attachmentContentType = optNullableString("attachmentContentType"),
        attachmentFileName = optNullableString("attachmentFileName"),
        duration = optPositiveLong("duration")
    )
}

/**
 * Writes the book card list under kind "book_card_list", one of the two spellings toMessageOrNull
 * accepts. Returns null when the message has no book card payload, which ends the elvis chain in
 * toJson without adding a payload.
 */
internal fun VaskMessage.bookCardPayloadJson(): JSONObject? {
    val p = bookCardPayload ?: return null
    return JSONObject()
        .put("kind", "book_card_list")
        .put("query", p.query)
        .put(
            "cards",
            JSONArray().apply {
                // Authors become a JSON array built from the list; parseBookCardListPayload drops
                // blank author strings when reading them back.
                for (card in p.cards) {
                    put(
                        JSONObject()
                            .put("id", card.id)
                            .put("title", card.title)
                            .put("authors", JSONArray(card.authors))
                            .put("sourceId", card.sourceId)
                            .put("sourceName", card.sourceName)
                            .put("language", card.language)
                            .put("coverProxyUrl", card.coverProxyUrl)
                            .put("fallbackText", card.fallbackText)
                            .put(
                                "formats",
                                JSONArray().apply {
                                    for (a in card.formats) {
                                        put(
                                            JSONObject()
                                                .put("format", a.format)
                                                .put("mediaType", a.mediaType)
                                                .put("action", a.action)
                                                .put("acquisitionId", a.acquisitionId)
                                                .put("disabledReason", a.disabledReason)
                                        )
                                    }
                                }
                            )
                            .apply {
                                // The acquired object is added only when the card has one, so its
                                // absence reads back as null.
                                card.acquired?.let { ack ->
                                    put(
                                        "acquired",
                                        JSONObject()
                                            .put("format", ack.format)
                                            .put("fileName", ack.fileName)
                                            .put("contentType", ack.contentType)
                                            .put("byteSize", ack.byteSize)
                                            .put("attachmentId", ack.attachmentId)
                                    )
                                }
                            }
                    )
                }
            }
        )
}

/**
 * Returns null when checklistItems is null, so toJson moves on to the book card payload. A null
 * title is written as "", which parseChecklistPayload turns back into null because blank strings
 * read as null.
 */
internal fun VaskMessage.checklistPayloadJson(): JSONObject? {
    val items = checklistItems ?: return null
    return JSONObject()
        .put("title", checklistTitle.orEmpty())
        .put(
            "items",
            JSONArray().apply {
                for (item in items) {
                    put(
                        JSONObject()
                            .put("id", item.id)
                            .put("text", item.text)
                            .put("checked", item.checked)
                    )
                }
            }
        )
}

/**
 * Returns items and title as a pair without checking the payload kind: (null, null) with no
 * payload object, and (null, title) when items is missing. Items lacking a non-blank id or text
 * are skipped, e.g. [{"id":"a","text":"Milk"},{"id":"b"}] gives one item. checked is false unless
 * given.
 */
internal fun JSONObject.parseChecklistPayload(): Pair<List<VaskChecklistItem>?, String?> {
    val payload = optJSONObject("payload") ?: return null to null
    val title = payload.optNullableString("title")
    val itemsJson = payload.optJSONArray("items") ?: return null to title
    val items = mutableListOf<VaskChecklistItem>()
    for (index in 0 until itemsJson.length()) {
        val item = itemsJson.optJSONObject(index) ?: continue
        val id = item.optNullableString("id") ?: continue
        val text = item.optNullableString("text") ?: continue
        items.add(
            VaskChecklistItem(
                id = id,
                text = text,
                checked = item.optBoolean("checked", false)
            )
        )
    }
    return items to title
}

/**
 * Reads the nested preview object. kind defaults to "link" when absent, a missing title becomes
 * "", and sizeBytes is kept only when positive.
 */
internal fun JSONObject.parseLinkPreview(): VaskLinkPreview? {
    val obj = optJSONObject("preview") ?: return null
    return VaskLinkPreview(
        kind = obj.optString("kind", "link"),
        title = obj.optNullableString("title").orEmpty(),
        description = obj.optNullableString("description"),
        imageUrl = obj.optNullableString("imageUrl"),
        siteName = obj.optNullableString("siteName"),
        domain = obj.optNullableString("domain"),
        fileName = obj.optNullableString("fileName"),
        contentType = obj.optNullableString("contentType"),
        sizeBytes = obj.optLong("sizeBytes").takeIf { it > 0 }
    )
}

/**
 * Needs a payload object with a cards array, else returns null. Cards are never skipped for
 * missing fields, because absent strings become "" through optString. kind falls back to
 * "bookCardList" when the payload has none.
 */
internal fun JSONObject.parseBookCardListPayload(): VaskBookCardListPayload? {
    val obj = optJSONObject("payload") ?: return null
    val cardsJson = obj.optJSONArray("cards") ?: return null
    val cards = mutableListOf<VaskBookCard>()
    for (index in 0 until cardsJson.length()) {
        val card = cardsJson.optJSONObject(index) ?: continue
        val formats = mutableListOf<VaskBookFormatAction>()
        val formatsJson = card.optJSONArray("formats")
        if (formatsJson != null) {
            for (fi in 0 until formatsJson.length()) {
                // Entries that aren't objects are skipped, and a blank title becomes null.
                val f = formatsJson.optJSONObject(fi) ?: continue
                formats.add(
                    VaskBookFormatAction(
                        format = f.optString("format"),
                        mediaType = f.optString("mediaType"),
                        action = f.optString("action"),
                        acquisitionId = f.optNullableString("acquisitionId"),
                        disabledReason = f.optNullableString("disabledReason"),
                        title = f.optString("title").takeIf { t -> t.isNotBlank() }
                    )
                )
            }
        }
        // acquired is optional. Its byteSize is kept only when positive, so 0 reads as null.
        val acquired = card.optJSONObject("acquired")
        cards.add(
            VaskBookCard(
                id = card.optString("id"),
                title = card.optString("title"),
                authors = card.optJSONArray("authors").toStringList(),
                sourceId = card.optString("sourceId"),
                sourceName = card.optString("sourceName"),
                language = card.optNullableString("language"),
                coverProxyUrl = card.optNullableString("coverProxyUrl"),
                formats = formats,
                fallbackText = card.optString("fallbackText"),
                acquired = acquired?.let {
                    VaskBookAcquired(
                        format = it.optString("format"),
                        fileName = it.optString("fileName"),
                        contentType = it.optString("contentType"),
                        byteSize = it.optLong("byteSize").takeIf { size -> size > 0 },
                        attachmentId = it.optNullableString("attachmentId")
                    )
                }
            )
        )
    }
    return VaskBookCardListPayload(
        kind = obj.optString("kind", "bookCardList"),
        query = obj.optString("query"),
        cards = cards
    )
}

/**
 * A null title or null headers leaves that key out. Each row becomes a nested array of its
 * strings.
 */
internal fun VaskTablePayload.toJson(): JSONObject =
    JSONObject()
        .put("title", title)
        .put("headers", headers?.let { JSONArray(it) })
        .put("rows", JSONArray().apply { rows.forEach { put(JSONArray(it)) } })

/**
 * A rows array is required, but headers stay null when absent. Rows that aren't arrays are
 * skipped, and each cell is read with optString, so a number comes back as its string form.
 */
internal fun JSONObject.parseTablePayload(): VaskTablePayload? {
    val obj = optJSONObject("payload") ?: return null
    val rowsJson = obj.optJSONArray("rows") ?: return null
    val rows = mutableListOf<List<String>>()
    for (ri in 0 until rowsJson.length()) {
        val row = rowsJson.optJSONArray(ri) ?: continue
        rows.add((0 until row.length()).map { ci -> row.optString(ci) })
    }
    val headers = obj.optJSONArray("headers")?.let { arr -> (0 until arr.length()).map { arr.optString(it) } }
    return VaskTablePayload(
        title = obj.optNullableString("title"),
        headers = headers,
        rows = rows
    )
}

/**
 * status is lowercased, e.g. Declined as "declined". Caller and callee names go into nested
 * objects, the shape toVoiceCallOrNull reads.
 */
internal fun VaskVoiceCall.toJson(): JSONObject =
    JSONObject()
        .put("id", id)
        .put("callerUserId", callerUserId)
        .put("calleeUserId", calleeUserId)
        .put("mediaType", mediaType)
        .put("status", status.name.lowercase())
        .put(
            "caller",
            JSONObject()
                .put("displayName", callerDisplayName)
                .put("handle", callerHandle)
        )
        .put(
            "callee",
            JSONObject()
                .put("displayName", calleeDisplayName)
                .put("handle", calleeHandle)
        )
        .put("startedAt", startedAt)
        .put("endedAt", endedAt)
        .put("createdAt", createdAt)

/**
 * Never fails. A missing id gets a fresh random UUID on each call, so parsing the same id-less
 * object twice yields two different ids. displayName defaults to "Vask" and role to "user".
 */
internal fun JSONObject.toProfile(): VaskProfile =
    VaskProfile(
        id = optString("id", UUID.randomUUID().toString()),
        displayName = optString("displayName", "Vask"),
        handle = optNullableString("handle"),
        vaskId = optNullableString("vaskId"),
        role = optString("role", "user"),
        avatarUrl = optNullableString("avatarUrl"),
        avatarLocalUri = optNullableString("avatarLocalUri")
    )

/**
 * Requires a non-blank id and displayName. Each other field comes from the top level first, then
 * from a nested user or targetUser object, e.g. {"id":"c1","displayName":"A","user":{"id":"u9"}}
 * gives targetUserId "u9". avatarUrl tries avatarUrl, avatar, profilePhotoUrl, then the nested
 * avatarUrl. isBot is true if either level says so.
 */
internal fun JSONObject.toContactOrNull(): VaskContact? {
    val id = optString("id").takeIf { it.isNotBlank() } ?: return null
    val displayName = optString("displayName").takeIf { it.isNotBlank() } ?: return null
    // When both nested objects exist, user is used and targetUser is ignored.
    val targetUser = optJSONObject("user") ?: optJSONObject("targetUser")
    return VaskContact(
        id = id,
        targetUserId = optNullableString("targetUserId") ?: targetUser?.optNullableString("id"),
        displayName = displayName,
        handle = optNullableString("handle") ?: targetUser?.optNullableString("handle"),
        vaskId = optNullableString("vaskId") ?: targetUser?.optNullableString("vaskId"),
        avatarUrl = optNullableString("avatarUrl")
            ?: optNullableString("avatar")
            ?: optNullableString("profilePhotoUrl")
            ?: targetUser?.optNullableString("avatarUrl"),
        avatarLocalUri = optNullableString("avatarLocalUri"),
        nodePreference = optNullableString("nodePreference")
            ?: targetUser?.optNullableString("nodePreference"),
        isBot = optBoolean("isBot", false) || targetUser?.optBoolean("isBot", false) == true,
        botType = optNullableString("botType") ?: targetUser?.optNullableString("botType"),
        createdAt = optString("createdAt", Instant.now().toString())
    )
}

/**
 * All four strings must be non-blank or the chat is dropped; unreadCount defaults to 0.
 */
internal fun JSONObject.toChatOrNull(): VaskChat? {
    val id = optString("id").takeIf { it.isNotBlank() } ?: return null
    val contactId = optString("contactId").takeIf { it.isNotBlank() } ?: return null
    val createdAt = optString("createdAt").takeIf { it.isNotBlank() } ?: return null
    val updatedAt = optString("updatedAt").takeIf { it.isNotBlank() } ?: return null
    return VaskChat(
        id = id,
        contactId = contactId,
        createdAt = createdAt,
        updatedAt = updatedAt,
        unreadCount = optInt("unreadCount", 0)
    )
}

/**
 * A null or missing itemCount or pinnedCount reads as 0. The preview comes from a latestItem
 * object via toVaultItemPreview when that yields text, else from a latestPreview string. Missing
 * timestamps default to the current time, so they differ on each parse.
 */
internal fun JSONObject.toVaultOrNull(): VaskVault? {
    val id = optString("id").takeIf { it.isNotBlank() } ?: return null
    val title = optString("title").takeIf { it.isNotBlank() } ?: return null
    return VaskVault(
        id = id,
        title = title,
        icon = optNullableString("icon"),
        color = optNullableString("color"),
        itemCount = if (isNull("itemCount")) 0 else optInt("itemCount"),
        pinnedCount = if (isNull("pinnedCount")) 0 else optInt("pinnedCount"),
        latestPreview = optJSONObject("latestItem")?.let { item ->
            item.toVaultItemPreview()
        } ?: optNullableString("latestPreview"),
        createdAt = optString("createdAt", Instant.now().toString()),
        updatedAt = optString("updatedAt", Instant.now().toString())
    )
}

/**
 * Like previewText but works on raw JSON. Text and link give the text, or null when blank.
 * Unlisted kinds take the first attachment's fileName, then originalFilename, and may return null.
 */
internal fun JSONObject.toVaultItemPreview(): String? {
    val itemKind = optString("kind").lowercase()
    return when (itemKind) {
        "text", "link" -> optNullableString("text")
        "image" -> "Image"
        "video" -> "Video"
        "audio" -> "Voice note"
        else -> optJSONArray("attachments")?.optJSONObject(0)?.optNullableString("fileName")
            ?: optNullableString("originalFilename")
    }
}

/**
 * Needs a non-blank id and vaultId. The first attachment's fields win over top-level ones.
 * sizeBytes is kept only when positive, e.g. attachment byteSize 0 with top-level sizeBytes 2048
 * yields 2048. duration checks duration, then durationSeconds, at the top level before the
 * attachment.
 */
internal fun JSONObject.toVaultItemOrNull(): VaskVaultItem? {
    val id = optString("id").takeIf { it.isNotBlank() } ?: return null
    val vaultId = optString("vaultId").takeIf { it.isNotBlank() } ?: return null
    val attachment = optJSONArray("attachments")?.optJSONObject(0)
    return VaskVaultItem(
        id = id,
        vaultId = vaultId,
        kind = optString("kind", "text"),
        text = optNullableString("text"),
        attachmentId = attachment?.optNullableString("id") ?: optNullableString("attachmentId"),
        fileName = attachment?.optNullableString("fileName") ?: optNullableString("originalFilename") ?: optNullableString("fileName"),
        contentType = attachment?.optNullableString("contentType") ?: optNullableString("contentType"),
        sizeBytes = attachment?.optLong("byteSize")?.takeIf { it > 0 } ?: optLong("sizeBytes").takeIf { !isNull("sizeBytes") && it > 0 },
        localUri = optNullableString("localUri"),
        duration = optPositiveLong("duration", "durationSeconds") ?: attachment?.optPositiveLong("duration", "durationSeconds"),
        createdAt = optString("createdAt", Instant.now().toString()),
        pinnedAt = optNullableString("pinnedAt")
    )
}

/**
 * Trims and lowercases the status, so "Server_Accepted " and "accepted" both give ServerAccepted.
 * Otherwise the raw string must equal a constant name exactly, e.g. "LocalSent" as toJson writes
 * it. Anything else, including a missing status, gives LocalSent.
 */
internal fun JSONObject.toMessageStatus(): VaskMessageStatus =
    when (optString("status").trim().lowercase()) {
        "accepted", "sent", "serveraccepted", "server_accepted", "server-accepted" -> VaskMessageStatus.ServerAccepted
        "delivered" -> VaskMessageStatus.Delivered
        "read" -> VaskMessageStatus.Read
        else -> enumValueOfOrDefault(optString("status"), VaskMessageStatus.LocalSent)
    }

/**
 * Needs a non-blank messageId and chatId. The status goes through the same mapping as messages.
 */
internal fun JSONObject.toMessageReceiptOrNull(): VaskMessageReceipt? {
    val messageId = optString("messageId").takeIf { it.isNotBlank() } ?: return null
    val chatId = optString("chatId").takeIf { it.isNotBlank() } ?: return null
    return VaskMessageReceipt(
        messageId = messageId,
        chatId = chatId,
        status = toMessageStatus(),
        deliveredAt = optNullableString("deliveredAt"),
        readAt = optNullableString("readAt")
    )
}

/**
 * Returns null unless id, chatId and createdAt are non-blank. The optional arguments drive sender
 * detection and decryption. With the defaults, sender comes from the stored field and any
 * encrypted text becomes unableToDecryptText.
 */
internal fun JSONObject.toMessageOrNull(
    currentUserId: String? = null,
    deviceKeys: List<DevicePublicKey> = emptyList(),
    cryptoService: CryptoService? = null,
    unableToDecryptText: String = "Unable to decrypt message"
): VaskMessage? {
    val id = optString("id").takeIf { it.isNotBlank() } ?: return null
    val chatId = optString("chatId").takeIf { it.isNotBlank() } ?: return null
    val createdAt = optString("createdAt").takeIf { it.isNotBlank() } ?: return null
    val authorId = optNullableString("authorId")
    // Only the first attachment is used, and its fields win over the flat attachment* fields
    // further down.
    val attachment = optJSONArray("attachments")?.optJSONObject(0)
    // A payload object without a non-blank senderDeviceId yields null here, and the message then
    // uses its plain text field.
    val encryptedPayload = optJSONObject("encryptedPayload")?.toEncryptedMessagePayloadOrNull()
    // Decryption is tried only when payloadType is exactly "encrypted" and the payload parsed.
    val decryptedText = if (optString("payloadType") == "encrypted" && encryptedPayload != null) {
        // For a message the current user wrote, only keys of devices listed as recipients are
        // tried. For any other message, the code tries keys of the sender device or the author's
        // user, in descending keyCreatedAt string order.
        val candidateKeys = if (authorId != null && currentUserId != null && authorId == currentUserId) {
            deviceKeys.filter { encryptedPayload.recipientDeviceIds.contains(it.deviceId) }
        } else {
            deviceKeys
                .sortedByDescending { it.keyCreatedAt }
                .filter { it.deviceId == encryptedPayload.senderDeviceId || (authorId != null && it.userId == authorId) }
        }
        // The first key whose decryptText call succeeds supplies the text; an exception counts as
        // a failure for that key only. With no matching keys or no cryptoService every attempt is
        // null and unableToDecryptText is used, so this branch never leaves the text null.
        candidateKeys.firstNotNullOfOrNull { keyRecord ->
            cryptoService?.let {
                runCatching { it.decryptText(encryptedPayload, keyRecord) }.getOrNull()
            }
        } ?: unableToDecryptText
    } else {
        // An unencrypted message keeps its text field, and a blank text reads as null.
        optNullableString("text")
    }
    // Parsed for every kind, because parseChecklistPayload ignores the payload kind.
    val (checklistItems, checklistTitle) = parseChecklistPayload()
    // The lowercased top-level kind selects both the payload parser and the message kind below.
    // "BookCardList" as toJson writes it lowers to "bookcardlist", which is why both spellings are
    // accepted.
    val payloadKind = optString("kind").lowercase()
    val bookCardsPayload: VaskBookCardListPayload? =
        if (payloadKind == "book_card_list" || payloadKind == "bookcardlist") parseBookCardListPayload() else null
    // VaskMusicCard payload: { path, title, artist, hasCover }
    val musicCardPayload: VaskMusicCardPayload? =
        if (payloadKind == "musiccard") optJSONObject("payload")?.let { p ->
            val path = p.optString("path").takeIf { it.isNotBlank() } ?: return@let null
            // A music card needs a non-blank path or no payload is built. hasCover stays null when
            // the key is absent or null, so toJson leaves it out again.
            VaskMusicCardPayload(
                path = path,
                title = p.optString("title"),
                artist = p.optString("artist"),
                hasCover = if (p.isNull("hasCover")) null else p.optBoolean("hasCover")
            )
        } else null
    // Table, wellness poll and provider link payloads are read only for Text messages. The poll
    // and provider link parsers also check the payload's own kind, while the table parser only
    // needs a rows array.
    val tablePayload = if (payloadKind == "text") parseTablePayload() else null
    val pollPayload = if (payloadKind == "text") parseWellnessPollPayload() else null
    val providerLinksPayload = if (payloadKind == "text") parseProviderLinksPayload() else null
    return VaskMessage(
        id = id,
        chatId = chatId,
        sender = when {
            // Bez autora ili trenutnog korisnika koristi se sačuvani `sender`.
            authorId == null || currentUserId == null ->
                enumValueOfOrDefault(optString("sender"), VaskMessageSender.Me)
            // With both ids known, the author alone decides the side and the stored sender field
            // is not used.
            authorId == currentUserId -> VaskMessageSender.Me
            else -> VaskMessageSender.Contact
        },
        kind = when (payloadKind) {
            "image" -> VaskMessageKind.Image
            "file", "video", "document" -> VaskMessageKind.File
            "book_card_list", "bookcardlist" -> VaskMessageKind.BookCardList
            "musiccard" -> VaskMessageKind.MusicCard
            "checklist" -> VaskMessageKind.Checklist
            "audio" -> VaskMessageKind.Audio
            else -> VaskMessageKind.Text
        },
        text = decryptedText,
        audioLocalUri = optNullableString("audioLocalUri"),
        attachmentId = attachment?.optNullableString("id") ?: optNullableString("attachmentId"),
        attachmentFileName = attachment?.optNullableString("fileName") ?: optNullableString("attachmentFileName"),
        attachmentContentType = attachment?.optNullableString("contentType") ?: optNullableString("attachmentContentType"),
        attachmentByteSize = attachment?.optLong("byteSize")?.takeIf { it > 0 } ?: optLong("attachmentByteSize").takeIf { !isNull("attachmentByteSize") },
        attachmentLocalUri = optNullableString("attachmentLocalUri"),
        duration = optPositiveLong("duration", "durationSeconds") ?: attachment?.optPositiveLong("duration", "durationSeconds"),
        checklistItems = checklistItems,
        checklistTitle = checklistTitle,
        bookCardPayload = bookCardsPayload,
        musicCardPayload = musicCardPayload,
        tablePayload = tablePayload,
        wellnessPollPayload = pollPayload,
        providerLinksPayload = providerLinksPayload,
        replyToMessageId = optNullableString("replyToMessageId"),
        reactions = parseReactions(),
        replyTo = optJSONObject("replyTo")?.toReplySnapshotOrNull(),
        editedAt = optNullableString("editedAt"),
        deletedAt = optNullableString("deletedAt"),
        pinnedAt = optNullableString("pinnedAt"),
        createdAt = createdAt,
        status = toMessageStatus()
    )
}

/**
 * Requires a non-blank id, callerUserId and calleeUserId. An unrecognised or missing status counts
 * as Ringing.
 */
internal fun JSONObject.toVoiceCallOrNull(): VaskVoiceCall? {
    val id = optString("id").takeIf { it.isNotBlank() } ?: return null
    val callerUserId = optString("callerUserId").takeIf { it.isNotBlank() } ?: return null
    val calleeUserId = optString("calleeUserId").takeIf { it.isNotBlank() } ?: return null
    val status = when (optString("status").lowercase()) {
        "missed" -> VaskVoiceCallStatus.Missed
        "active" -> VaskVoiceCallStatus.Active
        "ended" -> VaskVoiceCallStatus.Ended
        "failed" -> VaskVoiceCallStatus.Failed
        "declined" -> VaskVoiceCallStatus.Declined
        else -> VaskVoiceCallStatus.Ringing
    }
    // Anything other than "video" in any case, including a missing value, becomes "audio", e.g.
    // "VIDEO" gives "video" and "screen" gives "audio".
    val mediaType = if (optString("mediaType", "audio").lowercase() == "video") "video" else "audio"
    return VaskVoiceCall(
        id = id,
        callerUserId = callerUserId,
        calleeUserId = calleeUserId,
        mediaType = mediaType,
        status = status,
        callerDisplayName = optJSONObject("caller")?.optNullableString("displayName"),
        calleeDisplayName = optJSONObject("callee")?.optNullableString("displayName"),
        callerHandle = optJSONObject("caller")?.optNullableString("handle"),
        calleeHandle = optJSONObject("callee")?.optNullableString("handle"),
        startedAt = optNullableString("startedAt"),
        endedAt = optNullableString("endedAt"),
        createdAt = optString("createdAt", Instant.now().toString())
    )
}

/**
 * Accepts urls as an array or as one string. optJSONArray yields null for a string, toStringList
 * turns that null into an empty list, and the string is then wrapped. Blank entries are dropped,
 * and a server with no usable URL returns null.
 */
internal fun JSONObject.toWebRTCIceServerOrNull(): VaskWebRTCIceServer? {
    val urls = optJSONArray("urls").toStringList().ifEmpty {
        optString("urls").takeIf { it.isNotBlank() }?.let { listOf(it) } ?: emptyList()
    }
    if (urls.isEmpty()) return null
    return VaskWebRTCIceServer(
        urls = urls,
        username = optNullableString("username"),
        credential = optNullableString("credential"),
        region = optNullableString("region"),
        host = optNullableString("host")
    )
}

internal fun JSONObject.toWebRTCSignalPayloadOrNull(): VaskWebRTCSignalPayload? {
    // sdpMLineIndex keeps 0 as a real value, because only an absent or null key reads as null.
    // Each boolean flag likewise stays null unless present.
    val payload = VaskWebRTCSignalPayload(
        sdp = optNullableString("sdp"),
        sdpMid = optNullableString("sdpMid"),
        sdpMLineIndex = if (isNull("sdpMLineIndex")) null else optInt("sdpMLineIndex"),
        cameraEnabled = if (has("cameraEnabled") && !isNull("cameraEnabled")) optBoolean("cameraEnabled") else null,
        muted = if (has("muted") && !isNull("muted")) optBoolean("muted") else null,
        screenSharing = if (has("screenSharing") && !isNull("screenSharing")) optBoolean("screenSharing") else null
    )
    // Returns null when none of the six fields is set, e.g. for {} or {"other":1}.
    return payload.takeIf {
        it.sdp != null ||
            it.sdpMid != null ||
            it.sdpMLineIndex != null ||
            it.cameraEnabled != null ||
            it.muted != null ||
            it.screenSharing != null
    }
}

/**
 * The list readers below drop entries whose single-item reader returns null, so one malformed
 * record doesn't fail the whole list.
 */
internal fun JSONArray?.toContacts(): List<VaskContact> = toListNotNull { it.toContactOrNull() }

internal fun JSONArray?.toChats(): List<VaskChat> = toListNotNull { it.toChatOrNull() }

internal fun JSONArray?.toVaults(): List<VaskVault> = toListNotNull { it.toVaultOrNull() }

internal fun JSONArray?.toVaultItems(): List<VaskVaultItem> = toListNotNull { it.toVaultItemOrNull() }

internal fun JSONArray?.toVoiceCalls(): List<VaskVoiceCall> = toListNotNull { it.toVoiceCallOrNull() }

/**
 * Only senderDeviceId is required. The other fields default to 0, empty strings or an empty
 * recipient list.
 */
internal fun JSONObject.toEncryptedMessagePayloadOrNull(): EncryptedMessagePayload? {
    val senderDeviceId = optString("senderDeviceId").takeIf { it.isNotBlank() } ?: return null
    val version = optInt("encryptionVersion")
    val algorithm = optString("algorithm")
    val recipientDeviceIds = optJSONArray("recipientDeviceIds").toStringList()
    val keyId = optString("keyId")
    val nonce = optString("nonce")
    val ciphertext = optString("ciphertext")
    return EncryptedMessagePayload(
        encryptionVersion = version,
        algorithm = algorithm,
        senderDeviceId = senderDeviceId,
        recipientDeviceIds = recipientDeviceIds,
        keyId = keyId,
        nonce = nonce,
        ciphertext = ciphertext
    )
}

/**
 * Returns null unless there is a device id, publicIdentityKey, keyAlgorithm and a non-null
 * keyVersion.
 */
internal fun JSONObject.toDevicePublicKeyOrNull(): DevicePublicKey? {
    // Prihvata `id`, a kao rezervu `deviceId`.
    val deviceId = optString("id").takeIf { it.isNotBlank() }
        ?: optString("deviceId").takeIf { it.isNotBlank() }
        ?: return null
    val publicIdentityKey = optNullableString("publicIdentityKey") ?: return null
    val keyAlgorithm = optNullableString("keyAlgorithm") ?: return null
    // Falls back to createdAt, then to the current time. toMessageOrNull orders candidate keys by
    // this string.
    val keyCreatedAt = optString("keyCreatedAt", optString("createdAt", Instant.now().toString()))
    // The return inside the if exits the whole function, so a missing keyVersion rejects the key
    // instead of defaulting it.
    val keyVersion = if (isNull("keyVersion")) return null else optInt("keyVersion")
    return DevicePublicKey(
        deviceId = deviceId,
        userId = optNullableString("userId"),
        publicIdentityKey = publicIdentityKey,
        publicSigningKey = optNullableString("publicSigningKey"),
        keyAlgorithm = keyAlgorithm,
        keyCreatedAt = keyCreatedAt,
        keyVersion = keyVersion
    )
}

/**
 * Passes the same user, keys and crypto service to every message in the array.
 */
internal fun JSONArray?.toMessages(
    currentUserId: String? = null,
    deviceKeys: List<DevicePublicKey> = emptyList(),
    cryptoService: CryptoService? = null,
    unableToDecryptText: String = "Unable to decrypt message"
): List<VaskMessage> =
    toListNotNull { it.toMessageOrNull(currentUserId, deviceKeys, cryptoService, unableToDecryptText) }

/**
 * Passes no device keys or crypto service, so encrypted messages come back with the default
 * unableToDecryptText string.
 */
internal fun JSONArray?.toMessagesLight(currentUserId: String? = null): List<VaskMessage> =
    this.toMessages(currentUserId)

/**
 * Every value is read with optString, so numbers and booleans become their string form.
 */
internal fun JSONObject.toMapOfStrings(): Map<String, String> =
    buildMap {
        val keys = keys()
        while (keys.hasNext()) {
            val key = keys.next()
            put(key, optString(key))
        }
    }

/**
 * Uses optBoolean with its false default, so a value it can't read as a boolean becomes false.
 */
internal fun JSONObject.toMapOfBooleans(): Map<String, Boolean> =
    buildMap {
        val keys = keys()
        while (keys.hasNext()) {
            val key = keys.next()
            put(key, optBoolean(key))
        }
    }

/**
 * An empty string maps to null. mapNullableStringsToJsonObject writes null back as "", so {"a":""}
 * becomes a=null and then {"a":""} again.
 */
internal fun JSONObject.toMapOfNullableStrings(): Map<String, String?> =
    buildMap {
        val keys = keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = optString(key)
            put(key, value.takeIf { it.isNotEmpty() })
        }
    }

internal fun Map<String, String>.mapStringsToJsonObject(): JSONObject =
    JSONObject().apply {
        forEach { (key, value) -> put(key, value) }
    }

internal fun Map<String, Boolean>.mapBooleansToJsonObject(): JSONObject =
    JSONObject().apply {
        forEach { (key, value) -> put(key, value) }
    }

/**
 * Null values become "" rather than being dropped, so every key survives.
 */
internal fun Map<String, String?>.mapNullableStringsToJsonObject(): JSONObject =
    JSONObject().apply {
        forEach { (key, value) -> put(key, value ?: "") }
    }

/**
 * A null array gives an empty list, and blank entries are dropped, e.g. ["a"," ","b"] gives
 * ["a","b"].
 */
internal fun JSONArray?.toStringList(): List<String> {
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            val value = optString(index)
            if (value.isNotBlank()) add(value)
        }
    }
}

/**
 * Skips entries that aren't objects but, unlike toListNotNull, keeps whatever the mapper returns.
 */
internal fun <T> JSONArray?.toMappedList(mapper: (JSONObject) -> T): List<T> {
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            val item = optJSONObject(index) ?: continue
            add(mapper(item))
        }
    }
}

/**
 * A null array gives an empty list. Entries that aren't objects, or that the mapper rejects with
 * null, are left out, and the rest keep their order.
 */
internal fun <T : Any> JSONArray?.toListNotNull(mapper: (JSONObject) -> T?): List<T> {
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            val item = optJSONObject(index) ?: continue
            mapper(item)?.let(::add)
        }
    }
}

/**
 * isNull covers both a missing key and a JSON null; a present but blank string also reads as null.
 */
internal fun JSONObject.optNullableString(name: String): String? =
    if (isNull(name)) null else optString(name).takeIf { it.isNotBlank() }

/**
 * Tries the names in order and returns the first positive value, e.g.
 * {"duration":0,"durationSeconds":42} with ("duration","durationSeconds") gives 42. Returns null
 * when none is positive.
 */
internal fun JSONObject.optPositiveLong(vararg names: String): Long? =
    names.firstNotNullOfOrNull { name ->
        if (isNull(name)) null else optLong(name).takeIf { it > 0 }
    }

/**
 * Matches the constant name exactly and case-sensitively, so "read" never matches a constant Read;
 * no match yields default.
 */
internal inline fun <reified T : Enum<T>> enumValueOfOrDefault(value: String, default: T): T =
    enumValues<T>().firstOrNull { it.name == value } ?: default

/**
 * A null handle, vaskId, avatarUrl or botType leaves its key out.
 */
internal fun VaskGroupUser.toJson(): JSONObject =
    JSONObject()
        .put("id", id)
        .put("handle", handle)
        .put("vaskId", vaskId)
        .put("displayName", displayName)
        .put("avatarUrl", avatarUrl)
        .put("isBot", isBot)
        .put("botType", botType)

/**
 * The checklist goes under payload in the same title/items shape checklistPayloadJson writes for
 * direct messages. The author is nested through VaskGroupUser.toJson and left out when null.
 */
internal fun VaskGroupMessage.toJson(): JSONObject =
    JSONObject()
        .put("id", id)
        .put("groupChatId", groupChatId)
        .put("authorId", authorId)
        .put("kind", kind)
        .put("text", text)
        .put("author", author?.toJson())
        .put("deliveredAt", deliveredAt)
        .put("attachmentId", attachmentId)
        .put("attachmentContentType", attachmentContentType)
        .put("attachmentFileName", attachmentFileName)
        .put("attachmentSizeBytes", attachmentSizeBytes)
        .put("attachmentLocalUri", attachmentLocalUri)
        .put("duration", duration)
        .put("replyToMessageId", replyToMessageId)
        .put("createdAt", createdAt)
        .put("updatedAt", updatedAt)
        .put("deletedAt", deletedAt)
        .apply {
            // No payload key is written when there is no checklist.
            val items = checklistItems
            if (items != null) {
                put(
                    "payload",
                    JSONObject()
                        .put("title", checklistTitle.orEmpty())
                        .put(
                            "items",
                            JSONArray().apply {
                                for (item in items) {
                                    put(
                                        JSONObject()
                                            .put("id", item.id)
                                            .put("text", item.text)
                                            .put("checked", item.checked)
                                    )
                                }
                            }
                        )
                )
            }
        }
        .apply {
            reactions?.let { put("reactions", it.toJsonArray()) }
        }
        .apply { replyTo?.let { put("replyTo", it.toJson()) } }

/**
 * Reads an object keyed by chat id whose values are message arrays. Values that aren't arrays,
 * entries that aren't objects and messages toGroupMessageOrNull returns null for are skipped. A
 * chat left with no messages gets no map entry.
 */
internal fun JSONObject.toGroupMessagesMap(): Map<String, List<VaskGroupMessage>> =
    buildMap {
        val keys = keys()
        while (keys.hasNext()) {
            val chatId = keys.next()
            val arr = optJSONArray(chatId) ?: continue
            val msgs = mutableListOf<VaskGroupMessage>()
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                obj.toGroupMessageOrNull()?.let(msgs::add)
            }
            if (msgs.isNotEmpty()) put(chatId, msgs)
        }
    }

/**
 * A null hasCover leaves the key out, which toMessageOrNull reads back as null.
 */
internal fun VaskMusicCardPayload.toJson(): JSONObject =
    JSONObject()
        .put("path", path)
        .put("title", title)
        .put("artist", artist)
        .put("hasCover", hasCover)

/**
 * Writes kind "wellness_poll", which parseWellnessPollPayload requires before it reads the polls.
 */
internal fun VaskWellnessPollPayload.toJson(): JSONObject =
    JSONObject()
        .put("kind", "wellness_poll")
        .put(
            "polls",
            JSONArray().apply {
                for (poll in polls) put(JSONObject().put("key", poll.key).put("text", poll.text).put("options", JSONArray(poll.options)))
            }
        )

/**
 * Returns null unless the payload kind is exactly "wellness_poll" and polls is an array. An empty
 * polls array still gives a payload with no items. Blank options are dropped, and a missing key or
 * text reads as "".
 */
internal fun JSONObject.parseWellnessPollPayload(): VaskWellnessPollPayload? {
    val payload = optJSONObject("payload") ?: return null
    if (payload.optString("kind") != "wellness_poll") return null
    val pollsArr = payload.optJSONArray("polls") ?: return null
    val polls = mutableListOf<VaskWellnessPollItem>()
    for (i in 0 until pollsArr.length()) {
        val obj = pollsArr.optJSONObject(i) ?: continue
        val options = obj.optJSONArray("options").toStringList()
        polls.add(
            VaskWellnessPollItem(
                key = obj.optString("key"),
                text = obj.optString("text"),
                options = options
            )
        )
    }
    return VaskWellnessPollPayload(polls = polls)
}

/**
 * Track refs are written in list order as chatId/messageId pairs, the shape toPlaylistOrNull
 * reads.
 */
internal fun VaskPlaylist.toJson(): JSONObject =
    JSONObject()
        .put("id", id)
        .put("title", title)
        .put("createdAt", createdAt)
        .put("updatedAt", updatedAt)
        .put(
            "trackRefs",
            JSONArray().apply {
                for (ref in trackRefs) {
                    put(JSONObject().put("chatId", ref.chatId).put("messageId", ref.messageId))
                }
            }
        )

/**
 * Only id is required. The title and timestamps become "" when missing, and refs keep the array
 * order, skipping entries that aren't objects.
 */
internal fun JSONObject.toPlaylistOrNull(): VaskPlaylist? {
    val id = optString("id").takeIf { it.isNotBlank() } ?: return null
    val refs = mutableListOf<VaskPlaylistTrackRef>()
    optJSONArray("trackRefs")?.let { arr ->
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            refs.add(
                VaskPlaylistTrackRef(
                    chatId = o.optString("chatId"),
                    messageId = o.optString("messageId")
                )
            )
        }
    }
    return VaskPlaylist(
        id = id,
        title = optString("title"),
        createdAt = optString("createdAt"),
        updatedAt = optString("updatedAt"),
        trackRefs = refs
    )
}

internal fun JSONArray?.toPlaylists(): List<VaskPlaylist> = toListNotNull { it.toPlaylistOrNull() }

/**
 * Writes kind "provider_links", which parseProviderLinksPayload checks before reading items. A
 * null icon leaves its key out.
 */
internal fun VaskProviderLinksPayload.toJson(): JSONObject =
    JSONObject()
        .put("kind", "provider_links")
        .put(
            "items",
            JSONArray().apply {
                for (item in items) put(JSONObject().put("provider", item.provider).put("url", item.url).put("icon", item.icon))
            }
        )

/**
 * Items whose url doesn't start with "http" are skipped; "https" passes because it has that
 * prefix. An icon not starting with "http" becomes null while its item stays. An empty item list
 * still returns a payload.
 */
internal fun JSONObject.parseProviderLinksPayload(): VaskProviderLinksPayload? {
    val payload = optJSONObject("payload") ?: return null
    if (payload.optString("kind") != "provider_links") return null
    val arr = payload.optJSONArray("items") ?: return null
    val items = mutableListOf<VaskProviderLinkItem>()
    for (i in 0 until arr.length()) {
        val item = arr.optJSONObject(i) ?: continue
        val url = item.optString("url")
        if (!url.startsWith("http")) continue
        val icon = item.optString("icon")
        items.add(
            VaskProviderLinkItem(
                provider = item.optString("provider"),
                url = url,
                icon = icon.takeIf { it.startsWith("http") }
            )
        )
    }
    return VaskProviderLinksPayload(items = items)
}

/**
 * The argument must be the whole message object, because parseChecklistPayload looks for its
 * nested payload key. Without a payload or an items array, the result is an empty list.
 */
internal fun parseChecklistItemsForTest(payload: JSONObject): List<VaskChecklistItem> {
    val list = payload.parseChecklistPayload().first ?: return emptyList()
    return list
}
