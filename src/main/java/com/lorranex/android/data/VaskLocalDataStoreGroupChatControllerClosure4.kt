/*
 * Function object that passes a message id, a line string and a checked flag, in that order, to
 * the store's registerChecklistOverride.
 */
package com.lorranex.android.data

internal class VaskLocalDataStoreGroupChatControllerClosure4(
    private val store: VaskLocalDataStore
) : (String, String, Boolean) -> Unit {
    override fun invoke(messageId: String, line: String, checked: Boolean) =
        store.registerChecklistOverride(messageId, line, checked)
}
