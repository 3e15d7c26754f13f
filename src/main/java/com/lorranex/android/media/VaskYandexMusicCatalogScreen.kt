/*
 * Provides a screen that searches a music catalogue through the app's backend and starts playback
 * of results. The screen composable keeps the query, results, preview flag, busy flags and error
 * text in remembered state. runSearch sends the trimmed query to searchYandex on the IO dispatcher
 * and writes the answer back into that state. play takes a track, sets openingId until its
 * coroutine finishes, builds a queue of VaskMediaItem from the current results, caches only that
 * track's cover and hands the queue to VaskMediaPlayerController. trackRow draws one result, and
 * the back button is layered over the top of the column.
 */
package com.lorranex.android.media

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lorranex.android.R
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.network.VaskYandexSearch
import com.lorranex.android.network.VaskYandexTrack
import com.lorranex.android.ui.VaskColors
import com.lorranex.android.ui.VaskSearchField
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

@Composable
fun VaskYandexMusicCatalogScreen(store: VaskLocalDataStore, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // base and token are read once, when the screen enters composition, and are not read again, so
    // a session change while the screen is open is not picked up here.
    val base = remember { store.backendClient().baseUrl() }
    val token = remember { store.sessionToken().orEmpty() }

    val query = remember { mutableStateOf("") }
    val results = remember { mutableStateOf<List<VaskYandexTrack>>(emptyList()) }
    val previewOnly = remember { mutableStateOf(false) }
    val searching = remember { mutableStateOf(false) }
    // openingId holds the id of the track whose queue is being prepared and is null when idle.
    // play refuses to start while it is set, and the progress row shows the opening text whenever
    // it is non-null.
    val openingId = remember { mutableStateOf<String?>(null) }
    val errorText = remember { mutableStateOf<String?>(null) }

    // Blank queries and calls made while a search is already running are ignored, so repeated
    // presses start at most one request. The old error is cleared first so it does not sit beside
    // the spinner.
    fun runSearch() {
        val q = query.value.trim()
        if (q.isEmpty() || searching.value) return
        searching.value = true
        errorText.value = null
        scope.launch {
            val response = withContext(Dispatchers.IO) {
                searchYandex(store, token, base, q)
            }
            // searching is reset before either branch runs, so a null answer still allows a new
            // search. On null the previous results stay on screen, with the unreachable message
            // shown above them.
            searching.value = false
            if (response == null) {
                errorText.value = context.getString(R.string.yandex_music_unreachable)
            } else {
                results.value = response.tracks
                previewOnly.value = response.preview
                // An empty list counts as a successful answer: results are replaced with nothing,
                // previewOnly is updated, and the nothing-found message is shown.
                if (response.tracks.isEmpty()) {
                    errorText.value = context.getString(R.string.yandex_music_nothing_found)
                }
            }
        }
    }

    // Forwards this screen's state holders to the top-level play, so all state changes made while
    // opening land in this composition's values.
    fun play(track: VaskYandexTrack) =
        com.lorranex.android.media.play(scope, openingId, errorText, context, results, store, token, base, track)

    Box(modifier = Modifier.fillMaxSize().background(VaskColors.background)) {
        // The 74 dp top padding leaves room for the back button, which the enclosing Box draws at
        // 52 dp over this column because it is the later child.
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding().padding(top = 74.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(modifier = Modifier.weight(1f)) {
                    VaskSearchField(
                        value = query.value,
                        placeholder = R.string.yandex_music_search_hint,
                        onValueChange = {
                            query.value = it
                            if (it.isEmpty()) {
                                // Only an empty field (not a blank one) clears results and error.
                                // previewOnly is left as it is, so the preview note stays until
                                // the next successful search.
                                results.value = emptyList()
                                errorText.value = null
                            }
                        }
                    )
                }
                IconButton(onClick = { runSearch() }) { searchIcon() }
            }

            // Reflects the preview flag of the last successful search answer. It is not cleared by
            // a failed search.
            if (previewOnly.value) {
                Text(
                    text = stringResource(R.string.yandex_music_preview_note),
                    color = VaskColors.secondaryText,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp)
                )
            }

            errorText.value?.let { text ->
                Text(
                    text = text,
                    color = VaskColors.secondaryText,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp)
                )
            }

            // One progress row serves both searching and opening. If both are active, the opening
            // text wins.
            if (searching.value || openingId.value != null) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Spacer(modifier = Modifier.weight(1f))
                    CircularProgressIndicator(
                        color = VaskColors.accentBlue,
                        strokeWidth = 2.dp,
                        modifier = Modifier.size(16.dp)
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    Text(
                        text = stringResource(
                            if (openingId.value != null) {
                                // Chosen whenever a track is being opened, even if a search
                                // started at the same time.
                                R.string.yandex_music_opening
                            } else {
                                R.string.yandex_music_searching
                            }
                        ),
                        color = VaskColors.secondaryText,
                        fontSize = 13.sp
                    )
                    Spacer(modifier = Modifier.weight(1f))
                }
            }

            // The hint appears only when nothing else explains the empty list: no results, no
            // search running and no error text.
            if (results.value.isEmpty() && !searching.value && errorText.value == null) {
                Text(
                    text = stringResource(R.string.yandex_music_empty_hint),
                    color = VaskColors.secondaryText,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 22.dp)
                )
            }

            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 4.dp, bottom = 96.dp)
            ) {
                // The list is read once here, so the item count and the lambdas given to items all
                // work on the same snapshot, and every index stays within it.
                val list = results.value
                items(
                    list.size,
                    key = VaskYandexMusicCatalogScreenVaskYandexMusicCatalogScreenLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure34x33x32x31x2({ it.id }, list),
                    contentType = VaskYandexMusicCatalogScreenVaskYandexMusicCatalogScreenLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure34x33x32x31x3(
                        VaskYandexMusicCatalogScreenVaskYandexMusicCatalogScreenLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure34x33x32x31x1,
                        list,
                    ),
                ) { index ->
                    VaskYandexMusicCatalogScreenVaskYandexMusicCatalogScreenLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure34x33x32x31x4(
                        list, scope, store, context, openingId, errorText, results, token, base,
                    )(this, index)
                }
            }
        }

        // Declared after the Column, so it is drawn on top of it, centred at the top.
        VaskWebModuleBackButton(
            onClick = onBack,
            modifier = Modifier.align(Alignment.TopCenter).padding(top = 52.dp)
        )
    }
}

/**
 * Draws one result row: cover, title, secondary line, then either a small spinner when loading is
 * true or the duration. The whole row reacts to clicks via onClick.
 */
@Composable
internal fun trackRow(track: VaskYandexTrack, loading: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AsyncImage(
            model = track.coverUrl,
            contentDescription = null,
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(VaskColors.cardBackground),
            contentScale = ContentScale.Crop
        )
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = track.title,
                color = VaskColors.primaryText,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Uses the artists text and falls back to the album when artists is blank. A null
            // album gives an empty line.
            Text(
                text = track.artists.ifBlank { track.album.orEmpty() },
                color = VaskColors.secondaryText,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Spacer(modifier = Modifier.width(8.dp))
        if (loading) {
            CircularProgressIndicator(
                color = VaskColors.accentBlue,
                strokeWidth = 2.dp,
                modifier = Modifier.size(16.dp)
            )
        } else {
            // With no duration nothing is shown at the end of the row. When duration is present it
            // is shown as minutes:seconds, with minutes not capped: 245 gives "4:05" and 3725
            // gives "62:05".
            val duration = track.durationSec
            if (duration != null) {
                Text(
                    text = String.format("%d:%02d", duration / 60, duration % 60),
                    color = VaskColors.secondaryText,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

// Downloads the cover into the cache dir once and returns the local path.
private suspend fun cachedCover(context: Context, url: String?): String? = withContext(Dispatchers.IO) {
    val remote = url
    if (remote.isNullOrBlank()) return@withContext null

    // The file name comes from the URL's hashCode, so the same URL always maps to the same cache
    // file across calls.
    val file = File(context.cacheDir, "vask-ya-cover-${remote.hashCode()}.img")
    // Any existing non-empty file is reused as is, with no check on its age.
    if (file.exists() && file.length() > 0L) return@withContext file.absolutePath

    // Any failure (a malformed URL, the 8 s connect or 12 s read timeout, or an error status,
    // which makes inputStream throw) ends in isSuccess being false and a null result.
    val ok = runCatching {
        val connection = (URL(remote).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 12000
            setRequestProperty("User-Agent", "Mozilla/5.0")
        }
        try {
            connection.inputStream.use { input ->
                FileOutputStream(file).use { output -> input.copyTo(output) }
            }
        } finally {
            // Disconnect runs whether or not the copy succeeded, and its own exceptions are
            // swallowed so they cannot hide the copy's outcome.
            runCatching { connection.disconnect() }
        }
    }.isSuccess

    // The length check also rejects a download that succeeded but wrote zero bytes.
    if (ok && file.length() > 0L) file.absolutePath else null
}

// Resolves the stream of every listed track and plays them from the tapped one.
internal fun play(
    scope: CoroutineScope,
    openingId: MutableState<String?>,
    errorText: MutableState<String?>,
    context: Context,
    results: MutableState<List<VaskYandexTrack>>,
    store: VaskLocalDataStore,
    token: String,
    base: String,
    track: VaskYandexTrack,
) {
    // The guard is set synchronously, before the coroutine is launched, so a second tap during the
    // same frame is dropped as well.
    if (openingId.value != null) return
    openingId.value = track.id
    errorText.value = null
    scope.launch {
        // Only tracks with a resolved stream are queued.
        val entries = coroutineScope {
            VaskYandexMusicCatalogScreenVaskYandexMusicCatalogScreenPlayResolvedClosure1x1(results, store, token, base)(this)
        }.filter { it.second != null }
        // The start position is taken in the filtered list. If the tapped track had no stream,
        // indexOfFirst returns -1 and is coerced to 0. For example, when the tapped track is
        // dropped from three tracks, playback starts at the first remaining one.
        val index = entries.indexOfFirst { it.first.id == track.id }.coerceAtLeast(0)
        // After the filter every mp3 pair is non-null. The uri is its first component.
        val items = entries.map { (entry, mp3) ->
            VaskMediaItem(
                uri = mp3?.first,
                messageId = "yandex-music:${entry.id}",
                chatId = "yandex-music",
                title = entry.title,
                subtitle = entry.artists.ifBlank { entry.album.orEmpty() },
                avatarUri = if (entry.id == track.id) {
                    // Only the tapped track's cover is downloaded. Because map runs in order
                    // inside this coroutine, that download delays the start of playback.
                    cachedCover(context, entry.coverUrl)
                } else {
                    null
                },
                isVoice = false,
                durationMs = (entry.durationSec ?: 0) * 1000L,
            )
        }
        // Cleared before the outcome is handled, so the spinner stops and new taps are accepted
        // whether or not anything plays.
        openingId.value = null
        // Empty when no track in the results resolved a stream. This reuses the unreachable
        // message.
        if (items.isEmpty()) {
            errorText.value = context.getString(R.string.yandex_music_unreachable)
        } else {
            VaskMediaPlayerController.playTracks(items, emptyMap(), index)
        }
    }
}

// Searches the catalogue through the backend; null when it could not be reached.
private suspend fun searchYandex(store: VaskLocalDataStore, token: String, base: String, q: String): VaskYandexSearch? =
    coroutineScope { VaskYandexMusicCatalogScreenVaskYandexMusicCatalogScreenRunSearchAnswerClosure1x1(store, token, base, q)(this) }

/**
 * Uses the accent-coloured search glyph, with the search string as its content description for
 * accessibility services.
 */
@Composable
private fun searchIcon() {
    Icon(Icons.Filled.Search, contentDescription = stringResource(R.string.search), tint = VaskColors.accentBlue)
}
