/*
 * Loads the watch-progress list from YoutubeRepository, using the API base taken from the store
 * and the stored session token.
 */
package com.lorranex.android.media

import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.network.YoutubeRepository
import com.lorranex.android.network.YoutubeWatchEntry
import kotlinx.coroutines.CoroutineScope

internal class VaskYouTubeScreenVaskYouTubeScreenClosure9x1x1(
    private val store: VaskLocalDataStore,
) : suspend (CoroutineScope) -> List<YoutubeWatchEntry> {
    /**
     * Any exception from the call is turned into an empty list, and a null token is sent as an
     * empty string.
     */
    override suspend fun invoke(scope: CoroutineScope): List<YoutubeWatchEntry> = runCatching {
        YoutubeRepository.progressList(youtubeApiBase(store), store.sessionToken().orEmpty())
    }.getOrElse { emptyList() }
}
