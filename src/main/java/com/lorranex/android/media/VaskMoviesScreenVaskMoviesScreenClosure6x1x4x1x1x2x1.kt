/*
 * Stores the duration and thumbnail under the file's path in movieMeta; a later call for the same
 * path replaces the earlier pair.
 */
package com.lorranex.android.media

import android.graphics.Bitmap
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class VaskMoviesScreenVaskMoviesScreenClosure6x1x4x1x1x2x1(
    private val movieMeta: SnapshotStateMap<String, Pair<Long, Bitmap?>>,
) : (String, Long, Bitmap?) -> Unit {
    override fun invoke(
        path: String,
        durationMs: Long,
        thumb: Bitmap?,
    ) {
        movieMeta[path] = durationMs to thumb
    }
}
