/*
 * Takes a File and returns audioDurationSeconds from the VaskLocalDataStore receiver; the result
 * may be null.
 */
package com.lorranex.android.data

import java.io.File

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
internal class VaskLocalDataStoreVaultControllerClosure3(private val receiver: Any) : Function1<File, Long?> {
    override fun invoke(p0: File): Long? =
        (receiver as VaskLocalDataStore).audioDurationSeconds(p0)
}
