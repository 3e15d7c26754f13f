/*
 * Defines a no-argument action that calls handleYouTubeStore with the captured store, coroutine
 * scope and three state holders.
 */
package com.lorranex.android.media

import androidx.compose.runtime.MutableState
import com.lorranex.android.data.VaskLocalDataStore
import kotlinx.coroutines.CoroutineScope

class VaskYouTubeScreenLambda60(
    val store: VaskLocalDataStore,
    val scope: CoroutineScope,
    val youtubeState: MutableState<*>,
    val currentState: MutableState<*>,
    val playerScreenVisible: MutableState<*>,
) : () -> Unit {
    override fun invoke() {
        // Each invocation makes exactly one call with the same captured objects.
        handleYouTubeStore(store, scope, youtubeState, currentState, playerScreenVisible)
    }
}
