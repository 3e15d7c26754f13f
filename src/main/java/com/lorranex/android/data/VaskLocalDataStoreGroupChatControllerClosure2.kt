/*
 * No-argument function object that runs the store's saveAsync every time it is called.
 */
package com.lorranex.android.data

internal class VaskLocalDataStoreGroupChatControllerClosure2(
    private val store: VaskLocalDataStore
) : () -> Unit {
    override fun invoke() = store.saveAsync()
}
