/*
 * Snaps the list, without animation, to one end of the timeline once the first scroll is done: the
 * top for short bot chats, otherwise the last item.
 */
package com.lorranex.android.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import com.lorranex.android.data.VaskContact
import com.lorranex.android.data.isBooksBotContact
import com.lorranex.android.data.isFoodBotContact
import com.lorranex.android.data.isNewsBotContact
import com.lorranex.android.ui.VaskChatTimelineItem

internal suspend fun scrollToTimelineEdge(
    timelineItems: List<VaskChatTimelineItem>,
    contact: VaskContact?,
    listState: LazyListState,
    initialScrollDone: MutableState<Boolean>
) {
    // Without the empty check, lastIndex would be -1.
    if (!initialScrollDone.value || timelineItems.isEmpty()) return
    val isBotContact = (contact?.isBooksBotContact == true) ||
        (contact?.isFoodBotContact == true) ||
        (contact?.isNewsBotContact == true)
    // A bot chat with 3 items lands on index 0. One with 4 items, or any non-bot or null contact,
    // lands on lastIndex.
    if (isBotContact && timelineItems.size <= 3) {
        listState.scrollToItem(0)
    } else {
        listState.scrollToItem(timelineItems.lastIndex)
    }
}
