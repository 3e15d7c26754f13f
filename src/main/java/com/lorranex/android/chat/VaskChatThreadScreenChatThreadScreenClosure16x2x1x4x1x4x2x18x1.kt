/*
 * Stores an audio duration reported for a given uri against this message's id; a null total is
 * passed to the store unchanged.
 */
package com.lorranex.android.chat

import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskMessage
import com.lorranex.android.data.rememberAudioDuration

internal class VaskChatThreadScreenChatThreadScreenClosure16x2x1x4x1x4x2x18x1(
    private val store: VaskLocalDataStore,
    private val message: VaskMessage,
) : (String, Long?) -> Unit {
    override fun invoke(uri: String, totalSeconds: Long?) {
        store.rememberAudioDuration(message.id, uri, totalSeconds)
    }
}
