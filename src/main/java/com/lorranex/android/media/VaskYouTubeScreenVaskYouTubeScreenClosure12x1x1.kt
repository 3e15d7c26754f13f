/*
 * Fetches the subscribed channels through YoutubeRepository as a suspend function object taking a
 * coroutine scope, which it ignores; a failure yields an empty list.
 */
package com.lorranex.android.media

import com.lorranex.android.network.YoutubeChannel
import com.lorranex.android.network.YoutubeRepository

import kotlinx.coroutines.CoroutineScope

/**
 * Holds base and token unchanged, so each invoke repeats the same request.
 */
internal class VaskYouTubeScreenVaskYouTubeScreenClosure12x1x1(
    private val base: String,
    private val token: String
) : suspend (CoroutineScope) -> List<YoutubeChannel> {
    override suspend fun invoke(scope: CoroutineScope): List<YoutubeChannel> {
        return runCatching { YoutubeRepository.subscriptions(base, token) }.getOrDefault(emptyList())
    }
}
