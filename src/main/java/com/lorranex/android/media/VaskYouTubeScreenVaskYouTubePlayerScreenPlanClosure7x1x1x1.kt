/*
 * A suspend block that asks YoutubeRepository to prepare playback from video info that has already
 * been fetched, using the given base and token. Any exception comes back as a failed Result, so
 * callers must check it before playing.
 */
package com.lorranex.android.media

import com.lorranex.android.network.YoutubePlayback
import com.lorranex.android.network.YoutubeRepository
import com.lorranex.android.network.YoutubeVideoInfo

import kotlinx.coroutines.CoroutineScope

internal class VaskYouTubeScreenVaskYouTubePlayerScreenPlanClosure7x1x1x1(
    private val base: String,
    private val token: String,
    private val videoInfo: YoutubeVideoInfo,
) : suspend (CoroutineScope) -> Result<YoutubePlayback> {
    override suspend fun invoke(scope: CoroutineScope): Result<YoutubePlayback> = runCatching {
        YoutubeRepository.preparePlayback(base, token, videoInfo)
    }
}
