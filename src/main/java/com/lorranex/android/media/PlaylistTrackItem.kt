/*
 * Draws one playlist row in a lazy list: an icon tile with a badge when the track's file exists on
 * the device, title and artist lines, a playing marker and a remove button. Tapping the row sends
 * the tapped track and the whole track list to playPlaylistTrack, and the close button calls
 * removePlaylistTrack. Artist text is read from a shared state map keyed by message id and falls
 * back to the provider name. A keyed effect calls loadTrackArtist after composition.
 */
package com.lorranex.android.media

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskPlaylist
import com.lorranex.android.ui.VaskColors
import com.lorranex.android.ui.toFilePath
import java.io.File

@Composable
internal fun LazyItemScope.PlaylistTrackItem(
    items: List<PlaylistTrack>,
    index: Int,
    tracks: List<PlaylistTrack>,
    store: VaskLocalDataStore,
    playlist: VaskPlaylist,
    artistCache: SnapshotStateMap<String, String>
) {
    // items[index] throws if the index is outside items, so the caller must pass an index that is
    // valid for items, which may be a different list from tracks.
    val track = items[index]
    // Both the URI and the message id must match, so the same file attached to another message is
    // not marked as playing.
    val isPlaying =
        VaskMediaPlayerController.playingUri == track.item.uri &&
            VaskMediaPlayerController.currentItem?.messageId == track.item.messageId
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { playPlaylistTrack(tracks, store, track) }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(46.dp)
                .background(VaskColors.elevatedBackground, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.Filled.MusicNote, null, tint = VaskColors.secondaryText)
            // Marks tracks whose file is already stored on the device
            if (track.item.uri != null) {
                // This existence check touches the file system each time the row recomposes.
                if (File(track.item.uri!!.toFilePath() ?: "").exists()) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .size(16.dp)
                            .background(VaskColors.background, CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            Icons.Filled.CheckCircle,
                            null,
                            Modifier.size(12.dp),
                            tint = VaskColors.accentBlue
                        )
                    }
                }
            }
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column the leftover width, so the trailing marker and close
        // button keep their own size.
        Column(Modifier.weight(1f)) {
            Text(
                track.item.title,
                color = VaskColors.primaryText,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Shows the provider name until artistCache holds an entry for this message id;
            // because the map is snapshot state, a later write to it recomposes this text.
            Text(
                artistCache[track.item.messageId] ?: track.providerName,
                color = VaskColors.secondaryText,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The marker and its spacer are only added while this row's track is the one playing.
        if (isPlaying) {
            Spacer(Modifier.width(8.dp))
            Text("\uD83D\uDD0A", fontSize = 14.sp)
        }
        // Removal acts on the playlist and store passed in; the row keeps no state of its own.
        IconButton(onClick = { removePlaylistTrack(playlist, store, track) }) {
            Icon(Icons.Filled.Close, null, tint = VaskColors.secondaryText)
        }
    }
    // Keyed on message id and URI, so the lookup runs again when the row shows a different track,
    // but not on every recomposition.
    LaunchedEffect(track.item.messageId, track.item.uri) {
        loadTrackArtist(artistCache, track)
    }
}
