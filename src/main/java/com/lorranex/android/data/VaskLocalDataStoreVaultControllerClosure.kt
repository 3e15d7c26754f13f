package com.lorranex.android.data

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
internal class VaskLocalDataStoreVaultControllerClosure(receiver: Any) : FunctionReferenceImpl(0, receiver, VaskLocalDataStore::class.java, "sessionToken", "sessionToken\$app_release()Ljava/lang/String;", 0), Function0<String> {
    override fun invoke(): String =
        (receiver as VaskLocalDataStore).sessionToken()
}
