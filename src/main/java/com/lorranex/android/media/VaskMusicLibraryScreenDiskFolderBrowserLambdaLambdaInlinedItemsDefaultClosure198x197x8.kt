/*
 * Renders one track row at a lazy-list index by passing the track, art cache, base URL, token and
 * context to TrackRow with a remembered click handler. The row's track comes from items, while the
 * whole tracks list goes to the handler.
 */
package com.lorranex.android.media

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.lorranex.android.network.YandexTrack

// Lazy list row for a track in a disk folder; clicking it plays the folder's tracks.
class VaskMusicLibraryScreenDiskFolderBrowserLambdaLambdaInlinedItemsDefaultClosure198x197x8(
    private val items: List<YandexTrack>,
    private val artCache: SnapshotStateMap<String, Bitmap?>,
    private val baseUrl: String,
    private val token: String,
    private val context: Context,
    private val onPlay: (List<YandexTrack>, String) -> Unit,
    private val tracks: List<YandexTrack>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val track = items[index]
        // Rebuilt only when onPlay, tracks or the track changes.
        val onClick = remember(onPlay, tracks, track) {
            VaskMusicLibraryScreenDiskFolderBrowserClosure4x1x5x1x1(onPlay, tracks, track)
        }
        TrackRow(
            track,
            artCache,
            baseUrl,
            token,
            context,
            onClick
        )
    }
}
