/*
 * Runs one search with the given base, token and query, and wraps the outcome in a Result. An
 * exception thrown by the search becomes a failure value instead of ending the calling coroutine.
 */
package com.lorranex.android.media

import com.lorranex.android.network.YoutubeRepository
import com.lorranex.android.network.YoutubeSearchItem

import kotlinx.coroutines.CoroutineScope

internal class VaskYouTubeScreenVaskYouTubeScreenRunSearchOutcomeClosure1x1(private val base: String, private val token: String, private val q: String) : suspend (CoroutineScope) -> Result<List<YoutubeSearchItem>> {
    override suspend fun invoke(scope: CoroutineScope): Result<List<YoutubeSearchItem>> {
        return runCatching { YoutubeRepository.search(base, token, q) }
    }
}
