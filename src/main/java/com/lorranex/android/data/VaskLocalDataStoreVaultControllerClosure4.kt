package com.lorranex.android.data

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
internal class VaskLocalDataStoreVaultControllerClosure4(receiver: Any) : FunctionReferenceImpl(0, receiver, VaskLocalDataStore::class.java, "save", "save\$app_release()V", 0), Function0<Unit> {
    override fun invoke() {
        (receiver as VaskLocalDataStore).save()
    }
}
