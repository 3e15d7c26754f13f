/*
 * Binds the chat list, store, optional access token, and the account, selection, error and
 * chosen-chat state holders to a no-argument function that calls loadChats. The token is fixed per
 * instance, while the snapshot list and state holders are shared with the caller.
 */
package com.lorranex.android.chat

import com.lorranex.android.data.VaskContact
import com.lorranex.android.data.VaskLocalDataStore

class VaskChatThreadScreenLambda40(
    private val list: androidx.compose.runtime.snapshots.SnapshotStateList<com.lorranex.android.data.VaskGroupChat>,
    private val store: VaskLocalDataStore,
    private val accessToken: String?,
    private val viewerId: androidx.compose.runtime.MutableState<String>,
    private val accountName: androidx.compose.runtime.MutableState<String>,
    private val selectedContact: androidx.compose.runtime.MutableState<VaskContact?>,
    private val errorText: androidx.compose.runtime.MutableState<String?>,
    private val selectedChat: androidx.compose.runtime.MutableState<com.lorranex.android.data.VaskGroupChat?>
) : Function0<kotlin.Unit> {
    override fun invoke() {
        // accessToken may be null and is passed through unchecked, leaving that case to loadChats.
        com.lorranex.android.chat.loadChats(list, store, accessToken, viewerId, accountName, selectedContact, errorText, selectedChat)
    }
}
