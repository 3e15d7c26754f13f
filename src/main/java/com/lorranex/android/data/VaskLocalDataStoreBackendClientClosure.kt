/*
 * No-argument function object that yields the store's backendApiBaseUrl() value whenever it is
 * called.
 */
package com.lorranex.android.data

internal class VaskLocalDataStoreBackendClientClosure(
    private val store: VaskLocalDataStore
) : () -> String {
    override fun invoke(): String = store.backendApiBaseUrl()
}
