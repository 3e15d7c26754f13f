/*
 * No-argument function object that returns the store's sessionToken(), null included.
 */
package com.lorranex.android.data

internal class VaskLocalDataStoreGroupCallControllerClosure(
    private val store: VaskLocalDataStore
) : () -> String? {
    override fun invoke(): String? = store.sessionToken()
}
