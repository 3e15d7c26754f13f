/*
 * Reloads the subscription feed through YoutubeRepository and returns it without writing any
 * state; feed is only read, to supply the fallback.
 */
package com.lorranex.android.media

import androidx.compose.runtime.MutableState

import com.lorranex.android.network.YoutubeRepository
import com.lorranex.android.network.YoutubeSearchItem

import kotlinx.coroutines.CoroutineScope

internal class VaskYouTubeScreenVaskYouTubeScreenClosure13x3x1x1x3(
    private val base: String,
    private val token: String,
    private val feed: MutableState<List<YoutubeSearchItem>>
) : suspend (CoroutineScope) -> List<YoutubeSearchItem> {
    /**
     * feed.value is read only when the call fails, so the fallback is the state at that moment,
     * not at construction.
     */
    override suspend fun invoke(scope: CoroutineScope): List<YoutubeSearchItem> {
        // On failure keep the feed currently shown
        return runCatching { YoutubeRepository.subscriptionFeed(base, token) }.getOrDefault(feed.value)
    }
}
