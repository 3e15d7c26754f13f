package com.lorranex.android.data

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
internal class VaskLocalDataStoreMessageControllerClosure11(receiver: Any) : FunctionReferenceImpl(2, receiver, VaskLocalDataStore::class.java, "clearChecklistOverride", "clearChecklistOverride\$app_release(Ljava/lang/String;Ljava/lang/String;)V", 0), Function2<String, String, Unit> {
    override fun invoke(p0: String, p1: String) {
        (receiver as VaskLocalDataStore).clearChecklistOverride(p0, p1)
    }
}
