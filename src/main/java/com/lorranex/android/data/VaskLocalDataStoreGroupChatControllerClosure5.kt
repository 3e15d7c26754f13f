/*
 * Function object that passes a message id and a line string, in that order, to the store's
 * clearChecklistOverride.
 */
package com.lorranex.android.data

internal class VaskLocalDataStoreGroupChatControllerClosure5(
    private val store: VaskLocalDataStore
) : (String, String) -> Unit {
    override fun invoke(messageId: String, line: String) = store.clearChecklistOverride(messageId, line)
}
