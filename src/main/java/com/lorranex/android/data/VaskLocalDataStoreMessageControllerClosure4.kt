/*
 * Maps one string to the string returned by ensureRegisteredDeviceKey on the receiver, cast to
 * VaskLocalDataStore.
 */
package com.lorranex.android.data

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
internal class VaskLocalDataStoreMessageControllerClosure4(private val receiver: Any) : Function1<String, String> {
    override fun invoke(p0: String): String =
        (receiver as VaskLocalDataStore).ensureRegisteredDeviceKey(p0)
}
