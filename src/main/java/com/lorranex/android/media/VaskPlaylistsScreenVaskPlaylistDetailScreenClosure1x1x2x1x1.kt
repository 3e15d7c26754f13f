/*
 * Callback that starts playback of every playlist item from the tapped track's position, matched
 * by message id.
 */
package com.lorranex.android.media

import com.lorranex.android.data.VaskLocalDataStore

internal class VaskPlaylistsScreenVaskPlaylistDetailScreenClosure1x1x2x1x1(
    private val tracks: List<PlaylistTrack>,
    private val store: VaskLocalDataStore,
    private val track: PlaylistTrack,
): () -> Unit {
    override fun invoke() = this.playFromTrack()

    // Plays the whole playlist, starting at the selected track.
    private fun playFromTrack() {
        val startIndex = tracks.indexOfFirst { it.item.messageId == track.item.messageId }
        // indexOfFirst gives -1 when no item shares the message id, so nothing plays; with
        // duplicate ids the first match is the start.
        if (startIndex >= 0) {
            VaskMediaPlayerController.playTracks(
                tracks.map { it.item },
                messages = messagesByChat(store, tracks),
                startIndex = startIndex,
            )
        }
    }
}
