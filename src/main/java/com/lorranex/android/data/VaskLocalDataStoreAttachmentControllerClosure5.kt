/*
 * No-argument function object that calls the store's saveAsync each time it is invoked.
 */
package com.lorranex.android.data

internal class VaskLocalDataStoreAttachmentControllerClosure5(
    private val store: VaskLocalDataStore
) : () -> Unit {
    override fun invoke() = store.saveAsync()
}
