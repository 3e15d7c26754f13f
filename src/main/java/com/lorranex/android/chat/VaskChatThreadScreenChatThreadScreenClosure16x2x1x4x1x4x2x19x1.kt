/*
 * Starts downloading the message's attachment and ignores the result, so neither the uri nor any
 * error reaches the screen.
 */
package com.lorranex.android.chat

import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskMessage

internal class VaskChatThreadScreenChatThreadScreenClosure16x2x1x4x1x4x2x19x1(
    private val store: VaskLocalDataStore,
    private val message: VaskMessage,
) : () -> Unit {
    override fun invoke() {
        store.downloadAttachment(message) { _, _ -> }
    }
}
