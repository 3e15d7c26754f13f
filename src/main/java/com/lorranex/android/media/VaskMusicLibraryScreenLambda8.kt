/*
 * Keeps the arguments of an audiobooks-section call so it can be run again on recomposition. Only
 * the composer and int arrive new on each call.
 */
package com.lorranex.android.media

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.Composer
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.lorranex.android.network.YandexTrack

/**
 * Recomposition callback that re-runs the audiobooks section with the captured arguments.
 */
class VaskMusicLibraryScreenLambda8(
    private val items: List<YandexTrack>,
    private val artCache: SnapshotStateMap<String, Bitmap?>,
    private val baseUrl: String,
    private val token: String,
    private val context: Context,
    private val onPlay: (List<YandexTrack>, String) -> Unit,
    private val onOpenBook: (String) -> Unit,
    private val first: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        // Arguments go out in the captured order, with the composer and the incoming int appended.
        // first is an int and is forwarded untouched.
        audiobooksSectionRecompose(items, artCache, baseUrl, token, context, onPlay, onOpenBook, first, p1, p2)
    }
}
