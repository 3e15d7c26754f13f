/*
 * No-argument function object that calls the store's save, the non-async variant, on each call.
 */
package com.lorranex.android.data

internal class VaskLocalDataStoreChatControllerClosure4(
    private val store: VaskLocalDataStore
) : () -> Unit {
    override fun invoke() = store.save()
}
