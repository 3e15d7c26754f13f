package com.lorranex.android.data

import java.io.File
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
internal class VaskLocalDataStoreVaultControllerClosure3(receiver: Any) : FunctionReferenceImpl(1, receiver, VaskLocalDataStore::class.java, "audioDurationSeconds", "audioDurationSeconds(Ljava/io/File;)Ljava/lang/Long;", 0), Function1<File, Long?> {
    override fun invoke(p0: File): Long? =
        (receiver as VaskLocalDataStore).audioDurationSeconds(p0)
}
