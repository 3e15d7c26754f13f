/*
 * Suspend function object run with the chat's lazy list state: it asks the store for older history
 * when the list nears its top and hides the new-messages button once the user is near the bottom.
 */
package com.lorranex.android.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.chatHasMoreItems
import com.lorranex.android.data.loadMoreHistory
import kotlinx.coroutines.CoroutineScope

internal class VaskChatThreadScreenChatThreadScreenClosure12x1(
    private val listState: LazyListState,
    private val store: VaskLocalDataStore,
    private val chatId: String,
    private val showNewMessagesButton: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Index 0 or 1 counts as the top; the loading check keeps a second history request from
        // starting while one is in flight.
        if (listState.firstVisibleItemIndex <= 1 &&
            store.chatHasMoreItems(chatId) &&
            !store.messagesLoading.value
        ) {
            store.loadMoreHistory(chatId)
        }
        // The state is written only while the button is shown.
        if (showNewMessagesButton.value && userIsNearBottom(listState)) {
            showNewMessagesButton.value = false
        }
    }
}
