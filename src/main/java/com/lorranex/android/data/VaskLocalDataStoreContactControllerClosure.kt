/*
 * No-argument function object that returns store.sessionToken(), which may be null.
 */
package com.lorranex.android.data

internal class VaskLocalDataStoreContactControllerClosure(
    private val store: VaskLocalDataStore
) : () -> String? {
    override fun invoke(): String? = store.sessionToken()
}
