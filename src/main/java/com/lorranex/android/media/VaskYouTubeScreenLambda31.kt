/*
 * Defines a three-argument callback that takes a video id, an optional channel id and a next-video
 * key. It passes these to handleYouTubeVideo after the store and six captured state holders.
 */
package com.lorranex.android.media

import androidx.compose.runtime.MutableState
import com.lorranex.android.data.VaskLocalDataStore

class VaskYouTubeScreenLambda31(
    val store: VaskLocalDataStore,
    val youtubeState: MutableState<*>,
    val currentState: MutableState<*>,
    val channelTitleState: MutableState<*>,
    val channelLogoState: MutableState<*>,
    val infoState: MutableState<*>,
    val playbackError: MutableState<*>,
) : (String, String?, String) -> Unit {
    override fun invoke(videoId: String, channelId: String?, nextVideoKey: String) {
        // A null channelId is forwarded unchanged, and no argument is checked or transformed
        // before the call.
        handleYouTubeVideo(
            store,
            youtubeState,
            currentState,
            channelTitleState,
            channelLogoState,
            infoState,
            playbackError,
            videoId,
            channelId,
            nextVideoKey,
        )
    }
}
