/*
 * No-argument function object that returns store.backendApiBaseUrl(), queried again on every call.
 */
package com.lorranex.android.data

internal class VaskLocalDataStoreAttachmentRepositoryClosure(
    private val store: VaskLocalDataStore
) : () -> String {
    override fun invoke(): String = store.backendApiBaseUrl()
}
