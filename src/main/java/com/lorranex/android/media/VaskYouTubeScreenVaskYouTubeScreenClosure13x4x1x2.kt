/*
 * Unsubscribes from a channel and then refreshes the shared feed, running both network calls one
 * after the other on the IO dispatcher.
 */
package com.lorranex.android.media

import androidx.compose.runtime.MutableState
import com.lorranex.android.network.YoutubeChannel
import com.lorranex.android.network.YoutubeRepository
import com.lorranex.android.network.YoutubeSearchItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class VaskYouTubeScreenVaskYouTubeScreenClosure13x4x1x2(
    private val base: String,
    private val token: String,
    private val channel: YoutubeChannel,
    private val feed: MutableState<List<YoutubeSearchItem>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        withContext(Dispatchers.IO) {
            // Failure here is swallowed, so the feed reload below runs whether or not the removal
            // succeeded.
            runCatching { YoutubeRepository.removeSubscription(base, token, channel.channelId) }
        }
        // Keeps the current feed if reloading fails.
        feed.value = withContext(Dispatchers.IO) {
            // Because this runs after the removal, a successful reload reflects that removal.
            runCatching { YoutubeRepository.subscriptionFeed(base, token) }
                .getOrDefault(feed.value)
        }
    }
}
