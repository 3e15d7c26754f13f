/*
 * Renders the track at a given list index as a TrackRow, passing along the shared art cache, base
 * URL, token and context, with a click that plays the track's path.
 */
package com.lorranex.android.media

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.lorranex.android.network.YandexTrack

/**
 *  Содержимое элемента `items(...)` списка треков.
 */
class VaskMusicLibraryScreenTrackListLambdaLambdaInlinedItemsDefaultClosure153x152x4(
    private val items: List<Any>,
    private val artCache: SnapshotStateMap<String, Bitmap?>,
    private val baseUrl: String,
    private val token: String,
    private val context: Context,
    private val onPlay: (String) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Any item that is not a YandexTrack throws ClassCastException here.
        val track = items[index] as YandexTrack
        // The click handler is remembered per onPlay and track, so recompositions reuse it until
        // either one changes.
        TrackRow(
            track = track,
            artCache = artCache,
            baseUrl = baseUrl,
            token = token,
            context = context,
            onClick = remember(onPlay, track) { TrackPlayAction(onPlay, track) }
        )
    }
}
