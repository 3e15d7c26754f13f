/*
 * No-argument function object that returns store.sessionToken(), passing a null result through.
 */
package com.lorranex.android.data

internal class VaskLocalDataStoreChatControllerClosure(
    private val store: VaskLocalDataStore
) : () -> String? {
    override fun invoke(): String? = store.sessionToken()
}
