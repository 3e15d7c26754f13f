/*
 * Prepares a chat thread. It marks the chat active in the store, then loads its messages and the
 * call list remotely, and for group chats also reloads the groups.
 */
package com.lorranex.android.chat

import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.setActiveChat

import kotlinx.coroutines.CoroutineScope

internal class VaskChatThreadScreenChatThreadScreenClosure7x1(
    private val store: VaskLocalDataStore,
    private val chatId: String,
    private val isGroup: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        store.setActiveChat(chatId)
        store.loadMessagesRemote(chatId)
        store.loadCallsRemote()
        if (isGroup) store.groupChatController.loadGroupsRemote(true)
    }
}
