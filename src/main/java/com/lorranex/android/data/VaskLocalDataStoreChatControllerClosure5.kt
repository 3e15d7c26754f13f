/*
 * No-argument function object that runs the store's saveAsync whenever it is invoked.
 */
package com.lorranex.android.data

internal class VaskLocalDataStoreChatControllerClosure5(
    private val store: VaskLocalDataStore
) : () -> Unit {
    override fun invoke() = store.saveAsync()
}
