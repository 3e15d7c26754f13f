/*
 * Gives VaskLocalDataStore a message-facing API by forwarding each call to its messageController
 * or attachmentController. The only logic of its own is in isGroupChat and totalUnreadCount. State
 * such as the active chat, scroll flags, dividers and history paging lives in the controllers.
 * These wrappers add no checks or ordering of their own.
 */
package com.lorranex.android.data

/** A chat id that names one of the loaded groups rather than a one-to-one chat. */
internal fun VaskLocalDataStore.isGroupChat(chatId: String): Boolean = groups.any { it.id == chatId }

internal fun VaskLocalDataStore.messagesFor(chatId: String): List<VaskMessage> = messageController.messagesFor(chatId)

internal fun VaskLocalDataStore.unreadCountFor(chatId: String): Int = messageController.unreadCountFor(chatId)

/** Unread messages over all one-to-one chats, counting each chat as its chat list row does. */
internal fun VaskLocalDataStore.totalUnreadCount(): Int = chats.sumOf { maxOf(unreadCountFor(it.id), it.unreadCount) }

internal fun VaskLocalDataStore.setActiveChat(chatId: String?) = messageController.setActiveChat(chatId)

internal fun VaskLocalDataStore.noteChatListRendered(unreadVisible: Boolean, latestTimeVisible: Boolean, movedToTop: Boolean) =
    messageController.noteChatListRendered(unreadVisible, latestTimeVisible, movedToTop)

internal fun VaskLocalDataStore.noteChatScroll(
    openedAtLatest: Boolean = false,
    autoScrolledOnIncoming: Boolean = false,
    autoScrolledOnSend: Boolean = false,
    userWasNearBottom: Boolean = false,
    newMessagesIndicatorShown: Boolean = false,
) = messageController.noteChatScroll(openedAtLatest, autoScrolledOnIncoming, autoScrolledOnSend, userWasNearBottom, newMessagesIndicatorShown)

internal fun VaskLocalDataStore.setChatInitialScrollDone(chatId: String) = messageController.setChatInitialScrollDone(chatId)

internal fun VaskLocalDataStore.setChatDividerCleared(chatId: String) = messageController.setChatDividerCleared(chatId)

internal fun VaskLocalDataStore.chatHasMoreItems(chatId: String): Boolean = messageController.chatHasMoreItems(chatId)

internal fun VaskLocalDataStore.loadMoreHistory(chatId: String) = messageController.loadMoreHistory(chatId)

internal fun VaskLocalDataStore.prefetchChatPreviews(chatId: String) = attachmentController.prefetchChatPreviews(chatId)

/**
 * duration defaults to null, so callers that have only the message id and local URI can omit it.
 */
internal fun VaskLocalDataStore.rememberAudioDuration(messageId: String, localUri: String?, duration: Long? = null) =
    attachmentController.rememberAudioDuration(messageId, localUri, duration)
