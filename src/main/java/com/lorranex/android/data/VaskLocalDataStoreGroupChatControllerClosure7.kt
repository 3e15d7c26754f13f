/*
 * Function object that forwards a single message id to the store's clearReactionOverride.
 */
package com.lorranex.android.data

internal class VaskLocalDataStoreGroupChatControllerClosure7(
    private val store: VaskLocalDataStore
) : (String) -> Unit {
    override fun invoke(messageId: String) = store.clearReactionOverride(messageId)
}
