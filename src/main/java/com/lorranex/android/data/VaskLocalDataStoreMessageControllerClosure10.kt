package com.lorranex.android.data

import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
internal class VaskLocalDataStoreMessageControllerClosure10(receiver: Any) : FunctionReferenceImpl(3, receiver, VaskLocalDataStore::class.java, "registerChecklistOverride", "registerChecklistOverride\$app_release(Ljava/lang/String;Ljava/lang/String;Z)V", 0), Function3<String, String, Boolean, Unit> {
    override fun invoke(p0: String, p1: String, p2: Boolean) {
        (receiver as VaskLocalDataStore).registerChecklistOverride(p0, p1, p2)
    }
}
