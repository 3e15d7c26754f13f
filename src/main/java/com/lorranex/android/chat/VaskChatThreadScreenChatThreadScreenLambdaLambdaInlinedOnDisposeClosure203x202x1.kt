/*
 * On disposal, clears the store's active chat by setting it to null, pairing with the
 * setActiveChat(chatId) call made when the chat loads.
 */
package com.lorranex.android.chat

import androidx.compose.runtime.DisposableEffectResult

import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.setActiveChat

class VaskChatThreadScreenChatThreadScreenLambdaLambdaInlinedOnDisposeClosure203x202x1(
    private val store: VaskLocalDataStore,
) : DisposableEffectResult {
    override fun dispose() {
        store.setActiveChat(null)
    }
}
