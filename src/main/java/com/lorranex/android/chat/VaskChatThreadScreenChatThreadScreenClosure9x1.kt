/*
 * Keeps the chat timeline scrolled as items change. The first run marks messages read, clears the
 * unread divider and jumps to the last item, then records the initial scroll as done 1.2 seconds
 * later. Later runs react only to a new last-item key. They scroll down if the user was near the
 * bottom or sent that message, and otherwise show the new-messages button.
 */
package com.lorranex.android.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskMessageSender
import com.lorranex.android.data.noteChatScroll
import com.lorranex.android.data.prefetchChatPreviews
import com.lorranex.android.data.setChatDividerCleared
import com.lorranex.android.data.setChatInitialScrollDone
import com.lorranex.android.ui.VaskChatTimelineItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class VaskChatThreadScreenChatThreadScreenClosure9x1(
    private val store: VaskLocalDataStore,
    private val timelineItems: List<VaskChatTimelineItem>,
    private val chatId: String,
    private val listState: LazyListState,
    private val lastTimelineKey: String,
    private val initialScrollDoneDelegate: MutableState<Boolean>,
    private val dividerClearedDelegate: MutableState<Boolean>,
    private val lastHandledKeyDelegate: MutableState<String?>,
    private val showNewMessagesButtonDelegate: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Nothing happens while messages load or when the timeline is empty, where lastIndex would
        // be -1.
        if (store.messagesLoading.value || timelineItems.isEmpty()) return

        // First open: jump straight to the latest item without animation.
        if (!initialScrollDoneDelegate.value) {
            store.markMessagesRead(chatId)
            dividerClearedDelegate.value = true
            store.setChatDividerCleared(chatId)
            listState.scrollToItem(timelineItems.lastIndex)
            lastHandledKeyDelegate.value = lastTimelineKey
            showNewMessagesButtonDelegate.value = false
            store.noteChatScroll(
                openedAtLatest = true,
                userWasNearBottom = true,
            )
            // The initial-scroll flag stays false during this wait, so a restart here repeats the
            // jump rather than taking the incoming-item path.
            delay(1_200)
            initialScrollDoneDelegate.value = true
            store.setChatInitialScrollDone(chatId)
            return
        }

        // A matching key means this last item was already handled.
        if (lastTimelineKey == lastHandledKeyDelegate.value) {
            return
        }

        // This is measured before any delay or scroll, so the decision reflects where the user was
        // when the item arrived.
        val nearBottomBefore = userIsNearBottom(listState)
        // This is true only when the last item is a message whose sender is Me; any other item
        // type counts as not sent by me.
        val sentByMe =
            (timelineItems.lastOrNull() as? VaskChatTimelineItem.MessageItem)?.message?.sender ==
                VaskMessageSender.Me
        store.prefetchChatPreviews(chatId)
        // The key is stored before the 80 ms wait, so a restart with the same key returns early
        // instead of handling this item twice.
        lastHandledKeyDelegate.value = lastTimelineKey

        delay(80)
        if (nearBottomBefore || sentByMe) {
            store.markMessagesRead(chatId)
            dividerClearedDelegate.value = true
            store.setChatDividerCleared(chatId)
            listState.animateScrollToItem(timelineItems.lastIndex)
            showNewMessagesButtonDelegate.value = false
            store.noteChatScroll(
                autoScrolledOnIncoming = !sentByMe,
                autoScrolledOnSend = sentByMe,
                userWasNearBottom = nearBottomBefore,
            )
        } else {
            showNewMessagesButtonDelegate.value = true
            store.noteChatScroll(
                userWasNearBottom = false,
                newMessagesIndicatorShown = true,
            )
        }
    }
}
