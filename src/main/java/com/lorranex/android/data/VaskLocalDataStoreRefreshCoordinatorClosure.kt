package com.lorranex.android.data

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.AdaptedFunctionReference

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
internal class VaskLocalDataStoreRefreshCoordinatorClosure(receiver: Any) : AdaptedFunctionReference(0, receiver, VaskStoreAuthKt::class.java, "refreshRemoteSession", "refreshRemoteSession(Lcom/lorranex/android/data/VaskLocalDataStore;Lkotlin/jvm/functions/Function1;)V", 1), Function0<Unit> {
    override fun invoke() {
        (receiver as VaskLocalDataStore).refreshRemoteSession()
    }
}
