/*
 * Sends a wellness answer's key and value to the store, which writes any resulting error into the
 * message error state.
 */
package com.lorranex.android.chat

import com.lorranex.android.data.VaskLocalDataStore

internal class VaskChatThreadScreenChatThreadScreenClosure16x2x1x4x1x4x2x11x1(
    private val store: VaskLocalDataStore,
) : (String, String) -> Unit {
    override fun invoke(key: String, value: String) {
        store.submitWellnessAnswer(key, value) { error ->
            store.messagesErrorRes.value = error
        }
    }
}
