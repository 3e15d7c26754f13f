/*
 * Function object that forwards an event string and a detail string, in that order, to the store's
 * autoSubmitCallDiagnostics.
 */
package com.lorranex.android.data

internal class VaskLocalDataStoreClosure(
    private val store: VaskLocalDataStore
) : (String, String) -> Unit {
    override fun invoke(event: String, detail: String) {
        store.autoSubmitCallDiagnostics(event, detail)
    }
}
