/*
 * Passes its two strings, in order, to updateChatTimestamp after casting the Any receiver to
 * VaskLocalDataStore.
 */
package com.lorranex.android.data

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
internal class VaskLocalDataStoreMessageControllerClosure8(private val receiver: Any) : Function2<String, String, Unit> {
    override fun invoke(p0: String, p1: String) {
        (receiver as VaskLocalDataStore).updateChatTimestamp(p0, p1)
    }
}
