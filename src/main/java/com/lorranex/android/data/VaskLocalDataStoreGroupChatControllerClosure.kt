/*
 * No-argument function object that returns store.sessionToken() as is, including null.
 */
package com.lorranex.android.data

internal class VaskLocalDataStoreGroupChatControllerClosure(
    private val store: VaskLocalDataStore
) : () -> String? {
    override fun invoke(): String? = store.sessionToken()
}
