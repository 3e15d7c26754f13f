/*
 * Draws the full-screen player for the current item of VaskMediaPlayerController, which owns
 * playback, position, artwork, lyrics and the repeat mode. Transport, seek and repeat taps go
 * straight back to that controller. Likes go to VaskLikeStore and playlist additions to the store.
 * The screen itself keeps only dialog flags, the drag fraction and the like state. The Sonos
 * dialog creates its own MutableState holders and passes them to cast and rescan. Those two do
 * their network work on Dispatchers.IO in the screen's coroutine scope, then switch to
 * Dispatchers.Main for their results. The cast's last main-thread step gets onCastStarted, which
 * the screen sets to pause the phone.
 */
package com.lorranex.android.media

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorranex.android.R
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.messagesFor
import com.lorranex.android.network.YandexMusicRepository
import com.lorranex.android.ui.VaskColors
import com.lorranex.android.ui.VaskDetailScreen
import com.lorranex.android.ui.VaskEmptyState
import com.lorranex.android.ui.VaskIcons
import com.lorranex.android.ui.durationText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The full player of the current queue item: artwork, title, seek bar, transport, repeat, like
 * (Yandex Disk tracks), add to playlist (chat audio), lyrics and the Sonos cast dialog.
 */
@Composable
fun VaskMediaPlayerScreen(store: VaskLocalDataStore, onBack: () -> Unit) {
    // All playback state and commands come from this one controller object, so the screen holds no
    // player of its own.
    val c = VaskMediaPlayerController
    val item = c.currentItem
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The base URL and session token are read once, when the screen first composes, and reused for
    // likes and casts. A missing token is passed on as empty rather than null.
    val baseUrl = remember { store.backendClient().baseUrl() }
    val token = remember { store.sessionToken().orEmpty() }
    // Each flag opens one overlay: the lyrics block, the Sonos dialog or the playlist picker.
    var showLyrics by remember { mutableStateOf(false) }
    var showSonos by remember { mutableStateOf(false) }
    var showPlaylists by remember { mutableStateOf(false) }
    // Only Yandex Disk tracks have a path the speaker's play URL and the likes are made from.
    val yandexPath = item?.messageId?.takeIf { it.startsWith("yandex:") }?.removePrefix("yandex:")
    // Keyed on the path, so moving to another track recomputes the starting like state from the
    // locally stored paths. Both sides go through VaskLikeStore.nfc before comparing, so they are
    // matched in the same form. Items that are not from Yandex Disk start as not liked.
    var liked by remember(yandexPath) {
        mutableStateOf(
            yandexPath != null &&
                VaskLikeStore.localPaths(context).any { VaskLikeStore.nfc(it) == VaskLikeStore.nfc(yandexPath) },
        )
    }
    // Playlists hold chat audio messages, so only an item that is a message of its chat can be added.
    val inChat = remember(item) {
        // Recomputed only when item changes. It is true only when the item's messageId is among
        // the stored messages of its chatId.
        item != null && store.messagesFor(item.chatId).any { it.id == item.messageId }
    }

    VaskDetailScreen(
        titleRes = R.string.music_library,
        onBack = onBack,
        actions = {
            if (yandexPath != null) {
                // The Cast action is shown only for Yandex Disk tracks, because the dialog needs
                // yandexPath to ask the backend for a play URL.
                IconButton(onClick = { showSonos = true }) {
                    Icon(Icons.Filled.Cast, contentDescription = "Sonos", tint = VaskColors.accentBlue)
                }
            }
        },
    ) {
        // With nothing queued, the content stops after the empty state. The dialogs below stay
        // closed too: the Sonos one needs a yandexPath and the playlist one a non-null item, and
        // both are absent here.
        if (item == null) {
            VaskEmptyState(VaskIcons.LibraryMusic, "Nothing is playing")
            return@VaskDetailScreen
        }
        // Square artwork box: full width with a 1:1 aspect ratio. It is clipped before the
        // background is drawn, so the fill follows the rounded corners.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(RoundedCornerShape(20.dp))
                .background(VaskColors.elevatedBackground),
            contentAlignment = Alignment.Center,
        ) {
            // Read once into a local so the null check can smart-cast it. Without artwork, a music
            // note icon fills the centre.
            val bmp = c.artBitmap
            if (bmp != null) {
                Image(
                    bitmap = bmp.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Icon(Icons.Filled.MusicNote, null, Modifier.size(72.dp), tint = VaskColors.secondaryText)
            }
        }
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                item.title,
                color = VaskColors.primaryText,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
            )
            // A blank subtitle leaves out the row entirely, so the title stands alone.
            if (item.subtitle.isNotBlank()) {
                Text(item.subtitle, color = VaskColors.secondaryText, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }

        // The slider follows the playback position except while it is being dragged; the seek is
        // sent once, when the drag ends.
        var dragging by remember { mutableStateOf<Float?>(null) }
        // Converts the total to milliseconds. For example, a 200 s track gives 200000 ms, and a
        // position of 50000 ms yields progress 0.25. coerceIn keeps overshoot within 0..1. A total
        // of 0 disables the slider and skips the division, leaving progress at 0.
        val totalMs = c.totalSeconds * 1000L
        val progress = if (totalMs > 0) (c.positionMs.toFloat() / totalMs).coerceIn(0f, 1f) else 0f
        // While dragging, the slider shows the drag fraction instead of the playback position. On
        // release it seeks to fraction × total, e.g. 0.5 of 200000 ms seeks to 100000 ms. It then
        // clears the drag so the playback position takes over again.
        Slider(
            value = dragging ?: progress,
            onValueChange = { dragging = it },
            onValueChangeFinished = {
                dragging?.let { c.seekTo((it * totalMs).toLong()) }
                dragging = null
            },
            enabled = totalMs > 0,
        )
        // Elapsed time on the left and total time on the right, pushed apart by the weighted
        // spacer.
        Row(Modifier.fillMaxWidth()) {
            Text(durationText(c.progressSeconds), color = VaskColors.secondaryText, fontSize = 12.sp)
            Spacer(Modifier.weight(1f))
            Text(durationText(c.totalSeconds), color = VaskColors.secondaryText, fontSize = 12.sp)
        }
        // The download bar shows only while loading and once some progress is reported. At 0, the
        // spinner in the play button is the only sign of loading.
        if (c.loading && c.loadProgress > 0f) {
            LinearProgressIndicator(progress = { c.loadProgress }, modifier = Modifier.fillMaxWidth())
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each tap moves the controller to its next repeat mode. The icon is RepeatOne only
            // for One, and the tint is grey only for Off.
            IconButton(onClick = { c.cycleRepeatMode() }) {
                Icon(
                    if (c.repeatMode == VaskMediaPlayerController.RepeatMode.One) Icons.Filled.RepeatOne else Icons.Filled.Repeat,
                    contentDescription = c.repeatMode.name,
                    tint = if (c.repeatMode == VaskMediaPlayerController.RepeatMode.Off) VaskColors.secondaryText else VaskColors.accentBlue,
                )
            }
            // Previous and next are disabled whenever canGoPrev or canGoNext is false.
            IconButton(onClick = { c.prev() }, enabled = c.canGoPrev) {
                Icon(Icons.Filled.SkipPrevious, contentDescription = null, tint = VaskColors.primaryText)
            }
            // The large button toggles play and pause. While loading it shows a spinner in place
            // of the icon, but a tap still calls toggle.
            IconButton(onClick = { c.toggle() }, modifier = Modifier.size(64.dp)) {
                if (c.loading) {
                    CircularProgressIndicator(modifier = Modifier.size(28.dp), strokeWidth = 2.dp)
                } else {
                    Icon(
                        if (c.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        contentDescription = stringResource(R.string.media_play),
                        modifier = Modifier.size(44.dp),
                        tint = VaskColors.accentBlue,
                    )
                }
            }
            IconButton(onClick = { c.next() }, enabled = c.canGoNext) {
                Icon(Icons.Filled.SkipNext, contentDescription = null, tint = VaskColors.primaryText)
            }
            // Yandex Disk tracks get the like button, and this branch wins: a Yandex item never
            // shows the playlist button, even if it is also a chat message. The heart takes
            // whatever Boolean VaskLikeStore.toggle returns as the new like state.
            if (yandexPath != null) {
                IconButton(onClick = { liked = VaskLikeStore.toggle(context, yandexPath, baseUrl, token) }) {
                    Icon(
                        if (liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                        contentDescription = stringResource(if (liked) R.string.car_liked else R.string.car_like),
                        tint = if (liked) VaskColors.destructiveRed else VaskColors.secondaryText,
                    )
                }
            } else if (inChat) {
                // Opens the playlist picker for an item that is a message of its chat.
                IconButton(onClick = { showPlaylists = true }) {
                    Icon(Icons.AutoMirrored.Filled.PlaylistAdd, contentDescription = stringResource(R.string.playlists), tint = VaskColors.secondaryText)
                }
            }
        }

        // Lyrics are not offered for voice items. The section is composed, and so loads, only
        // while it is toggled on.
        if (!item.isVoice) {
            TextButton(onClick = { showLyrics = !showLyrics }) {
                Text(stringResource(R.string.car_lyrics))
            }
            if (showLyrics) LyricsSection()
        }
    }

    // The dialog leaves composition when closed, so its speaker list, volume and error start
    // afresh each time it opens.
    if (showSonos && yandexPath != null) {
        SonosDevicesDialog(
            path = yandexPath,
            scope = scope,
            baseUrl = baseUrl,
            token = token,
            // Once the speaker plays, the phone stops so the two don't play at once.
            onCastStarted = { c.pause() },
            onDismiss = { showSonos = false },
        )
    }
    // Picking a playlist adds the item's chatId and messageId, then closes the dialog. The only
    // button is Cancel, since confirmButton is empty.
    if (showPlaylists && item != null) {
        AlertDialog(
            onDismissRequest = { showPlaylists = false },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { showPlaylists = false }) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.playlists)) },
            text = {
                Column {
                    // An empty list shows a notice, and the forEach below then draws nothing.
                    if (store.playlists.value.isEmpty()) {
                        Text(stringResource(R.string.no_playlists), color = VaskColors.secondaryText)
                    }
                    store.playlists.value.forEach { playlist ->
                        TextButton(onClick = {
                            store.addTrackToPlaylist(playlist.id, item.chatId, item.messageId)
                            showPlaylists = false
                        }) {
                            Text(playlist.title, color = VaskColors.primaryText)
                        }
                    }
                }
            },
        )
    }
}

/**
 * Lyrics of the current track, read by the controller from the file's ID3 tags (SYLT / USLT) or
 * from LRCLib: synced lines with the one being sung highlighted, otherwise the plain text.
 */
@Composable
private fun LyricsSection() {
    val c = VaskMediaPlayerController
    // Loaded again for every track, once its URI is known.
    LaunchedEffect(c.currentItem?.messageId, c.playingUri) {
        // Loading waits for a playing URI; a null URI skips the call. Because the URI is one of
        // the keys, the effect runs again once it arrives.
        if (c.playingUri != null) c.loadLyrics()
    }
    val lyrics = c.lyrics
    // The order of the checks matters. Loading wins over any older lyrics. Next, null or empty
    // lyrics show the no-lyrics text. Synced lines are then preferred over plain text.
    when {
        c.lyricsLoading -> Text(stringResource(R.string.car_lyrics_loading), color = VaskColors.secondaryText)
        lyrics == null || lyrics.isEmpty -> Text(stringResource(R.string.no_lyrics), color = VaskColors.secondaryText)
        lyrics.synced.isNotEmpty() -> {
            val items = lyrics.synced
            // Index of the line at the current position. A negative value skips the scroll below.
            val activeIndex = c.carLyricsBrowseIndex(c.positionMs)
            val listState = rememberLazyListState()
            // Keeps the line being sung near the top of the box.
            LaunchedEffect(activeIndex) {
                // Scrolls to two lines above the active one, so the preceding lines stay in view.
                // For example, active index 5 scrolls to 3, and indices 0 and 1 both scroll to 0.
                if (activeIndex >= 0) listState.animateScrollToItem((activeIndex - 2).coerceAtLeast(0))
            }
            // The fixed 280 dp height makes the list scroll inside the player instead of growing
            // with the song.
            LazyColumn(state = listState, modifier = Modifier.fillMaxWidth().height(280.dp)) {
                // The key lambda passed in joins each line's index with its timeMs, so keys stay
                // distinct even when two lines share a time.
                items(
                    items.size,
                    key = VaskMediaPlayerScreenLyricsSectionLambdaLambdaInlinedItemsIndexedDefaultClosure84x83x1(
                        { index, line -> "$index:${line.timeMs}" },
                        items,
                    ),
                    contentType = VaskMediaPlayerScreenLyricsSectionLambdaLambdaInlinedItemsIndexedDefaultClosure84x83x2(items),
                ) { index ->
                    VaskMediaPlayerScreenLyricsSectionLambdaLambdaInlinedItemsIndexedDefaultClosure84x83x3(items, activeIndex)(this, index)
                }
            }
        }
        else -> Text(lyrics.plain.orEmpty(), color = VaskColors.primaryText, fontSize = 15.sp)
    }
}

/** Picks a Sonos speaker on the network and casts the Yandex Disk track at [path] to it. */
@Composable
private fun SonosDevicesDialog(
    path: String,
    scope: CoroutineScope,
    baseUrl: String,
    token: String,
    onCastStarted: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The context is captured during composition so that rescan can use it for discovery later,
    // from a coroutine.
    val dialogContext = LocalContext.current
    // All dialog state is remembered here and is lost when the dialog closes. The volume holds 50
    // until it is updated.
    val speakers = remember { mutableStateOf<List<SonosSpeaker>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val activeVolume = remember { mutableStateOf(50f) }
    val playingOnSpeaker = remember { mutableStateOf(false) }
    val scanning = remember { mutableStateOf(false) }
    // A scan starts when the dialog opens.
    LaunchedEffect(Unit) { rescan(scope, scanning, error, dialogContext, speakers) }
    // Back is the only button, and it just dismisses. The list and controls come from
    // SonosDevicesDialogContent, which receives every state holder and the scope.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.back)) }
        },
        title = { Text("Sonos") },
        text = {
            SonosDevicesDialogContent(
                speakers = speakers,
                path = path,
                scope = scope,
                baseUrl = baseUrl,
                token = token,
                onCastStarted = onCastStarted,
                error = error,
                activeVolume = activeVolume,
                playingOnSpeaker = playingOnSpeaker,
                dialogContext = dialogContext,
                scanning = scanning,
            )
        },
    )
}

/**
 * Casts the track: asks the backend for a play URL the speaker can reach, hands it to the speaker
 * and starts it; the speaker becomes the active one with its current volume.
 */
internal fun cast(
    path: String,
    scope: CoroutineScope,
    error: MutableState<String?>,
    baseUrl: String,
    token: String,
    onCastStarted: (() -> Unit)?,
    activeVolume: MutableState<Float>,
    playingOnSpeaker: MutableState<Boolean>,
    speaker: SonosSpeaker,
) {
    // Clears any earlier error first, so an old message does not linger during a new attempt.
    error.value = null
    // The work runs on Dispatchers.IO in the caller's scope. With the screen's scope it keeps
    // going after the dialog closes and is cancelled only when the screen leaves composition.
    scope.launch(Dispatchers.IO) {
        val url = YandexMusicRepository.playUrl(baseUrl, token, path)
        // With no play URL, the error holder is passed to a main-thread step and the function
        // returns before touching the speaker.
        if (url == null) {
            withContext(Dispatchers.Main, VaskMediaPlayerScreenSonosDevicesDialogCastClosure1x1(error))
            return@launch
        }
        // The order matters: the speaker gets the URL before play is sent, and only then is its
        // volume read back.
        SonosClient.setTransport(speaker, url)
        SonosClient.play(speaker)
        val volume = SonosClient.getVolume(speaker)
        // The active speaker's IP and name are written to SonosCastState on the main thread.
        withContext(Dispatchers.Main) {
            SonosCastState.activeIp = speaker.ip
            SonosCastState.activeName = speaker.name
        }
        // The volume and play state are handed over before onCastStarted. This way the phone is
        // paused only after all three speaker calls have returned.
        withContext(Dispatchers.Main, VaskMediaPlayerScreenSonosDevicesDialogCastClosure1x3(volume, activeVolume, playingOnSpeaker))
        withContext(Dispatchers.Main, VaskMediaPlayerScreenSonosDevicesDialogCastClosure1x2(onCastStarted))
    }
}

/** Looks for Sonos speakers again (SSDP, the last known IP, then the subnet) and lists them. */
internal fun rescan(
    scope: CoroutineScope,
    scanning: MutableState<Boolean>,
    error: MutableState<String?>,
    context: Context,
    speakers: MutableState<List<SonosSpeaker>>,
) {
    // Marks scanning and clears the error before the background work starts, so the dialog
    // reflects the scan at once.
    scanning.value = true
    error.value = null
    scope.launch(Dispatchers.IO) {
        // Any exception during discovery counts as finding no speakers. The result and the
        // scanning flag then go to a main-thread step.
        val found = runCatching { SonosClient.discover(context) }.getOrDefault(emptyList())
        withContext(Dispatchers.Main, VaskMediaPlayerScreenSonosDevicesDialogRescanClosure1x1(found, speakers, scanning))
    }
}

/** Sends the play state chosen in the dialog to the speaker. */
internal suspend fun CoroutineScope.toggleSpeakerPlayback(speaker: SonosSpeaker, playingOnSpeaker: MutableState<Boolean>) =
    VaskMediaPlayerScreenSonosDevicesDialogClosure3x1x6x1x1x1(speaker, playingOnSpeaker)(this)

/** Sends the slider's volume to the speaker. */
internal suspend fun CoroutineScope.syncSpeakerVolume(speaker: SonosSpeaker, activeVolume: MutableState<Float>) =
    VaskMediaPlayerScreenSonosDevicesDialogClosure3x1x6x4x1x1(speaker, activeVolume)(this)
