/*
 * Suspend block that animates the chat timeline to its last item, then, once the scroll finishes,
 * marks the chat read in the store, clears the unread divider, hides the new-messages button and
 * notes that the user is at the bottom.
 */
package com.lorranex.android.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.noteChatScroll
import com.lorranex.android.data.setChatDividerCleared
import com.lorranex.android.ui.VaskChatTimelineItem

import kotlinx.coroutines.CoroutineScope

internal class VaskChatThreadScreenChatThreadScreenClosure16x2x3x1x1(
    private val timelineItems: List<VaskChatTimelineItem>,
    private val listState: LazyListState,
    private val store: VaskLocalDataStore,
    private val chatId: String,
    private val dividerCleared: MutableState<Boolean>,
    private val showNewMessagesButton: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // With no items lastIndex is -1, so returning here skips both the scroll and every
        // read-state update.
        if (timelineItems.isEmpty()) return
        listState.animateScrollToItem(timelineItems.lastIndex)
        store.markMessagesRead(chatId)
        dividerCleared.value = true
        store.setChatDividerCleared(chatId)
        showNewMessagesButton.value = false
        store.noteChatScroll(
            userWasNearBottom = true,
            openedAtLatest = false
        )
    }
}
