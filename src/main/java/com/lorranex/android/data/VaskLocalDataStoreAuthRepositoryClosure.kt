/*
 * No-argument function object that returns the store's backendApiBaseUrl() value at call time.
 */
package com.lorranex.android.data

internal class VaskLocalDataStoreAuthRepositoryClosure(
    private val store: VaskLocalDataStore
) : () -> String {
    override fun invoke(): String = store.backendApiBaseUrl()
}
