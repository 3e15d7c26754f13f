/*
 * Callback that removes the captured track from the captured playlist in the local store, keyed by
 * playlist id and message id.
 */
package com.lorranex.android.media

import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskPlaylist

internal class VaskPlaylistsScreenVaskPlaylistDetailScreenClosure1x1x2x2x3x1(
    private val playlist: VaskPlaylist?,
    private val store: VaskLocalDataStore,
    private val track: PlaylistTrack,
): () -> Unit {
    override fun invoke() = this.removeTrack()

    private fun removeTrack() {
        // A null playlist makes the tap do nothing.
        playlist?.let {
            store.removeTrackFromPlaylist(
                playlistId = it.id,
                messageId = track.item.messageId,
            )
        }
    }
}
