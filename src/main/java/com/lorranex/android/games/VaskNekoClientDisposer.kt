/*
 * Compose dispose result that disconnects the held client, if one is set, when the effect leaves
 * composition.
 */
package com.lorranex.android.games

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class VaskNekoClientDisposer(
    private val clientHolder: MutableState<VaskNekoClient?>,
) : DisposableEffectResult {
    override fun dispose() {
        clientHolder.value?.disconnect()
    }
}
