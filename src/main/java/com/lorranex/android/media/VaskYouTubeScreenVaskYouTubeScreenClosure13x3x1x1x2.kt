/*
 * Reloads the subscribed channels through YoutubeRepository and returns them without writing any
 * state; channels is only read, to supply the fallback.
 */
package com.lorranex.android.media

import androidx.compose.runtime.MutableState

import com.lorranex.android.network.YoutubeChannel
import com.lorranex.android.network.YoutubeRepository

import kotlinx.coroutines.CoroutineScope

internal class VaskYouTubeScreenVaskYouTubeScreenClosure13x3x1x1x2(
    private val base: String,
    private val token: String,
    private val channels: MutableState<List<YoutubeChannel>>
) : suspend (CoroutineScope) -> List<YoutubeChannel> {
    /**
     * channels.value is read only when the call fails, so the fallback is the state at that
     * moment, not at construction.
     */
    override suspend fun invoke(scope: CoroutineScope): List<YoutubeChannel> {
        // On failure keep the channels currently shown
        return runCatching { YoutubeRepository.subscriptions(base, token) }.getOrDefault(channels.value)
    }
}
