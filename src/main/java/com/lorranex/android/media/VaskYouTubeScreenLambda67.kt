/*
 * Holds the data store, an Android Context, two state holders and a BoxScope, and passes them to
 * handleYouTubeContextAction when invoked.
 */
package com.lorranex.android.media

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import com.lorranex.android.data.VaskLocalDataStore

class VaskYouTubeScreenLambda67(
    val store: VaskLocalDataStore,
    val context: Context,
    val youtubeState: MutableState<*>,
    val currentState: MutableState<*>,
    val boxScope: BoxScope,
) : () -> Unit {
    /**
     * Each call reuses the BoxScope captured at construction.
     */
    override fun invoke() {
        handleYouTubeContextAction(store, context, youtubeState, currentState, boxScope)
    }
}
