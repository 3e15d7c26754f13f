/*
 * Two-string function returning fetchDeviceKeys' DevicePublicKey list; a receiver that isn't a
 * VaskLocalDataStore fails the cast with ClassCastException.
 */
package com.lorranex.android.data

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
internal class VaskLocalDataStoreMessageControllerClosure3(private val receiver: Any) : Function2<String, String, List<DevicePublicKey>> {
    override fun invoke(p0: String, p1: String): List<DevicePublicKey> =
        (receiver as VaskLocalDataStore).fetchDeviceKeys(p0, p1)
}
