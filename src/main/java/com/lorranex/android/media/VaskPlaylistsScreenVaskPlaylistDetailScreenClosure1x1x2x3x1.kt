/*
 * Suspending effect that caches the artist embedded in a track's file in a snapshot map keyed by
 * message id.
 */
package com.lorranex.android.media

import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope

internal class VaskPlaylistsScreenVaskPlaylistDetailScreenClosure1x1x2x3x1(
    private val artistCache: SnapshotStateMap<String, String>,
    private val track: PlaylistTrack,
): suspend (CoroutineScope) -> Unit {
    // Caches the artist embedded in the track file, if not cached yet.
    override suspend fun invoke(scope: CoroutineScope) {
        if (artistCache[track.item.messageId] != null) return

        val artist = track.item.uri
            ?.let(::extractEmbeddedArtist)
            ?.takeIf { it.isNotBlank() }

        // A missing uri, a null extraction result or a blank artist stores nothing, so a later run
        // reads the file again.
        if (artist != null) {
            artistCache[track.item.messageId] = artist
        }
    }
}
