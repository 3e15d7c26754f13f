/*
 * Function object that hands each message it receives to the store's appendMessage.
 */
package com.lorranex.android.data

internal class VaskLocalDataStoreAttachmentControllerClosure4(
    private val store: VaskLocalDataStore
) : (VaskMessage) -> Unit {
    override fun invoke(message: VaskMessage) = store.appendMessage(message)
}
