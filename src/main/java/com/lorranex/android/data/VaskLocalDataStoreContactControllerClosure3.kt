/*
 * No-argument function object that invokes the store's save, not saveAsync, each time.
 */
package com.lorranex.android.data

internal class VaskLocalDataStoreContactControllerClosure3(
    private val store: VaskLocalDataStore
) : () -> Unit {
    override fun invoke() = store.save()
}
