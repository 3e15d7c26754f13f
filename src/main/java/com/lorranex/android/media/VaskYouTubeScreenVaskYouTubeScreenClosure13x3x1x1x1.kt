/*
 * Subscribes to one channel through YoutubeRepository and returns the outcome as a Result, so a
 * failed request reaches the caller as a value instead of a thrown exception.
 */
package com.lorranex.android.media

import com.lorranex.android.network.YoutubeChannel
import com.lorranex.android.network.YoutubeRepository

import kotlinx.coroutines.CoroutineScope

internal class VaskYouTubeScreenVaskYouTubeScreenClosure13x3x1x1x1(
    private val base: String,
    private val token: String,
    private val channel: YoutubeChannel
) : suspend (CoroutineScope) -> Result<Unit> {
    override suspend fun invoke(scope: CoroutineScope): Result<Unit> {
        return runCatching { YoutubeRepository.addSubscription(base, token, channel) }
    }
}
