/*
 * Chains background work for one channel, then resets the channel search state. Each withContext
 * call suspends until its IO block finishes, so the three blocks run strictly in order. The two
 * reloads write their results into the shared channels and feed states on the caller's context.
 */
package com.lorranex.android.media

import androidx.compose.runtime.MutableState
import com.lorranex.android.network.YoutubeChannel
import com.lorranex.android.network.YoutubeSearchItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class VaskYouTubeScreenVaskYouTubeScreenClosure13x3x1x1(
    private val base: String,
    private val token: String,
    private val channel: YoutubeChannel,
    private val channels: MutableState<List<YoutubeChannel>>,
    private val feed: MutableState<List<YoutubeSearchItem>>,
    private val channelCandidates: MutableState<List<YoutubeChannel>>,
    private val channelQuery: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The result of this block is discarded. Only its completion matters before the lists are
        // reloaded.
        withContext(Dispatchers.IO, VaskYouTubeScreenVaskYouTubeScreenClosure13x3x1x1x1(base, token, channel))
        channels.value = withContext(
            Dispatchers.IO,
            VaskYouTubeScreenVaskYouTubeScreenClosure13x3x1x1x2(base, token, channels),
        )
        feed.value = withContext(
            Dispatchers.IO,
            VaskYouTubeScreenVaskYouTubeScreenClosure13x3x1x1x3(base, token, feed),
        )
        // This line is reached only if all three blocks returned without throwing, so a failing
        // step leaves the candidates and the query as they were.
        channelCandidates.value = emptyList()
        channelQuery.value = ""
    }
}
