/*
 * Fetches a stream URL for every track in the shared track list. The requests run concurrently on
 * the IO dispatcher inside the caller's scope. Each track comes back paired with the nullable
 * string-and-flag pair from streamUrl.
 */
package com.lorranex.android.media

import androidx.compose.runtime.MutableState
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.network.VaskYandexTrack
import com.lorranex.android.network.YandexMusicCatalogRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

internal class VaskYandexMusicCatalogScreenVaskYandexMusicCatalogScreenPlayResolvedClosure1x1(
    private val tracksState: MutableState<List<VaskYandexTrack>>,
    private val store: VaskLocalDataStore,
    private val token: String,
    private val baseUrl: String,
) : suspend (CoroutineScope) -> List<Pair<VaskYandexTrack, Pair<String, Boolean>?>> {
    override suspend fun invoke(scope: CoroutineScope): List<Pair<VaskYandexTrack, Pair<String, Boolean>?>> {
        // The list is read once, so tracks added to the state later are not fetched by this call.
        val items = tracksState.value
        // Stream URLs are requested in parallel and collected in list order.
        val deferred = items.map { track ->
            scope.async(Dispatchers.IO) {
                track to YandexMusicCatalogRepository.streamUrl(store.backendClient, token, baseUrl, track.id)
            }
        }
        // If any request throws, await rethrows it and the whole call fails. An empty list gives
        // an empty result.
        return deferred.map { it.await() }
    }
}
