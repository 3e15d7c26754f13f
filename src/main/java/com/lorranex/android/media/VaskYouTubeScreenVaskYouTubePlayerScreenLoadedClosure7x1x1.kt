/*
 * A suspend block that fetches video info for the selected item. Because it reads current.value
 * when it runs, it uses whichever video is selected at that moment. Any exception from
 * YoutubeRepository.videoInfo, cancellation included, is caught and returned as a failed Result
 * instead of being thrown.
 */
package com.lorranex.android.media

import androidx.compose.runtime.MutableState

import com.lorranex.android.network.YoutubeRepository
import com.lorranex.android.network.YoutubeSearchItem
import com.lorranex.android.network.YoutubeVideoInfo

import kotlinx.coroutines.CoroutineScope

internal class VaskYouTubeScreenVaskYouTubePlayerScreenLoadedClosure7x1x1(
    private val base: String,
    private val token: String,
    private val current: MutableState<YoutubeSearchItem>,
) : suspend (CoroutineScope) -> Result<YoutubeVideoInfo> {
    override suspend fun invoke(scope: CoroutineScope): Result<YoutubeVideoInfo> = runCatching {
        YoutubeRepository.videoInfo(base, token, current.value.videoId)
    }
}
