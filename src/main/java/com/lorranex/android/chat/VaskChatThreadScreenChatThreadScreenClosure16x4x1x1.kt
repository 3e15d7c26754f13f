package com.lorranex.android.chat

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.CoroutineScope

/**
 * Smoothly scroll the chat list to the given index.
 */
internal class VaskChatThreadScreenChatThreadScreenClosure16x4x1x1(
    private val listState: LazyListState,
    private val idx: Int,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The receiver scope is unused; the scroll runs in whatever scope launched this block.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // This suspends until the animation ends and throws if the launching scope is cancelled
        // first.
        listState.animateScrollToItem(idx)
    }
}
