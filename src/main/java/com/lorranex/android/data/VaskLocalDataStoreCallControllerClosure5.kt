/*
 * No-argument function object that triggers the store's saveAsync on every call.
 */
package com.lorranex.android.data

internal class VaskLocalDataStoreCallControllerClosure5(
    private val store: VaskLocalDataStore
) : () -> Unit {
    override fun invoke() = store.saveAsync()
}
