/*
 * Suspend block that animates a lazy list to the last timeline item and does nothing when the list
 * is empty, since lastIndex would then be -1.
 */
package com.lorranex.android.chat

import androidx.compose.foundation.lazy.LazyListState

import com.lorranex.android.ui.VaskChatTimelineItem

import kotlinx.coroutines.CoroutineScope

internal class VaskChatThreadScreenChatThreadScreenClosure16x2x4x1x1x1(
    private val timelineItems: List<VaskChatTimelineItem>,
    private val listState: LazyListState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (timelineItems.isEmpty()) return
        listState.animateScrollToItem(timelineItems.lastIndex)
    }
}
