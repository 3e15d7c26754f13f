/*
 * Captures the audiobook list and its rendering inputs so a lazy list can call
 * audiobookListContent when it builds its items.
 */
package com.lorranex.android.media

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Lazy list content for a list of audiobooks.
 */
class VaskMusicLibraryScreenLambda6(
    private val items: List<AudioBook>,
    private val artCache: SnapshotStateMap<String, Bitmap?>,
    private val baseUrl: String,
    private val token: String,
    private val context: Context,
    private val onOpenBook: (String) -> Unit
) : Function1<LazyListScope, Unit> {
    override fun invoke(p1: LazyListScope) {
        // The scope the list provides goes last, after the six captured values.
        audiobookListContent(items, artCache, baseUrl, token, context, onOpenBook, p1)
    }
}
