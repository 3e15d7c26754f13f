/*
 * Fetches the subscription feed through YoutubeRepository as a suspend function object taking a
 * coroutine scope, which it ignores; a failure yields an empty list.
 */
package com.lorranex.android.media

import com.lorranex.android.network.YoutubeRepository
import com.lorranex.android.network.YoutubeSearchItem

import kotlinx.coroutines.CoroutineScope

/**
 * Holds base and token unchanged, so each invoke repeats the same request.
 */
internal class VaskYouTubeScreenVaskYouTubeScreenClosure12x1x2(
    private val base: String,
    private val token: String
) : suspend (CoroutineScope) -> List<YoutubeSearchItem> {
    override suspend fun invoke(scope: CoroutineScope): List<YoutubeSearchItem> {
        return runCatching { YoutubeRepository.subscriptionFeed(base, token) }.getOrDefault(emptyList())
    }
}
