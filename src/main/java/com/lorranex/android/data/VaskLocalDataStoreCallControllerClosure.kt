/*
 * No-argument function object that returns the store's sessionToken(), which can be null.
 */
package com.lorranex.android.data

internal class VaskLocalDataStoreCallControllerClosure(
    private val store: VaskLocalDataStore
) : () -> String? {
    override fun invoke(): String? = store.sessionToken()
}
