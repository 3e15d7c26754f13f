/*
 * Returns sessionToken from the receiver cast to VaskLocalDataStore; the result may be null.
 */
package com.lorranex.android.data

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
internal class VaskLocalDataStoreVaultControllerClosure(private val receiver: Any) : Function0<String?> {
    override fun invoke(): String? =
        (receiver as VaskLocalDataStore).sessionToken()
}
