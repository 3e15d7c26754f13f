/*
 * No-argument function object that returns store.backendApiBaseUrl(), fetched anew on each
 * invocation.
 */
package com.lorranex.android.data

internal class VaskLocalDataStoreAvatarCacheClosure(
    private val store: VaskLocalDataStore
) : () -> String {
    override fun invoke(): String = store.backendApiBaseUrl()
}
