/*
 * Defines a per-channel callback that, given a YoutubeChannel, calls handleYouTubeChannel with the
 * captured store, coroutine scope, four state holders and that channel.
 */
package com.lorranex.android.media

import androidx.compose.runtime.MutableState
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.network.YoutubeChannel
import kotlinx.coroutines.CoroutineScope

class VaskYouTubeScreenLambda62(
    val store: VaskLocalDataStore,
    val scope: CoroutineScope,
    val youtubeState: MutableState<*>,
    val currentState: MutableState<*>,
    val channelTitleState: MutableState<*>,
    val channelLogoState: MutableState<*>,
) : (YoutubeChannel) -> Unit {
    override fun invoke(channel: YoutubeChannel) {
        // The channel goes last, after everything fixed at construction, so one instance serves
        // any channel passed in.
        handleYouTubeChannel(
            store,
            scope,
            youtubeState,
            currentState,
            channelTitleState,
            channelLogoState,
            channel,
        )
    }
}
