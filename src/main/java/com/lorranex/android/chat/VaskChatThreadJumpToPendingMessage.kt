/*
 * Brings a pending jump target into view and highlights it. If the target is not in the timeline
 * yet, it loads older history one page at a time. Each call takes a single step: scroll to the
 * target, run one history load, or show a toast and give up. A load does not repeat the search
 * here, so another call is needed once the timeline has grown.
 */
package com.lorranex.android.chat

import android.content.Context

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.chatHasMoreItems
import com.lorranex.android.data.loadMoreHistory
import com.lorranex.android.ui.VaskChatTimelineItem

internal suspend fun jumpToPendingMessage(
    timelineItems: List<VaskChatTimelineItem>,
    listState: LazyListState,
    store: VaskLocalDataStore,
    chatId: String?,
    context: Context,
    pendingJumpMessageId: MutableState<String?>,
    highlightedMessageId: MutableState<String?>,
    pendingJumpAttempts: MutableState<Int>
) {
    val messageId = pendingJumpMessageId.value ?: return
    val index = timelineItems.indexOfFirst { it is VaskChatTimelineItem.MessageItem && it.message.id == messageId }
    if (index >= 0) {
        listState.animateScrollToItem(index)
        pendingJumpMessageId.value = null
        highlightedMessageId.value = messageId
    } else {
        // The limit is 8 loads per jump, counted in pendingJumpAttempts. This function never
        // resets the counter. At 7 one more load runs; at 8 the toast path is taken.
        if (chatId != null && store.chatHasMoreItems(chatId) && pendingJumpAttempts.value < 8) {
            pendingJumpAttempts.value += 1
            store.loadMoreHistory(chatId)
        } else {
            android.widget.Toast.makeText(
                context,
                com.lorranex.android.R.string.reply_target_not_loaded,
                android.widget.Toast.LENGTH_SHORT
            ).show()
            // Dropping the target ends the jump, so later calls return at the first line.
            pendingJumpMessageId.value = null
        }
    }
}
