package com.lorranex.android.data

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
internal class VaskLocalDataStoreMessageControllerClosure13(receiver: Any) : FunctionReferenceImpl(1, receiver, VaskLocalDataStore::class.java, "clearReactionOverride", "clearReactionOverride(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(p0: String) {
        (receiver as VaskLocalDataStore).clearReactionOverride(p0)
    }
}
