/*
 * Downloads the message's attachment through the local store and discards both values passed to
 * its callback.
 */
package com.lorranex.android.chat

import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskMessage
import kotlinx.coroutines.CoroutineScope

internal class VaskChatThreadScreenReplyMenuPreviewClosure2x1(
    private val message: VaskMessage,
    private val store: VaskLocalDataStore,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Messages with no attachment id return without calling the store.
        if (message.attachmentId == null) return
        store.downloadAttachment(message) { _, _ -> }
    }
}
