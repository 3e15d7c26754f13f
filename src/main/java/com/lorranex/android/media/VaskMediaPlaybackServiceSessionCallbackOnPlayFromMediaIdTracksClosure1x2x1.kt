/*
 * A suspend function object that reads the backend address and session token from the local store,
 * fetches the raw library through the repository, and returns only the parsed song list.
 */
package com.lorranex.android.media

import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.network.YandexMusicRepository
import com.lorranex.android.network.YandexTrack
import kotlinx.coroutines.CoroutineScope

// Loads the library tracks from the backend; empty when no backend or session is configured.
internal class VaskMediaPlaybackServiceSessionCallbackOnPlayFromMediaIdTracksClosure1x2x1(
    private val service: VaskMediaPlaybackService
) : suspend (CoroutineScope) -> List<YandexTrack> {

    override suspend fun invoke(scope: CoroutineScope): List<YandexTrack> {
        val store = VaskLocalDataStore.getInstance(service)
        // Each missing prerequisite returns an empty list, so callers cannot tell an unconfigured
        // store apart from a null fetch result.
        val backendBaseUrl = store.backendApiBaseUrl() ?: return emptyList()
        val sessionToken = store.sessionToken() ?: return emptyList()
        val raw = YandexMusicRepository.fetchLibraryRaw(backendBaseUrl, sessionToken)
            ?: return emptyList()
        return YandexMusicRepository.parseLibrary(raw).songs
    }
}
