/*
 * Function object that passes a message id and an emoji string, in that order, to the store's
 * registerReactionOverride.
 */
package com.lorranex.android.data

internal class VaskLocalDataStoreGroupChatControllerClosure6(
    private val store: VaskLocalDataStore
) : (String, String) -> Unit {
    override fun invoke(messageId: String, emoji: String) = store.registerReactionOverride(messageId, emoji)
}
