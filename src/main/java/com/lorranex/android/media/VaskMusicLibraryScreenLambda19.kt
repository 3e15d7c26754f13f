/*
 * Holds every argument of a library-content call so the same call can be replayed later with a
 * fresh composer. Nothing is transformed; each field goes straight back to
 * musicLibraryContentRecompose.
 */
package com.lorranex.android.media

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.Composer
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.lorranex.android.network.YandexLibrary
import com.lorranex.android.network.YandexTrack

/**
 * Recomposition callback that re-runs the library content with the captured arguments.
 */
class VaskMusicLibraryScreenLambda19(
    private val library: YandexLibrary,
    private val section: MusicSection,
    private val onSelect: (String) -> Unit,
    private val onBack: (String) -> Unit,
    private val artCache: SnapshotStateMap<String, Bitmap?>,
    private val baseUrl: String,
    private val token: String,
    private val context: Context,
    private val onPlay: (List<YandexTrack>, String) -> Unit,
    private val onRetry: () -> Unit,
    private val onOpenBook: (String) -> Unit,
    private val first: Int,
    private val second: Int,
    private val index: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        // Passes all fourteen captured values in declaration order, followed by the composer and
        // the incoming int. first, second and index are plain ints, so a swap in order would still
        // compile.
        musicLibraryContentRecompose(
            library,
            section,
            onSelect,
            onBack,
            artCache,
            baseUrl,
            token,
            context,
            onPlay,
            onRetry,
            onOpenBook,
            first,
            second,
            index,
            p1,
            p2
        )
    }
}
