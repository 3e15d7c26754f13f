/*
 * Function object that forwards a chat id to the store's autoSubmitCallStartedDiagnostics.
 */
package com.lorranex.android.data

internal class VaskLocalDataStoreClosure2(
    private val store: VaskLocalDataStore
) : (String) -> Unit {
    override fun invoke(chatId: String) {
        store.autoSubmitCallStartedDiagnostics(chatId)
    }
}
