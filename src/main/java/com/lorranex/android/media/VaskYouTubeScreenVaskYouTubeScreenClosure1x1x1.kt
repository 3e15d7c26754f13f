/*
 * A suspend check of whether the stored session is linked, using the API base taken from the
 * store.
 */
package com.lorranex.android.media

import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.network.YoutubeRepository

import kotlinx.coroutines.CoroutineScope

internal class VaskYouTubeScreenVaskYouTubeScreenClosure1x1x1(
    private val store: VaskLocalDataStore,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        return runCatching {
            // A null token is replaced before the call, and any exception yields false instead of
            // propagating.
            YoutubeRepository.sessionLinked(youtubeApiBase(store), store.sessionToken() ?: "")
        }.getOrDefault(false)
    }
}
