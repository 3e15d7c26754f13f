package com.lorranex.android.data

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
internal class VaskLocalDataStoreRealtimeClientClosure2(receiver: Any) : FunctionReferenceImpl(1, receiver, VaskStoreRealtimeKt::class.java, "handleRealtimeMessage", "handleRealtimeMessage(Lcom/lorranex/android/data/VaskLocalDataStore;Ljava/lang/String;)V", 1), Function1<String, Unit> {
    override fun invoke(p0: String) {
        (receiver as VaskLocalDataStore).handleRealtimeMessage(p0)
    }
}
