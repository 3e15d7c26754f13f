/*
 * Defines a no-argument callback that holds an ExoPlayer, the local data store and seven Compose
 * state holders, and passes all of them to handleYouTubePlayer each time it is invoked.
 */
package com.lorranex.android.media

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.lorranex.android.data.VaskLocalDataStore

class VaskYouTubeScreenLambda24(
    val player: ExoPlayer,
    val store: VaskLocalDataStore,
    val youtubeActive: MutableState<*>,
    val visible: MutableState<*>,
    val youtubeState: MutableState<*>,
    val currentState: MutableState<*>,
    val infoState: MutableState<*>,
    val playbackError: MutableState<*>,
    val channelTitleState: MutableState<*>,
) : () -> Unit {
    override fun invoke() {
        // Arguments go out in constructor order. The states are star-projected, so no value type
        // is fixed here.
        handleYouTubePlayer(
            player,
            store,
            youtubeActive,
            visible,
            youtubeState,
            currentState,
            infoState,
            playbackError,
            channelTitleState,
        )
    }
}
