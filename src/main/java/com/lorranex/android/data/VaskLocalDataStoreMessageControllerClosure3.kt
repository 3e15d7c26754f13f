package com.lorranex.android.data

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
internal class VaskLocalDataStoreMessageControllerClosure3(receiver: Any) : FunctionReferenceImpl(2, receiver, VaskLocalDataStore::class.java, "fetchDeviceKeys", "fetchDeviceKeys(Ljava/lang/String;Ljava/lang/String;)Ljava/util/List;", 0), Function2<String, String, List<DevicePublicKey>> {
    override fun invoke(p0: String, p1: String): List<DevicePublicKey> =
        (receiver as VaskLocalDataStore).fetchDeviceKeys(p0, p1)
}
