/*
 * No-argument function object that calls the store's saveAsync on each invocation.
 */
package com.lorranex.android.data

internal class VaskLocalDataStoreContactControllerClosure4(
    private val store: VaskLocalDataStore
) : () -> Unit {
    override fun invoke() = store.saveAsync()
}
