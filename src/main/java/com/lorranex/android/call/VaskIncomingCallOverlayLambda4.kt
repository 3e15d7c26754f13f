/*
 * Callback taking a string map and bound to an incoming call's context, call, store and two state
 * holders. Each invocation passes all of them, with the map, to onMapResult.
 */
package com.lorranex.android.call

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskVoiceCall

class VaskIncomingCallOverlayLambda4(
    private val context: Context,
    private val call: VaskVoiceCall,
    private val store: VaskLocalDataStore,
    private val state: MutableState<String?>,
    private val state1: MutableState<VaskMutableCallState?>,
) : (Map<String, String>) -> Unit {
    override fun invoke(map: Map<String, String>) = onMapResult(context, call, store, state, state1, map)
}
