/*
 * Extension members on contacts, messages and delivery statuses. Contacts are sorted into bot
 * kinds by case-insensitive matches on the handle, the id, the bot type or the trimmed display
 * name, and isCallableContact builds on those checks. Statuses are merged so they never move back
 * down the delivery ranking. A freshly received message is merged with its stored copy so that
 * locally held values survive when the incoming value is missing. Short preview labels are built
 * for each message kind. Apart from localizedNewsBotName, which reads the default locale, every
 * member depends only on its receiver and arguments.
 */
package com.lorranex.android.data

import java.util.Locale

/**
 * True when any one of the lowercased handle, vaskId or botType, or the trimmed lowercased display
 * name, equals its fixed literal; a null field just fails its own comparison.
 */
val VaskContact.isJobsBotContact: Boolean
    get() {
        val cleanName = displayName.trim().lowercase()
        val normalizedHandle = handle?.lowercase()
        return normalizedHandle == "pussya" ||
            vaskId?.lowercase() == "pussya" ||
            botType?.lowercase() == "jobs" ||
            cleanName == "пуся"
    }

/**
 * Unlike the jobs check, botType is not consulted here.
 */
val VaskContact.isBooksBotContact: Boolean
    get() {
        val cleanName = displayName.trim().lowercase()
        val normalizedHandle = handle?.lowercase()
        return normalizedHandle == "books" ||
            vaskId?.lowercase() == "books" ||
            cleanName == "books"
    }

/**
 * The display name may match either of two spellings.
 */
val VaskContact.isFoodBotContact: Boolean
    get() {
        val cleanName = displayName.trim().lowercase()
        val normalizedHandle = handle?.lowercase()
        return normalizedHandle == "food" ||
            vaskId?.lowercase() == "food" ||
            cleanName == "food" ||
            cleanName == "еда"
    }

/**
 * The display name is compared with a different literal than the handle and id.
 */
val VaskContact.isNewsBotContact: Boolean
    get() {
        val normalizedHandle = handle?.lowercase()
        return normalizedHandle == "news" ||
            vaskId?.lowercase() == "news" ||
            displayName.trim().lowercase() == "вася"
    }

/**
 * Requires isBot to be false and all four name checks to fail, so a contact whose handle is "FOOD"
 * is not callable even when isBot is false.
 */
val VaskContact.isCallableContact: Boolean
    get() = !isBot && !isBooksBotContact && !isFoodBotContact && !isNewsBotContact && !isJobsBotContact

/**
 * Ignores the receiver; only a default-locale language of "ru" gives the Cyrillic form.
 */
fun VaskContact.localizedNewsBotName(): String {
    return if (Locale.getDefault().language == "ru") "Вася" else "Vasya"
}

/**
 * Ties go to incoming; Delivered (2) merged with ServerAccepted (1) stays Delivered.
 */
fun VaskMessageStatus.mergedWith(incoming: VaskMessageStatus): VaskMessageStatus {
    return if (incoming.rank() >= rank()) incoming else this
}

// Higher rank means further along the delivery pipeline.
private fun VaskMessageStatus.rank(): Int {
    return when (this) {
        // FAILED and LocalSent share rank 0, so each can replace the other, but neither can
        // overwrite ServerAccepted or later.
        VaskMessageStatus.LocalSent, VaskMessageStatus.FAILED -> 0
        VaskMessageStatus.ServerAccepted -> 1
        VaskMessageStatus.Delivered -> 2
        VaskMessageStatus.Read -> 3
    }
}

/**
 * A null existing returns the receiver unchanged; otherwise each listed field keeps the incoming
 * value unless it is null, and a duration of zero or less also counts as missing (incoming 0,
 * stored 12 gives 12).
 */
fun VaskMessage.withPreservedLocalState(existing: VaskMessage?): VaskMessage {
    existing ?: return this
    return copy(
        text = incomingTextOrKeepLocal(existing),
        audioLocalUri = audioLocalUri ?: existing.audioLocalUri,
        attachmentLocalUri = attachmentLocalUri ?: existing.attachmentLocalUri,
        duration = duration?.takeIf { it > 0 } ?: existing.duration,
        checklistItems = checklistItems ?: existing.checklistItems,
        checklistTitle = checklistTitle ?: existing.checklistTitle,
        bookCardPayload = bookCardPayload ?: existing.bookCardPayload,
        musicCardPayload = musicCardPayload ?: existing.musicCardPayload,
        tablePayload = tablePayload ?: existing.tablePayload,
        wellnessPollPayload = wellnessPollPayload ?: existing.wellnessPollPayload,
        providerLinksPayload = providerLinksPayload ?: existing.providerLinksPayload,
        replyToMessageId = replyToMessageId ?: existing.replyToMessageId,
        reactions = reactions ?: existing.reactions,
        replyTo = replyTo ?: existing.replyTo
    )
}

/**
 * Incoming "Unable to decrypt message" over stored "hi" yields "hi"; a placeholder over a stored
 * placeholder or blank text keeps the incoming text.
 */
private fun VaskMessage.incomingTextOrKeepLocal(existing: VaskMessage): String? {
    val shouldKeepExistingText = isPlaceholderText &&
        !existing.text.isNullOrBlank() &&
        !existing.isPlaceholderText
    return if (shouldKeepExistingText) existing.text else text
}

val VaskMessage.isPlaceholderText: Boolean
    get() = text.isNullOrBlank() ||
        text == "Unable to decrypt message" ||
        text == "Не удалось расшифровать сообщение"

/**
 * Null content type or file name becomes an empty string, so it never matches.
 */
val VaskMessage.isVideoAttachment: Boolean
    get() {
        val contentType = attachmentContentType?.lowercase().orEmpty()
        val fileName = attachmentFileName?.lowercase().orEmpty()
        return contentType.startsWith("video/") ||
            fileName.endsWith(".mp4") ||
            fileName.endsWith(".mov") ||
            fileName.endsWith(".m4v") ||
            fileName.endsWith(".webm")
    }

/**
 * An empty card list still gives "Books (0)"; a music card without a payload falls back to the
 * message text and then to "Music".
 */
fun VaskMessage.previewText(): String {
    return when (kind) {
        VaskMessageKind.Text -> text.orEmpty()
        VaskMessageKind.Audio -> "Voice message"
        VaskMessageKind.Image -> "Image"
        VaskMessageKind.File -> attachmentFileName ?: "File"
        VaskMessageKind.Checklist -> checklistTitle?.takeIf { it.isNotBlank() } ?: "Checklist"
        VaskMessageKind.BookCardList -> bookCardPayload?.cards?.size?.let { count -> "Books ($count)" } ?: "Books"
        VaskMessageKind.MusicCard -> musicCardPayload?.let { payload -> "Music • ${payload.title}" }
            ?: text
            ?: "Music"
    }
}
