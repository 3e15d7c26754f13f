/*
 * Packs a diagnostics action into a no-argument function object. The object holds the store, a
 * single fixed category, the shared testing, error and export states, and a Context. Each call
 * hands all of them unchanged to runDiagnosticsAction, so the action always runs for the category
 * given at construction.
 */
package com.lorranex.android.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.ui.VaskDiagnosticsCategory

class VaskDiagnosticsScreensDiagnosticsScreenLambda0Closure1x1(
    private val store: VaskLocalDataStore,
    private val category: VaskDiagnosticsCategory,
    private val testingStateState: MutableState<String?>,
    private val isTestingState: MutableState<Boolean>,
    private val lastErrorResState: MutableState<Int>,
    private val exportPayloadState: MutableState<String?>,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // Named arguments tie each of the seven values to its parameter by name instead of by
        // position.
        runDiagnosticsAction(
            store = store,
            category = category,
            testingStateState = testingStateState,
            isTestingState = isTestingState,
            lastErrorResState = lastErrorResState,
            exportPayloadState = exportPayloadState,
            context = context
        )
    }
}
