package com.lorranex.android.data

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
internal class VaskLocalDataStoreMessageControllerClosure4(receiver: Any) : FunctionReferenceImpl(1, receiver, VaskLocalDataStore::class.java, "ensureRegisteredDeviceKey", "ensureRegisteredDeviceKey(Ljava/lang/String;)Ljava/lang/String;", 0), Function1<String, String> {
    override fun invoke(p0: String): String =
        (receiver as VaskLocalDataStore).ensureRegisteredDeviceKey(p0)
}
