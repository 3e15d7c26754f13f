/*
 * Lazy-list item that shows a remote error card for this chat's messages. It uses the store's
 * error resource, or failed_to_load_messages when none is set, and offers a retry that calls
 * loadMessagesRemote for the chat.
 */
package com.lorranex.android.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lorranex.android.R
import com.lorranex.android.contacts.VaskRemoteErrorCard
import com.lorranex.android.data.VaskLocalDataStore

internal class VaskChatThreadScreenChatThreadScreenClosure16x2x1x4x1x1(
    private val store: VaskLocalDataStore,
    private val chatId: String,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        val error = store.messagesErrorRes.value ?: R.string.failed_to_load_messages
        // Keyed on store and chatId, so the same retry lambda is kept across recompositions and
        // rebuilt only when either changes.
        val retry = remember(store, chatId) {
            { store.loadMessagesRemote(chatId, true) }
        }
        VaskRemoteErrorCard(error, retry)
    }
}
