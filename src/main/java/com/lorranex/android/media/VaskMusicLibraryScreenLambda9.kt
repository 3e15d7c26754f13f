/*
 * Captures two track lists, rendering inputs and two callbacks so the lazy list can build its rows
 * through audiobooksSectionContent.
 */
package com.lorranex.android.media

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.lorranex.android.network.YandexTrack

/**
 * Lazy list content of the audiobooks section: loose root files followed by books.
 */
class VaskMusicLibraryScreenLambda9(
    private val items: List<YandexTrack>,
    private val rootFiles: List<YandexTrack>,
    private val artCache: SnapshotStateMap<String, Bitmap?>,
    private val baseUrl: String,
    private val token: String,
    private val context: Context,
    private val onPlay: (List<YandexTrack>, String) -> Unit,
    private val onOpenBook: (String) -> Unit
) : Function1<LazyListScope, Unit> {
    override fun invoke(p1: LazyListScope) {
        // items and rootFiles are passed in that order as two distinct arguments. Both are
        // List<YandexTrack>, so swapping them would still compile. The list scope is passed last.
        audiobooksSectionContent(
            items,
            rootFiles,
            artCache,
            baseUrl,
            token,
            context,
            onPlay,
            onOpenBook,
            p1
        )
    }
}
