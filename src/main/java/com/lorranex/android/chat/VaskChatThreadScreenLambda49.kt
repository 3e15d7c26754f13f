/*
 * Fixes one message, its chat id, an optional translation text and the error state. A later
 * no-argument call hands them to executePendingMessageAction.
 */
package com.lorranex.android.chat

import com.lorranex.android.data.VaskLocalDataStore

class VaskChatThreadScreenLambda49(
    private val store: VaskLocalDataStore,
    private val chatId: String?,
    private val message: com.lorranex.android.data.VaskMessage,
    private val translation: String?,
    private val errorText: androidx.compose.runtime.MutableState<String?>
) : Function0<kotlin.Unit> {
    override fun invoke() {
        com.lorranex.android.chat.executePendingMessageAction(store, chatId, message, translation, errorText)
    }
}
