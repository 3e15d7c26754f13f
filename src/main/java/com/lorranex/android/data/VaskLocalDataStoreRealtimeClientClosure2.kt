/*
 * One-string function handing each string to handleRealtimeMessage on the receiver, cast from Any
 * to VaskLocalDataStore.
 */
package com.lorranex.android.data

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
internal class VaskLocalDataStoreRealtimeClientClosure2(private val receiver: Any) : Function1<String, Unit> {
    override fun invoke(p0: String) {
        (receiver as VaskLocalDataStore).handleRealtimeMessage(p0)
    }
}
