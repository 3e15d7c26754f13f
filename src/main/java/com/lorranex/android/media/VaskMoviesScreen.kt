/*
 * Shows the folders and video files of a public Yandex Disk folder as a grid of cards, three to a
 * row, adding movie cards and posters fetched from the app's backend, and opens a detail view for
 * the chosen entry. VaskMoviesScreen keeps all its state in remembered Compose state. IO
 * coroutines and plain threads do the listing, frame reading, stream lookup and downloads, and a
 * main-looper Handler posts every result back. Playback goes through one file-level state,
 * moviePlayerRequest, which MoviePlayerHost watches to show the player dialog. Downloads are
 * written to a .part file and renamed only on success, so a file at localFile's path is always a
 * finished copy.
 */
package com.lorranex.android.media

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorranex.android.R
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskYandexDiskFile
import com.lorranex.android.data.VaskYandexDiskRepository
import com.lorranex.android.data.YandexMovieCard
import com.lorranex.android.ui.VaskCircleButton
import com.lorranex.android.ui.VaskColors
import com.lorranex.android.ui.VaskEmptyState
import com.lorranex.android.ui.VaskListDetailScreen
import com.lorranex.android.ui.VaskLiveLog
import com.lorranex.android.ui.durationText
import com.lorranex.android.ui.fileSizeText
import com.lorranex.android.ui.sanitizeFileName
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * SharedPreferences file that holds the last opened disk key under MOVIES_DISK_KEY. The screen
 * reads it once when it enters composition, and openLink writes it.
 */
private const val MOVIES_PREFS = "vask_movies"
private const val MOVIES_DISK_KEY = "diskKey"

/** The movie the player dialog shows, as (title, url); null while no movie plays. */
private val moviePlayerRequest = mutableStateOf<Pair<String, String>?>(null)

/**
 * Setting the shared request is the only step that opens the player: MoviePlayerHost reads it on
 * its next composition. The title is cut to 60 characters only in the log line, never in the
 * request.
 */
private fun openMoviePlayer(title: String, url: String) {
    VaskLiveLog.append("movie: play ${title.take(60)}")
    moviePlayerRequest.value = title to url
}

/** Where a downloaded copy of [file] is kept: its disk path made into one file name. */
internal fun localFile(moviesDir: File, file: VaskYandexDiskFile): File =
    File(moviesDir, sanitizeFileName(file.path.trim('/').replace('/', '_')).ifBlank { sanitizeFileName(file.name) })

/** Closes the detail view: back to the folder it was opened from, else to the grid. */
internal fun closeDetail(
    folderStack: MutableState<List<VaskYandexDiskFile>>,
    selected: MutableState<VaskYandexDiskFile?>,
) {
    // Pops one level. For example, with stack [A, B] and a movie selected, the first close selects
    // B and leaves [A]. The second selects A with an empty stack, and the third clears the
    // selection, so the grid shows again.
    val stack = folderStack.value
    if (stack.isEmpty()) {
        selected.value = null
    } else {
        selected.value = stack.last()
        // A new list is assigned rather than the old one changed, so the state write is seen and
        // the screen recomposes.
        folderStack.value = stack.dropLast(1)
    }
}

/** Name order that compares runs of digits by their value, so "Episode 2" sorts before "Episode 10". */
internal fun naturalCompare(a: String, b: String): Int {
    // Splits each lowercased name into alternating runs of digits and non-digits. For example,
    // "Ep10.mkv" becomes ["ep", "10", ".mkv"].
    val chunk = Regex("\\d+|\\D+")
    val left = chunk.findAll(a.lowercase()).map { it.value }.toList()
    val right = chunk.findAll(b.lowercase()).map { it.value }.toList()
    for (i in 0 until minOf(left.size, right.size)) {
        val x = left[i]
        val y = right[i]
        // Two digit runs compare first by length with leading zeros dropped, then as text. "10"
        // against "9" gives lengths 2 and 1, so 10 sorts after 9, and "007" equals "7". Since the
        // digits are never parsed, runs longer than a Long fit cannot overflow.
        val result = if (x[0].isDigit() && y[0].isDigit()) {
            compareValues(x.trimStart('0').length, y.trimStart('0').length).takeIf { it != 0 }
                ?: x.trimStart('0').compareTo(y.trimStart('0'))
        } else {
            // A digit run against a text run, or two text runs, compare as plain strings by
            // character code, so a digit sorts before a lowercase letter.
            x.compareTo(y)
        }
        // The first run pair that differs decides the order; the rest of the names is never looked
        // at.
        if (result != 0) return result
    }
    // When every shared run is equal, the name with fewer runs sorts first. Equal counts return 0,
    // so names that differ only in case or leading zeros compare equal.
    return compareValues(left.size, right.size)
}

/** A name with its extension and its numbers (season, episode) taken out. */
private fun seriesKey(name: String): String =
    name.substringBeforeLast('.').lowercase().replace(Regex("s\\d+\\s*e\\d+|\\d+"), "#").trim()

/** The other episodes of the series [current] belongs to: video files of the list with its name but other numbers. */
internal fun seriesGroup(current: VaskYandexDiskFile, files: List<VaskYandexDiskFile>): List<VaskYandexDiskFile> {
    // Folders and names without any number form no series. For "Show S01E02.mkv" the key is "show
    // #", and "Show S01E05.mkv" has the same key, so both land in one group.
    if (current.isDirectory) return emptyList()
    val key = seriesKey(current.name)
    if (!key.contains('#')) return emptyList()
    val episodes = files
        .filter { !it.isDirectory && it.isVideo && seriesKey(it.name) == key }
        .sortedWith { a, b -> naturalCompare(a.name, b.name) }
    // The group includes [current] itself, so a lone match is no series. An empty result hides the
    // episode list in the detail view.
    return if (episodes.size > 1) episodes else emptyList()
}

/** The server's card for [file], looked up by its path, its name, or its name without extension. */
private fun movieCardFor(file: VaskYandexDiskFile, cards: Map<String, YandexMovieCard>?): YandexMovieCard? {
    // A null map, as before the backend's cards have arrived, yields no card.
    if (cards == null) return null
    // Keys are tried in order: the exact path, the path without leading slashes, the full name,
    // then the name without its last extension. For "/Films/Dune.mkv" they are "/Films/Dune.mkv",
    // "Films/Dune.mkv", "Dune.mkv" and "Dune".
    return cards[file.path] ?: cards[file.path.trimStart('/')] ?: cards[file.name] ?: cards[file.name.substringBeforeLast('.')]
}

/**
 * Plays [file]: a downloaded copy when there is one, else the stream the backend resolves, else
 * the disk's own download link.
 */
internal fun vaskMoviesScreenPlay(
    moviesDir: File,
    context: Context,
    loadingPlay: MutableState<Boolean>,
    errorText: MutableState<String?>,
    store: VaskLocalDataStore,
    mainHandler: Handler,
    repository: VaskYandexDiskRepository,
    diskKey: MutableState<String>,
    file: VaskYandexDiskFile,
) {
    // Only a non-empty copy counts. Because a download is renamed into place only after it
    // succeeds, an existing target is complete and plays straight from storage without any network
    // call.
    val local = localFile(moviesDir, file)
    if (local.exists() && local.length() > 0L) {
        openMoviePlayer(file.name, Uri.fromFile(local).toString())
        return
    }
    // One lookup at a time: a second tap while loadingPlay is true is ignored. The local-copy
    // branch above runs before this check, so it is never blocked by it.
    if (loadingPlay.value) return
    loadingPlay.value = true
    errorText.value = null
    // The backend address, session token and disk key are read on the calling thread before the
    // worker starts, so the worker uses the values as they were at the tap.
    val base = store.backendClient().baseUrl()
    val token = store.sessionToken().orEmpty()
    val key = diskKey.value
    Thread {
        // The backend's stream is tried first, with a blank disk key passed as null. If that
        // yields null, the disk's own download link is used, and an exception while getting it
        // becomes null.
        val url = repository.serverStreamUrl(base, token, file.path, key.ifBlank { null })
            ?: runCatching { repository.downloadHref(key, file.path) }.getOrNull()
        // All state is written on the main thread through the handler. loadingPlay is cleared on
        // both outcomes, so the Play button comes back either way.
        mainHandler.post {
            loadingPlay.value = false
            if (url == null) {
                VaskLiveLog.append("movie: no stream for ${file.name.take(60)}")
                errorText.value = context.getString(R.string.error_playback_failed)
            } else {
                openMoviePlayer(file.name, url)
            }
        }
    }.start()
}

/** Downloads [file] into the movies folder, reporting progress; a partial file is removed on failure. */
internal fun vaskMoviesScreenDownload(
    downloading: MutableState<VaskYandexDiskFile?>,
    downloadProgress: MutableState<Float>,
    repository: VaskYandexDiskRepository,
    mainHandler: Handler,
    diskKey: MutableState<String>,
    moviesDir: File,
    context: Context,
    errorText: MutableState<String?>,
    file: VaskYandexDiskFile,
) {
    // Only one download runs on the screen at a time: while downloading holds a file, further
    // requests return at once.
    if (downloading.value != null) return
    downloading.value = file
    downloadProgress.value = 0f
    errorText.value = null
    val key = diskKey.value
    // The final path is computed before the thread starts; the worker writes next to it and
    // renames onto it.
    val target = localFile(moviesDir, file)
    Thread {
        val href = runCatching { repository.downloadHref(key, file.path) }.getOrNull()
        // Bytes go to a sibling file ending in ".part". The real name therefore appears only when
        // the file is complete, and the exists checks elsewhere never see a half-written movie.
        val part = File(moviesDir, target.name + ".part")
        // The && chain stops at the first failure: no link, false from downloadTo, or a failed
        // rename. Each progress callback posts its own write of downloadProgress to the main
        // thread.
        val ok = href != null &&
            repository.downloadTo(href, part) { p -> mainHandler.post { downloadProgress.value = p } } &&
            part.renameTo(target)
        // On any failure the .part file is removed. After a successful rename it no longer exists,
        // so the delete is skipped.
        if (!ok) part.delete()
        VaskLiveLog.append("movie: download ${if (ok) "done" else "failed"} ${file.name.take(60)}")
        // downloading is cleared on the main thread in both cases, which brings back the Download
        // action. The error text is set only when the download failed.
        mainHandler.post {
            downloading.value = null
            if (!ok) errorText.value = context.getString(R.string.error_save_failed)
        }
    }.start()
}

/**
 * Draws the bitmap cropped to fill the rounded box. Until a bitmap is available it shows a folder
 * or movie icon that matches the entry.
 */
@Composable
private fun MoviePoster(bitmap: Bitmap?, isDirectory: Boolean, modifier: Modifier) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(VaskColors.elevatedBackground),
        contentAlignment = Alignment.Center,
    ) {
        if (bitmap != null) {
            Image(
                bitmap.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Icon(
                if (isDirectory) Icons.Filled.Folder else Icons.Filled.Movie,
                contentDescription = null,
                tint = VaskColors.secondaryText,
                modifier = Modifier.size(36.dp),
            )
        }
    }
}

/** Fetches the card's poster once into [posterCache]. */
@Composable
private fun LoadMoviePoster(
    card: YandexMovieCard?,
    repository: VaskYandexDiskRepository,
    posterCache: SnapshotStateMap<String, Bitmap?>,
    backendBase: String,
    backendToken: String,
) {
    // Does nothing unless the card has a non-blank key and a poster URL. The same key names the
    // effect and indexes posterCache.
    val key = card?.key?.takeIf { it.isNotBlank() && card.posterUrl != null } ?: return
    LaunchedEffect(key) {
        // The cache check keeps the fetch to once per key, even when the grid card and the detail
        // view ask for the same poster. A null result is stored too, and containsKey then returns
        // true for it, so later compositions skip that key.
        if (posterCache.containsKey(key)) return@LaunchedEffect
        // The fetch runs on the IO dispatcher. The map write happens back in the effect's context,
        // and it recomposes every reader of that key.
        posterCache[key] = withContext(Dispatchers.IO) { repository.fetchMoviePoster(backendBase, backendToken, key) }
    }
}

/**
 * Joins the year, the genre and a running time with " · ", dropping nulls. The card's duration
 * wins; otherwise a positive millisecond value is turned into seconds for durationText, so
 * 8_160_000 ms becomes durationText(8160). With nothing known the result is empty, and callers
 * hide it.
 */
private fun movieFacts(card: YandexMovieCard?, durationMs: Long?): String =
    listOfNotNull(
        card?.year,
        card?.genre,
        card?.duration ?: durationMs?.takeIf { it > 0 }?.let { durationText(it / 1000L) },
    ).joinToString(" · ")

/**
 * One cell of the movies grid: poster (the server's, else a frame of a downloaded copy), title,
 * and when selected a short brief from the server's card.
 */
@Composable
internal fun MovieGridCard(
    file: VaskYandexDiskFile,
    isSelected: Boolean,
    onOpen: () -> Unit,
    movieMeta: SnapshotStateMap<String, Pair<Long, Bitmap?>>,
    onMetaUpdate: (String, Long, Bitmap?) -> Unit,
    mainHandler: Handler,
    repository: VaskYandexDiskRepository,
    diskKey: String,
    onSyncMoviesCards: (VaskYandexDiskFile) -> File,
    serverCards: Map<String, YandexMovieCard>?,
    posterCache: SnapshotStateMap<String, Bitmap?>,
    backendBase: String,
    backendToken: String,
    modifier: Modifier = Modifier,
) {
    // The lookup and LoadMoviePoster run on every composition. The keyed effect and the cache keep
    // the network fetch to once per card.
    val card = movieCardFor(file, serverCards)
    LoadMoviePoster(card, repository, posterCache, backendBase, backendToken)
    // Maps the entry to where its downloaded copy would be. A folder never counts as having one,
    // whatever exists at that path.
    val local = onSyncMoviesCards(file)
    val hasLocal = !file.isDirectory && local.exists()
    // Keyed on path and copy presence, so the effect runs again when hasLocal turns true. It
    // returns early when no copy exists or when meta for the path is already stored, so each file
    // is read at most once.
    LaunchedEffect(file.path, hasLocal) {
        if (!hasLocal || movieMeta.containsKey(file.path)) return@LaunchedEffect
        // Duration and a frame of the downloaded copy, read off the main thread.
        Thread {
            val retriever = MediaMetadataRetriever()
            val meta = runCatching {
                retriever.setDataSource(local.absolutePath)
                val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                // The frame time is in microseconds: half the duration, capped at 60 s, times
                // 1000. A 90-minute file is sampled at 30 s (30_000_000 µs) and a 40 s file at 20
                // s. An unknown duration of 0 samples the start.
                val frame = retriever.getFrameAtTime(minOf(duration, 60_000L) * 500L)
                // The frame is scaled to 320 px wide, keeping its aspect ratio, so 1920x1080
                // becomes 320x180. The maxOf guards prevent a division by zero and a height of
                // zero.
                duration to frame?.let { Bitmap.createScaledBitmap(it, 320, maxOf(1, 320 * it.height / maxOf(1, it.width)), true) }
            }.getOrNull()
            // The retriever is released whether or not reading worked. An exception from release
            // itself is swallowed.
            runCatching { retriever.release() }
            // The result is handed back on the main thread. A failed read posts nothing, so no
            // entry is stored for the path.
            if (meta != null) mainHandler.post { onMetaUpdate(file.path, meta.first, meta.second) }
        }.start()
    }
    val meta = movieMeta[file.path]
    // Poster order: the server poster, when the card has a key and the cache holds a bitmap for
    // it. Next comes the frame read from the downloaded copy, and otherwise MoviePoster falls back
    // to an icon.
    val poster = card?.key?.let { posterCache[it] } ?: meta?.second
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (isSelected) VaskColors.elevatedBackground else VaskColors.cardBackground)
            .clickable(onClick = onOpen)
            .padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        MoviePoster(poster, file.isDirectory, Modifier.fillMaxWidth().aspectRatio(2f / 3f))
        // The title prefers the card's non-blank display name. Otherwise a file drops its
        // extension, while a folder keeps its full name.
        Text(
            card?.displayName?.takeIf { it.isNotBlank() } ?: if (file.isDirectory) file.name else file.name.substringBeforeLast('.'),
            color = VaskColors.primaryText,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // The arrow marks an entry whose downloaded copy exists.
        if (hasLocal) {
            Text("↓", color = VaskColors.accentBlue, fontSize = 11.sp)
        }
        // Only the selected cell shows its facts and description. Here the facts use the duration
        // read from the local copy when the card has none.
        if (isSelected) {
            val facts = movieFacts(card, meta?.first)
            if (facts.isNotEmpty()) Text(facts, color = VaskColors.secondaryText, fontSize = 11.sp)
            card?.description?.let {
                Text(it, color = VaskColors.secondaryText, fontSize = 11.sp, maxLines = 4, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/**
 * Pill-shaped text button. When disabled it is drawn greyed on the elevated background and clicks
 * are turned off.
 */
@Composable
private fun MovieAction(label: String, enabled: Boolean = true, color: androidx.compose.ui.graphics.Color = VaskColors.accentBlue, onClick: () -> Unit) {
    Text(
        label,
        color = if (enabled) androidx.compose.ui.graphics.Color.White else VaskColors.secondaryText,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(if (enabled) color else VaskColors.elevatedBackground)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
    )
}

/**
 * One row of a folder or episode list: an icon by kind and the name taking the remaining width.
 * Files also show their size, prefixed with an arrow when a downloaded copy exists.
 */
@Composable
private fun MovieFileRow(file: VaskYandexDiskFile, hasLocal: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            if (file.isDirectory) Icons.Filled.Folder else Icons.Filled.Movie,
            contentDescription = null,
            tint = VaskColors.accentBlue,
            modifier = Modifier.size(24.dp),
        )
        Spacer(Modifier.width(10.dp))
        Text(
            file.name,
            color = VaskColors.primaryText,
            fontSize = 14.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        if (!file.isDirectory) {
            Text(
                (if (hasLocal) "↓ " else "") + file.size.fileSizeText(),
                color = VaskColors.secondaryText,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * The selected entry: a folder's contents, or a movie with its card, play, download and delete of
 * the downloaded copy, and the other episodes of its series.
 */
@Composable
internal fun MovieDetailBlock(
    current: VaskYandexDiskFile,
    onClose: () -> Unit,
    onPlay: (VaskYandexDiskFile) -> Unit,
    onSelectFolder: (VaskYandexDiskFile) -> Unit,
    onDownload: (VaskYandexDiskFile) -> Unit,
    onDeleteLocal: () -> Unit,
    localCopy: File,
    isDownloading: Boolean,
    isLoadingPlay: Boolean,
    progress: Float,
    thumb: Bitmap?,
    series: List<VaskYandexDiskFile>,
    currentFolderFiles: List<VaskYandexDiskFile>?,
    currentFolderError: String?,
    localFileOf: (VaskYandexDiskFile) -> File,
    repository: VaskYandexDiskRepository,
    serverCards: Map<String, YandexMovieCard>?,
    posterCache: SnapshotStateMap<String, Bitmap?>,
    backendBase: String,
    backendToken: String,
) {
    // The card lookup and poster fetch run here as well, so the detail view gets the server poster
    // even when no grid cell requested it.
    val card = movieCardFor(current, serverCards)
    LoadMoviePoster(card, repository, posterCache, backendBase, backendToken)
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                card?.displayName?.takeIf { it.isNotBlank() } ?: current.name,
                color = VaskColors.primaryText,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            VaskCircleButton(Icons.Filled.Close, R.string.close, onClose)
        }
        // A folder's states are checked in order. An error string wins; null contents mean the
        // listing is still running; an empty list shows the empty state; otherwise there is one
        // row per entry.
        if (current.isDirectory) {
            when {
                currentFolderError != null -> Text(currentFolderError, color = VaskColors.destructiveRed, fontSize = 13.sp)
                currentFolderFiles == null -> CircularProgressIndicator(color = VaskColors.accentBlue)
                currentFolderFiles.isEmpty() -> VaskEmptyState(Icons.Filled.Folder, current.name)
                else -> currentFolderFiles.forEach { entry ->
                    MovieFileRow(entry, !entry.isDirectory && localFileOf(entry).exists()) { onSelectFolder(entry) }
                }
            }
        } else {
            MovieDetailBody(current, card, onPlay, onDownload, onDeleteLocal, localCopy, isDownloading, isLoadingPlay, progress, thumb, series, localFileOf, onSelectFolder, posterCache)
        }
    }
}

@Composable
private fun MovieDetailBody(
    current: VaskYandexDiskFile,
    card: YandexMovieCard?,
    onPlay: (VaskYandexDiskFile) -> Unit,
    onDownload: (VaskYandexDiskFile) -> Unit,
    onDeleteLocal: () -> Unit,
    localCopy: File,
    isDownloading: Boolean,
    isLoadingPlay: Boolean,
    progress: Float,
    thumb: Bitmap?,
    series: List<VaskYandexDiskFile>,
    localFileOf: (VaskYandexDiskFile) -> File,
    onSelectFolder: (VaskYandexDiskFile) -> Unit,
    posterCache: SnapshotStateMap<String, Bitmap?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The server poster comes first, then the thumbnail the caller passed in, and the icon
        // when neither exists.
        val poster = card?.key?.let { posterCache[it] } ?: thumb
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            MoviePoster(poster, false, Modifier.width(120.dp).aspectRatio(2f / 3f))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // No local duration is passed in, so the facts here come only from the card.
                val facts = movieFacts(card, null)
                if (facts.isNotEmpty()) Text(facts, color = VaskColors.secondaryText, fontSize = 13.sp)
                card?.director?.let { Text(it, color = VaskColors.secondaryText, fontSize = 13.sp) }
                card?.cast?.let { Text(it, color = VaskColors.secondaryText, fontSize = 12.sp, maxLines = 3, overflow = TextOverflow.Ellipsis) }
                Text(current.size.fileSizeText(), color = VaskColors.secondaryText, fontSize = 12.sp)
            }
        }
        card?.description?.let { Text(it, color = VaskColors.primaryText, fontSize = 14.sp) }
        // Whether the copy exists is read at composition. It decides between the Delete and
        // Download actions below.
        val hasLocal = localCopy.exists()
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // While a stream is being resolved, a spinner replaces the Play button, so it cannot
            // be tapped twice from here.
            if (isLoadingPlay) {
                CircularProgressIndicator(modifier = Modifier.size(28.dp), color = VaskColors.accentBlue, strokeWidth = 2.dp)
            } else {
                MovieAction(stringResource(R.string.media_play)) { onPlay(current) }
            }
            // A downloaded copy offers deletion. Otherwise Download shows only while this entry is
            // not downloading.
            if (hasLocal) {
                MovieAction("Delete download", color = VaskColors.destructiveRed, onClick = onDeleteLocal)
            } else if (!isDownloading) {
                MovieAction("Download") { onDownload(current) }
            }
        }
        // The progress bar shows only during this entry's download, and the value is clamped to
        // 0..1 before drawing.
        if (isDownloading) {
            LinearProgressIndicator(
                progress = { progress.coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth().height(4.dp),
                color = VaskColors.accentBlue,
                trackColor = VaskColors.separator,
            )
        }
        // The list is the group from seriesGroup, which includes the current episode.
        if (series.isNotEmpty()) {
            Text("Episodes", color = VaskColors.primaryText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            series.forEach { episode ->
                MovieFileRow(episode, localFileOf(episode).exists()) {
                    // Tapping the episode already shown does nothing. Any other episode is
                    // selected through onSelectFolder.
                    if (episode.path != current.path) onSelectFolder(episode)
                }
            }
        }
    }
}

/** The movie player over everything else, until it is closed. */
@Composable
private fun MoviePlayerHost() {
    // Renders nothing while no request is set. Dismissing clears the shared request, and the
    // dialog is then gone on the next composition.
    val request = moviePlayerRequest.value ?: return
    VaskMoviePlayerDialog(title = request.first, url = request.second, onDismiss = { moviePlayerRequest.value = null })
}

/**
 * Movies from a public Yandex Disk folder: a grid of its movies and folders with the backend's
 * cards and posters; a movie plays in the player dialog (with its audio track choice) streamed or
 * from a downloaded copy.
 */
@Composable
fun VaskMoviesScreen(store: VaskLocalDataStore, onBack: () -> Unit) {
    val context = LocalContext.current
    // A handler on the main looper lets the worker threads post their state writes back to the UI
    // thread.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    val repository = remember { VaskYandexDiskRepository() }
    val prefs = remember { context.getSharedPreferences(MOVIES_PREFS, Context.MODE_PRIVATE) }
    // Movies go to the app's external Movies directory, or to a "movies" folder in internal
    // storage when external storage is unavailable. The directory is created up front so downloads
    // can write into it.
    val moviesDir = remember {
        (context.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: File(context.filesDir, "movies")).also { it.mkdirs() }
    }
    // The backend address and token are read once, when the screen enters composition. They are
    // reused for every card and poster request.
    val backendBase = remember { store.backendClient().baseUrl() }
    val backendToken = remember { store.sessionToken().orEmpty() }

    // Starts from the saved key, or empty when none is saved. Every change lists the root again
    // through the effect below.
    val diskKey = remember { mutableStateOf(prefs.getString(MOVIES_DISK_KEY, null).orEmpty()) }
    val linkInput = remember { mutableStateOf("") }
    // Root entries: null while listing, and empty when there is no key or the listing failed.
    val files = remember { mutableStateOf<List<VaskYandexDiskFile>?>(null) }
    val errorText = remember { mutableStateOf<String?>(null) }
    val selected = remember { mutableStateOf<VaskYandexDiskFile?>(null) }
    val folderStack = remember { mutableStateOf<List<VaskYandexDiskFile>>(emptyList()) }
    // Contents of the selected folder, with the same null-means-loading rule.
    val folderFiles = remember { mutableStateOf<List<VaskYandexDiskFile>?>(null) }
    val folderError = remember { mutableStateOf<String?>(null) }
    val briefPath = remember { mutableStateOf<String?>(null) }
    val loadingPlay = remember { mutableStateOf(false) }
    val downloading = remember { mutableStateOf<VaskYandexDiskFile?>(null) }
    val downloadProgress = remember { mutableStateOf(0f) }
    // Per disk path: the duration in milliseconds and a frame taken from the downloaded copy.
    val movieMeta = remember { mutableStateMapOf<String, Pair<Long, Bitmap?>>() }
    // Posters by card key. A null value records a fetch that returned nothing.
    val posterCache = remember { mutableStateMapOf<String, Bitmap?>() }
    // Cards by their key. This stays null until the fetch below returns, and if the fetch returns
    // null.
    val serverCards = remember { mutableStateOf<Map<String, YandexMovieCard>?>(null) }

    // Fetched once for the lifetime of the screen, on the IO dispatcher. associateBy keeps the
    // last card when two share a key.
    LaunchedEffect(Unit) {
        serverCards.value = withContext(Dispatchers.IO) {
            repository.fetchMovieCards(backendBase, backendToken)?.associateBy { it.key }
        }
    }
    // Keyed on the disk key: changing it cancels any listing in progress and starts a new one.
    LaunchedEffect(diskKey.value) {
        val key = diskKey.value
        // With no key there is nothing to list. An empty list shows the empty state instead of a
        // spinner.
        if (key.isBlank()) {
            files.value = emptyList()
            return@LaunchedEffect
        }
        // Null shows the spinner while listing, and any earlier error is cleared.
        files.value = null
        errorText.value = null
        val listed = withContext(Dispatchers.IO) {
            // A null raw response and any error while listing or parsing all become null.
            runCatching { repository.listFilesRaw(key)?.let { repository.parseFiles(it) } }.getOrNull()
        }
        // A failure leaves an error message above an empty grid.
        if (listed == null) {
            errorText.value = "Could not open the Yandex Disk folder"
            files.value = emptyList()
        } else {
            // Only folders and video files are kept before the sort.
            files.value = listed
                .filter { it.isDirectory || it.isVideo }
                .sortedWith(
                    VaskMoviesScreenVaskMoviesScreenInvokeSuspendLambdaInlinedThenComparatorClosure2x1x7x1(
                        VaskMoviesScreenVaskMoviesScreenInvokeSuspendLambdaInlinedCompareByDescendingClosure2x1x7x1(),
                    ),
                )
        }
    }
    // Keyed on the selected path. Selecting a folder lists it; selecting a movie returns early and
    // leaves folderFiles untouched.
    LaunchedEffect(selected.value?.path) {
        val folder = selected.value?.takeIf { it.isDirectory } ?: return@LaunchedEffect
        folderFiles.value = null
        folderError.value = null
        val listed = withContext(Dispatchers.IO) {
            runCatching { repository.listFilesRaw(diskKey.value, folder.path)?.let { repository.parseFiles(it) } }.getOrNull()
        }
        if (listed == null) {
            // The folder's name becomes the error text that the detail block shows.
            folderError.value = folder.name
            folderFiles.value = emptyList()
        } else {
            folderFiles.value = listed
                .filter { it.isDirectory || it.isVideo }
                .sortedWith(VaskMoviesScreenVaskMoviesScreenLoadLambdaLambdaInlinedSortedByClosure59x58x1<VaskYandexDiskFile>())
        }
    }

    // System back closes the detail view while an entry is selected. Otherwise this handler is
    // disabled and back is not intercepted here.
    BackHandler(enabled = selected.value != null) { closeDetail(folderStack, selected) }

    // Takes the key the repository parses from a share link, or failing that the trimmed raw text;
    // blank input does nothing. The key is saved, the selection and folder stack are reset, and
    // setting diskKey starts the new listing.
    val openLink: () -> Unit = {
        val key = repository.publicKeyFromLink(linkInput.value) ?: linkInput.value.trim().takeIf { it.isNotEmpty() }
        if (key != null) {
            prefs.edit().putString(MOVIES_DISK_KEY, key).apply()
            selected.value = null
            folderStack.value = emptyList()
            diskKey.value = key
            linkInput.value = ""
        }
    }

    // The top bar's back first closes the detail view, the same way system back does, and leaves
    // the screen only from the grid.
    VaskListDetailScreen(
        titleRes = R.string.movies,
        onBack = { if (selected.value != null) closeDetail(folderStack, selected) else onBack() },
    ) {
        item {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedTextField(
                    value = linkInput.value,
                    onValueChange = { linkInput.value = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("disk.yandex.ru/d/…", color = VaskColors.secondaryText) },
                    singleLine = true,
                    shape = RoundedCornerShape(16.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = VaskColors.cardBackground,
                        unfocusedContainerColor = VaskColors.cardBackground,
                        focusedBorderColor = VaskColors.accentBlue,
                        unfocusedBorderColor = VaskColors.separator,
                        focusedTextColor = VaskColors.primaryText,
                        unfocusedTextColor = VaskColors.primaryText,
                    ),
                )
                // Enabled only when the field holds non-blank text.
                MovieAction(stringResource(R.string.done), enabled = linkInput.value.isNotBlank(), onClick = openLink)
            }
        }
        if (errorText.value != null) {
            // The error row sits above either the detail view or the grid.
            item { VaskMoviesScreenVaskMoviesScreenClosure6x1x2(errorText)(this) }
        }
        val current = selected.value
        if (current != null) {
            // The item key includes the path, so opening another entry gives the detail item fresh
            // remembered state.
            item(key = "detail-" + current.path) {
                // The detail content is built again only when the selected entry changes.
                val detail = remember(current) {
                    VaskMoviesScreenVaskMoviesScreenClosure6x1x1(
                        current, moviesDir, context, store, mainHandler, movieMeta, repository, posterCache,
                        backendBase, backendToken, folderStack, selected, loadingPlay, errorText, diskKey,
                        downloading, downloadProgress, files, folderFiles, folderError, serverCards,
                    )
                }
                detail(this)
            }
            // While an entry is selected, no grid items are emitted.
            return@VaskListDetailScreen
        }
        val list = files.value
        when {
            // Null means the root listing is still running.
            list == null -> item {
                Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = VaskColors.accentBlue)
                }
            }
            list.isEmpty() -> item { VaskEmptyState(Icons.Filled.Movie, stringResource(R.string.movies)) }
            else -> {
                // Entries are laid out three to a row, and each lazy item is one row.
                val rows = list.chunked(3)
                val rowCards = VaskMoviesScreenVaskMoviesScreenLambdaLambdaInlinedItemsDefaultClosure92x91x4(
                    rows, movieMeta, mainHandler, repository, moviesDir, posterCache, backendBase, backendToken,
                    briefPath, folderStack, selected, diskKey, serverCards,
                )
                // Each row's key joins its entries' paths with "|". A row keeps its remembered
                // state as long as the same entries stay together in it.
                items(
                    count = rows.size,
                    key = VaskMoviesScreenVaskMoviesScreenLambdaLambdaInlinedItemsDefaultClosure92x91x2(
                        { row -> (row as List<*>).joinToString("|") { (it as VaskYandexDiskFile).path } },
                        rows,
                    ),
                    contentType = VaskMoviesScreenVaskMoviesScreenLambdaLambdaInlinedItemsDefaultClosure92x91x3(
                        VaskMoviesScreenVaskMoviesScreenLambdaLambdaInlinedItemsDefaultClosure92x91x1,
                        rows,
                    ),
                ) { index -> rowCards(this, index) }
            }
        }
    }
    // Composed on every pass of the screen, so a request set from any callback shows the player
    // dialog.
    MoviePlayerHost()
}

// ─── The screen's parts in their compiled, restartable form (composer and change flags last) ───

/** Runs [content] with the [composer] a restartable part is handed. */
@Suppress("UNCHECKED_CAST")
private fun composeMoviesPart(composer: Composer?, changed: Int, content: @Composable () -> Unit) {
    // The composable content is invoked as a function of (Composer, Int) with the given change
    // flags. With no composer, the content is not run.
    val body = content as (Composer, Int) -> Unit
    body(composer ?: return, changed)
}

/** The detail block of one movie, restarted with the values it was last composed with. */
internal fun vaskMoviesScreenRow(
    file: VaskYandexDiskFile,
    onDismiss: () -> Unit,
    onPlay: (VaskYandexDiskFile) -> Unit,
    onDownload: (VaskYandexDiskFile) -> Unit,
    onLocalFile: (VaskYandexDiskFile) -> File,
    onDone: () -> Unit,
    moviesDir: File,
    isLoading: Boolean,
    isDownloading: Boolean,
    downloadProgress: Float,
    thumbnail: Bitmap?,
    items: List<*>,
    folders: List<*>,
    diskKey: String,
    onSelect: (VaskYandexDiskFile) -> Unit,
    repository: VaskYandexDiskRepository,
    progressMap: Map<*, *>,
    localFiles: Map<*, *>,
    errorText: String?,
    title: String,
    changed: Int,
    changed1: Int,
    composer: Composer?,
    i: Int,
) = composeMoviesPart(composer, i) {
    // Builds the detail block from plain values. Series and folder contents keep only
    // VaskYandexDiskFile entries, and folder contents are passed only for a folder. No server
    // cards or backend address are given, so no card or server poster appears. The poster cache is
    // remembered at this call site.
    MovieDetailBlock(
        current = file,
        onClose = onDismiss,
        onPlay = onPlay,
        onSelectFolder = onSelect,
        onDownload = onDownload,
        onDeleteLocal = onDone,
        localCopy = onLocalFile(file),
        isDownloading = isDownloading,
        isLoadingPlay = isLoading,
        progress = downloadProgress,
        thumb = thumbnail,
        series = items.filterIsInstance<VaskYandexDiskFile>(),
        currentFolderFiles = if (file.isDirectory) folders.filterIsInstance<VaskYandexDiskFile>() else null,
        currentFolderError = errorText,
        localFileOf = onLocalFile,
        repository = repository,
        serverCards = null,
        posterCache = remember { mutableStateMapOf() },
        backendBase = "",
        backendToken = "",
    )
}

/** One grid card, restarted with the values it was last composed with. */
internal fun vaskMoviesScreenHeader(
    file: VaskYandexDiskFile,
    isLoading: Boolean,
    onBack: () -> Unit,
    progressMap: Map<*, *>,
    onConfirm: (Any?, Any?, Any?) -> Unit,
    mainHandler: Handler,
    repository: VaskYandexDiskRepository,
    diskKey: String,
    onSelect: (Any?) -> Unit,
    localFiles: Map<*, *>,
    thumbnails: Map<*, *>,
    errorText: String?,
    title: String,
    modifier: Modifier,
    changed: Int,
    changed1: Int,
    default: Int,
    composer: Composer?,
    i: Int,
) = composeMoviesPart(composer, i) {
    // A meta map for this one card. A Bitmap in thumbnails for the path is stored with duration 0,
    // so movieFacts shows no running time from it. MovieGridCard's effect then finds the path
    // present and does not read the file.
    val meta = remember { mutableStateMapOf<String, Pair<Long, Bitmap?>>() }
    (thumbnails[file.path] as? Bitmap)?.let { meta[file.path] = 0L to it }
    // The copy's location comes from localFiles by path, falling back to a relative File of the
    // bare name. Metadata read from a copy goes to onConfirm, not into the local map.
    MovieGridCard(
        file = file,
        isSelected = false,
        onOpen = { onSelect(file) },
        movieMeta = meta,
        onMetaUpdate = { path, duration, bitmap -> onConfirm(path, duration, bitmap) },
        mainHandler = mainHandler,
        repository = repository,
        diskKey = diskKey,
        onSyncMoviesCards = { f -> (localFiles[f.path] as? File) ?: File(f.name) },
        serverCards = null,
        posterCache = remember { mutableStateMapOf() },
        backendBase = "",
        backendToken = "",
        modifier = modifier,
    )
}

/** The screen's list: the selected entry's detail, else the grid of entries, three a row. */
@Suppress("UNCHECKED_CAST")
internal fun vaskMoviesScreenList(
    loadingPlay: MutableState<Any?>,
    moviesDir: File,
    context: Context,
    store: VaskLocalDataStore,
    mainHandler: Handler,
    localFiles: SnapshotStateMap<Any?, Any?>,
    repository: VaskYandexDiskRepository,
    progressMap: SnapshotStateMap<Any?, Any?>,
    diskKey: String,
    title: String,
    errorText: MutableState<Any?>,
    downloading: MutableState<Any?>,
    downloadProgress: MutableState<Any?>,
    selectedFile: MutableState<Any?>,
    showDialog: MutableState<Any?>,
    items: MutableState<Any?>,
    folders: MutableState<Any?>,
    thumbnail: MutableState<Any?>,
    expanded: MutableState<Any?>,
    sortOrder: MutableState<Any?>,
    refreshKey: MutableState<Any?>,
    lazyListScope: LazyListScope?,
) {
    // Nothing is emitted without a list scope.
    val scope = lazyListScope ?: return
    // The key is wrapped in a new state for the play and download helpers, which read its value
    // when they are invoked.
    val key = mutableStateOf(diskKey)
    // Download location of any entry, shared by the detail view and the grid.
    val localFileOf: (VaskYandexDiskFile) -> File = { localFile(moviesDir, it) }
    (errorText.value as? String)?.let { message ->
        scope.item { Text(message, modifier = Modifier.padding(16.dp), color = VaskColors.destructiveRed, fontSize = 13.sp) }
    }
    val selected = selectedFile.value as? VaskYandexDiskFile
    // Folders come first, then items, keeping only disk entries. This list is both the grid's
    // content and the pool that seriesGroup searches for episodes.
    val entries = ((folders.value as? List<*>).orEmpty() + (items.value as? List<*>).orEmpty()).filterIsInstance<VaskYandexDiskFile>()
    if (selected != null) {
        scope.item {
            // Contents and error are remembered per selected path, so switching entries starts
            // again from null, which shows the spinner.
            val folderFiles = remember(selected.path) { mutableStateOf<List<VaskYandexDiskFile>?>(null) }
            val folderError = remember(selected.path) { mutableStateOf<String?>(null) }
            LaunchedEffect(selected.path) {
                // Only folders are listed. Their entries are sorted in natural name order, so
                // "Part 2" comes before "Part 10".
                if (!selected.isDirectory) return@LaunchedEffect
                val listed = withContext(Dispatchers.IO) {
                    runCatching { repository.listFilesRaw(diskKey, selected.path)?.let { repository.parseFiles(it) } }.getOrNull()
                }
                if (listed == null) {
                    folderError.value = selected.name
                    folderFiles.value = emptyList()
                } else {
                    folderFiles.value = listed.filter { it.isDirectory || it.isVideo }.sortedWith { a, b -> naturalCompare(a.name, b.name) }
                }
            }
            // Closing clears the selection directly, with no folder stack. Choosing an entry from
            // a folder or from the episode list clears the carried thumbnail before selecting it,
            // so no frame from the previous entry is shown.
            MovieDetailBlock(
                current = selected,
                onClose = { selectedFile.value = null },
                onPlay = { f ->
                    vaskMoviesScreenPlay(
                        moviesDir, context, loadingPlay as MutableState<Boolean>, errorText as MutableState<String?>,
                        store, mainHandler, repository, key, f,
                    )
                },
                onSelectFolder = { thumbnail.value = null; selectedFile.value = it },
                onDownload = { f ->
                    vaskMoviesScreenDownload(
                        downloading as MutableState<VaskYandexDiskFile?>, downloadProgress as MutableState<Float>,
                        repository, mainHandler, key, moviesDir, context, errorText as MutableState<String?>, f,
                    )
                },
                onDeleteLocal = { localFile(moviesDir, selected).delete() },
                localCopy = localFile(moviesDir, selected),
                isDownloading = downloading.value == selected,
                isLoadingPlay = loadingPlay.value == true,
                progress = downloadProgress.value as? Float ?: 0f,
                thumb = thumbnail.value as? Bitmap,
                series = seriesGroup(selected, entries),
                currentFolderFiles = folderFiles.value,
                currentFolderError = folderError.value,
                localFileOf = localFileOf,
                repository = repository,
                serverCards = null,
                posterCache = remember { mutableStateMapOf() },
                backendBase = "",
                backendToken = "",
            )
        }
        // With a selection the grid is skipped.
        return
    }
    // The grid has three entries to a row, and each row is its own lazy item.
    val rows = entries.chunked(3)
    rows.forEach { row ->
        scope.item {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Each cell keeps its own meta map. Opening a cell carries its frame into
                // thumbnail for the detail view.
                row.forEach { file ->
                    val meta = remember { mutableStateMapOf<String, Pair<Long, Bitmap?>>() }
                    MovieGridCard(
                        file = file,
                        isSelected = false,
                        onOpen = { thumbnail.value = meta[file.path]?.second; selectedFile.value = file },
                        movieMeta = meta,
                        onMetaUpdate = { path, duration, bitmap -> meta[path] = duration to bitmap },
                        mainHandler = mainHandler,
                        repository = repository,
                        diskKey = diskKey,
                        onSyncMoviesCards = localFileOf,
                        serverCards = null,
                        posterCache = remember { mutableStateMapOf() },
                        backendBase = "",
                        backendToken = "",
                        modifier = Modifier.weight(1f),
                    )
                }
                // Short rows are padded with weighted spacers so every cell keeps a third of the
                // width. A row of two, for example, gets one spacer.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
