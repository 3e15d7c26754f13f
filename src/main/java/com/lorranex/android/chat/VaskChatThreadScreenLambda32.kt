/*
 * Captures a coroutine scope, the message items, the list state, the store, the chat id, and the
 * pending jump id and attempt counter. A no-argument call then runs scrollToInitialItem with all
 * of them.
 */
package com.lorranex.android.chat

import com.lorranex.android.data.VaskLocalDataStore

class VaskChatThreadScreenLambda32(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val items: List<com.lorranex.android.data.VaskMessage>,
    private val listState: androidx.compose.foundation.lazy.LazyListState,
    private val store: VaskLocalDataStore,
    private val chatId: String?,
    private val pendingJumpMessageId: androidx.compose.runtime.MutableState<String?>,
    private val pendingJumpAttempts: androidx.compose.runtime.MutableState<Int>
) : Function0<kotlin.Unit> {
    override fun invoke() {
        com.lorranex.android.chat.scrollToInitialItem(scope, items, listState, store, chatId, pendingJumpMessageId, pendingJumpAttempts)
    }
}
