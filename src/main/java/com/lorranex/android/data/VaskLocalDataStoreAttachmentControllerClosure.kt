/*
 * No-argument function object that returns the store's sessionToken() result, null included.
 */
package com.lorranex.android.data

internal class VaskLocalDataStoreAttachmentControllerClosure(
    private val store: VaskLocalDataStore
) : () -> String? {
    override fun invoke(): String? = store.sessionToken()
}
