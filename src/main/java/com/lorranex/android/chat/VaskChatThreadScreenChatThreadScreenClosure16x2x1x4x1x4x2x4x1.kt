/*
 * Asks the store to retry sending this message; the store and the message are captured when the
 * closure is created.
 */
package com.lorranex.android.chat

import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskMessage

internal class VaskChatThreadScreenChatThreadScreenClosure16x2x1x4x1x4x2x4x1(
    private val store: VaskLocalDataStore,
    private val message: VaskMessage
) : () -> Unit {
    override fun invoke() {
        store.retryFailedMessage(message)
    }
}
