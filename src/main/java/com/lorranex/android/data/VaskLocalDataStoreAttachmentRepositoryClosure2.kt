/*
 * Function object that maps a chat id to the store's attachmentNodeBaseUrlForChat result, which
 * may be null.
 */
package com.lorranex.android.data

internal class VaskLocalDataStoreAttachmentRepositoryClosure2(
    private val store: VaskLocalDataStore
) : (String) -> String? {
    override fun invoke(chatId: String): String? = store.attachmentNodeBaseUrlForChat(chatId)
}
