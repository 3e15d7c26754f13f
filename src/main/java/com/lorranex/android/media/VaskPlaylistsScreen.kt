/*
 * Shows the user's playlists and the tracks of one playlist as Compose screens built on a
 * VaskLocalDataStore. The list screen reads store.playlists.value and draws one row per playlist.
 * It drives a single create-or-rename dialog through three pieces of remembered state and sends
 * every change back to the store. The detail screen finds its playlist by id and turns its track
 * refs into PlaylistTrack values by looking up each referenced message in its chat. It then hands
 * each index to PlaylistTrackItem together with a shared artist cache.
 */
package com.lorranex.android.media

import android.media.MediaMetadataRetriever
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lorranex.android.R
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskMessage
import com.lorranex.android.data.VaskMessageKind
import com.lorranex.android.data.VaskPlaylist
import com.lorranex.android.data.messagesFor
import com.lorranex.android.data.isGroupChat
import com.lorranex.android.ui.VaskColors
import com.lorranex.android.ui.toFilePath
import com.lorranex.android.ui.VaskListDetailScreen
import com.lorranex.android.ui.VaskEmptyState
import com.lorranex.android.ui.VaskIcon
import com.lorranex.android.ui.VaskIcons
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Shows an empty state when there are no playlists. Tapping a row passes the playlist id to
 * navigateToPlaylist, and the row menu's rename and delete act on the store by that id.
 */
@Composable
fun VaskPlaylistsScreen(store: VaskLocalDataStore, navigateToPlaylist: (String) -> Unit, onBack: () -> Unit) {
    // One dialog serves both create and rename; rename prefills the title and keeps the playlist's id.
    var showCreate by remember { mutableStateOf(false) }
    var newTitle by remember { mutableStateOf("") }
    // Null means the dialog creates a playlist, and a non-null id means it renames that playlist.
    var renamingId by remember { mutableStateOf<String?>(null) }

    VaskListDetailScreen(
        titleRes = R.string.playlists,
        onBack = onBack,
        actions = {
            IconButton(onClick = { newTitle = ""; renamingId = null; showCreate = true }) {
                VaskIcon(VaskIcons.Plus, "")
            }
        },
        content = {
            if (store.playlists.value.isEmpty()) {
                item { VaskEmptyState(VaskIcons.LibraryMusic, stringResource(R.string.no_playlists)) }
            } else {
                // Rows are keyed by playlist id, so each row's remembered menu state stays with
                // its playlist when other playlists are added or deleted.
                items(store.playlists.value, key = { it.id }) { playlist ->
                    PlaylistRow(
                        playlist = playlist,
                        onClick = { navigateToPlaylist(playlist.id) },
                        onRename = { newTitle = playlist.title; renamingId = playlist.id; showCreate = true },
                        onDelete = { store.deletePlaylist(playlist.id) },
                    )
                }
            }
        },
    )

    if (showCreate) {
        AlertDialog(
            onDismissRequest = { showCreate = false },
            confirmButton = {
                Button(onClick = { renamingId?.let { store.renamePlaylist(it, newTitle) } ?: store.createPlaylist(newTitle); showCreate = false }) {
                    Text(stringResource(R.string.create_playlist))
                }
            },
            dismissButton = {
                TextButton(onClick = { showCreate = false }) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.new_playlist)) },
            text = {
                TextField(
                    value = newTitle,
                    onValueChange = { newTitle = it },
                    placeholder = { Text(stringResource(R.string.playlist_title)) },
                    singleLine = true,
                )
            },
        )
    }
}

/**
 * Draws one playlist as an icon, its title and its track count, plus an overflow menu. It keeps
 * only its own menu flag and reports every action through the three callbacks.
 */
@Composable
internal fun PlaylistRow(
    playlist: VaskPlaylist,
    onClick: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
) {
    var menuOpen by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(46.dp)
                .background(VaskColors.elevatedBackground, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.MusicNote, null, tint = VaskColors.accentBlue)
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column the width left over by the icon box and the menu
        // button, so a long title is ellipsized instead of pushing the button off the row.
        Column(Modifier.weight(1f)) {
            Text(
                playlist.title,
                color = VaskColors.primaryText,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The singular string is chosen only when there is exactly one ref: 1 gives
            // track_count_one, while 0 or 3 give track_count_many. The count uses raw trackRefs,
            // not the tracks that resolveTracks keeps.
            Text(
                stringResource(
                    if (playlist.trackRefs.size == 1) R.string.track_count_one else R.string.track_count_many,
                    playlist.trackRefs.size,
                ),
                color = VaskColors.secondaryText,
            )
        }
        // The Box makes the DropdownMenu open anchored at the button.
        Box {
            IconButton(onClick = { menuOpen = true }) {
                VaskIcon(VaskIcons.MoreVert, "", tint = VaskColors.secondaryText)
            }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.rename_playlist)) },
                    onClick = { menuOpen = false; onRename() },
                )
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.delete_playlist)) },
                    onClick = { menuOpen = false; onDelete() },
                )
            }
        }
    }
}

// ---- Playlist detail -----------------------------------------------------

@Composable
fun VaskPlaylistDetailScreen(store: VaskLocalDataStore, playlistId: String, onBack: () -> Unit) {
    // This is null when no playlist has this id, for example after it was deleted. The screen then
    // shows the empty state with a blank title.
    val playlist = store.playlists.value.firstOrNull { it.id == playlistId }
    // The message count is used only as a remember key, so tracks are resolved again when messages
    // are added or removed. An edit that leaves the count unchanged does not trigger this.
    val storeMessagesVersion = store.messages.size

    // The resolved list survives recomposition and is rebuilt when the playlist value or the
    // message count changes. With no playlist it is an empty list.
    val tracks = remember(playlist, storeMessagesVersion) {
        playlist?.let { resolveTracks(store, it) }.orEmpty()
    }

    val messagesByChat = remember { mutableStateMapOf<String, List<VaskMessage>>() }
    // Artists read from the track files' tags, by message id.
    val artistCache = remember { mutableStateMapOf<String, String>() }

    VaskListDetailScreen(
        title = playlist?.title.orEmpty(),
        onBack = onBack,
        content = {
            if (tracks.isEmpty() || playlist == null) {
                item { VaskEmptyState(VaskIcons.LibraryMusic, stringResource(R.string.playlist_empty_detail)) }
            } else {
                // Keys are message ids, so two refs pointing at the same message in one playlist
                // would give duplicate keys, which LazyColumn rejects at runtime.
                // Each row plays the playlist from its track, removes its track, and shows the
                // artist read from the file once known.
                items(
                    tracks.size,
                    key = keyLookup(
                        VaskPlaylistsScreenVaskPlaylistDetailScreenLambdaLambdaInlinedItemsIndexedDefaultClosure42x41x1(
                            { _, track -> (track as PlaylistTrack).item.messageId },
                            tracks,
                        ),
                    ),
                    contentType = VaskPlaylistsScreenVaskPlaylistDetailScreenLambdaLambdaInlinedItemsIndexedDefaultClosure42x41x2(tracks),
                ) { index ->
                    PlaylistTrackItem(tracks, index, tracks, store, playlist, artistCache)
                }
            }
        },
    )
}

/**
 * Pairs a playable item with the name of the group or contact it came from. resolveTracks also
 * puts that same name in the item's subtitle.
 */
data class PlaylistTrack(val item: VaskMediaItem, val providerName: String)

/**
 * Walks the refs in playlist order and keeps only those that still point at an existing audio
 * message, so the result can be shorter than trackRefs. For example, refs to an audio note, a
 * deleted message and a photo give one track.
 */
private fun resolveTracks(store: VaskLocalDataStore, playlist: VaskPlaylist): List<PlaylistTrack> {
    val result = mutableListOf<PlaylistTrack>()
    for (ref in playlist.trackRefs) {
        // The chat's messages are fetched once per ref, so two refs into the same chat fetch them
        // twice.
        val messages = store.messagesFor(ref.chatId)
        val message = messages.firstOrNull { it.id == ref.messageId } ?: continue
        // Non-audio kinds are dropped first. The content-type check below lowercases before
        // comparing, so "AUDIO/MP4" is dropped too, while a null type passes.
        if (message.kind != VaskMessageKind.Audio) continue
        // Attachments typed audio/mp4 are left out of playlists.
        if (message.attachmentContentType?.lowercase() == "audio/mp4") continue

        // Group tracks are named after the group title. One-to-one tracks are named after the
        // contact reached through the chat's contactId. When a lookup finds nothing, the fixed
        // names "Group" or "Vask" are used instead.
        val isGroup = store.isGroupChat(ref.chatId)
        val providerName = if (isGroup) {
            store.groups.firstOrNull { it.id == ref.chatId }?.title ?: "Group"
        } else {
            store.chat(ref.chatId)?.let { store.contact(it.contactId) }?.displayName ?: "Vask"
        }

        // The audio URI wins over the generic attachment URI. If both are null, the track is still
        // added, with a null uri.
        val path = message.audioLocalUri ?: message.attachmentLocalUri
        // The stored duration is treated as seconds, so 185 becomes 185000 ms and a missing
        // duration becomes 0.
        result += PlaylistTrack(
            item = VaskMediaItem(
                uri = path,
                messageId = message.id,
                chatId = ref.chatId,
                title = displayTitle(message),
                subtitle = providerName,
                null,
                false,
                durationMs = (message.duration?.toLong() ?: 0L) * 1000,
            ),
            providerName = providerName,
        )
    }
    return result
}

/**
 * Chat ids are de-duplicated by toSet before lookup, so tracks from chats A, A and B make two
 * lookups and a two-entry map from chat id to that chat's messages.
 */
internal fun messagesByChat(store: VaskLocalDataStore, tracks: List<PlaylistTrack>) =
    tracks.map { it.item.chatId }.toSet().associateWith { store.messagesFor(it) }

// File name without its extension; a leading dot is kept.
private fun displayTitle(message: VaskMessage): String =
    message.attachmentFileName?.takeIf { it.isNotBlank() }?.let { name ->
        val dot = name.lastIndexOf('.')
        // Requiring dot > 0 keeps a name that only starts with a dot whole. "song.mp3" gives
        // "song", "a.b.mp3" gives "a.b", ".mp3" stays ".mp3", and "README" is returned unchanged.
        // A null or blank file name gives "Voice message".
        if (dot > 0) name.substring(0, dot) else name
    } ?: "Voice message"

/**
 * Returns the file's artist tag. It returns null when the URI maps to no file path, the file is
 * missing, the retriever throws, or the file carries no artist tag.
 */
internal fun extractEmbeddedArtist(uri: String): String? {
    val path = uri.toFilePath() ?: return null
    // Checking that the file exists means a missing path never reaches setDataSource.
    if (!File(path).exists()) return null
    return runCatching {
        val retriever = MediaMetadataRetriever()
        // The finally block releases the retriever whether or not reading succeeds. Its own
        // runCatching stops a failing release from replacing the extracted value with an
        // exception.
        try {
            retriever.setDataSource(path)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
        } finally {
            runCatching { retriever.release() }
        }
    }.getOrNull()
}

// Plays the playlist from the tapped track.
internal fun playPlaylistTrack(tracks: List<PlaylistTrack>, store: VaskLocalDataStore, track: PlaylistTrack) =
    VaskPlaylistsScreenVaskPlaylistDetailScreenClosure1x1x2x1x1(tracks, store, track)()

// Removes the track from the playlist.
internal fun removePlaylistTrack(playlist: VaskPlaylist?, store: VaskLocalDataStore, track: PlaylistTrack) =
    VaskPlaylistsScreenVaskPlaylistDetailScreenClosure1x1x2x2x3x1(playlist, store, track)()

// Reads the artist from the track's file off the main thread and caches it.
internal suspend fun loadTrackArtist(artistCache: SnapshotStateMap<String, String>, track: PlaylistTrack) =
    withContext(Dispatchers.IO, VaskPlaylistsScreenVaskPlaylistDetailScreenClosure1x1x2x3x1(artistCache, track))

// Key lookups are typed to give Any?; the keys they give are never null.
@Suppress("UNCHECKED_CAST")
private fun keyLookup(lookup: (Int) -> Any?): (Int) -> Any = lookup as (Int) -> Any
