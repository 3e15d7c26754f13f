/*
 * A checkbox callback that forwards the item id and its checked state to the store, together with
 * the captured chat id and message id.
 */
package com.lorranex.android.chat

import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskMessage

internal class VaskChatThreadScreenChatThreadScreenClosure16x2x1x4x1x4x2x7x1(
    private val store: VaskLocalDataStore,
    private val chatId: String,
    private val message: VaskMessage
) : (String, Boolean) -> Unit {
    override fun invoke(itemId: String, checked: Boolean) {
        store.toggleChecklistItem(chatId, message.id, itemId, checked)
    }
}
