/*
 * No-argument function that casts its receiver to VaskLocalDataStore and calls saveAsync.
 */
package com.lorranex.android.data

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
internal class VaskLocalDataStoreMessageControllerClosure9(private val receiver: Any) : Function0<Unit> {
    override fun invoke() {
        (receiver as VaskLocalDataStore).saveAsync()
    }
}
