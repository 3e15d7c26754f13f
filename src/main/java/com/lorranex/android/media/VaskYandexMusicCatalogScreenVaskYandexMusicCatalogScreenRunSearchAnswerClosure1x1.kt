/*
 * Runs a catalog search for the given text using the store's backend client, token and base URL,
 * and returns null instead of throwing when the search fails.
 */
package com.lorranex.android.media

import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.network.VaskYandexSearch
import com.lorranex.android.network.YandexMusicCatalogRepository
import kotlinx.coroutines.CoroutineScope

internal class VaskYandexMusicCatalogScreenVaskYandexMusicCatalogScreenRunSearchAnswerClosure1x1(
    private val store: VaskLocalDataStore,
    private val token: String,
    private val baseUrl: String,
    private val text: String,
) : suspend (CoroutineScope) -> VaskYandexSearch? {
    override suspend fun invoke(scope: CoroutineScope): VaskYandexSearch? {
        // runCatching also catches cancellation, so a cancelled search returns null rather than
        // propagating.
        return runCatching {
            YandexMusicCatalogRepository.search(store.backendClient, token, baseUrl, text)
        }.getOrNull()
    }
}
