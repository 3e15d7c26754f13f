/*
 * Shows the music library screen. It has a header with a back arrow and a title, a row of tab
 * pills, and one list chosen from a library object. That object is read from a local cache first
 * and then replaced by a copy fetched from the backend. All navigation state (tab, section, an
 * opened detail list, a stack of opened disk folders, the uploads flag) lives in the top
 * composable; children only read values and report taps through callbacks. Every tap on a track
 * ends in playYandexTracks or playUploads, which turn the visible list into media items and hand
 * them, with a start index, to VaskMediaPlayerController. Covers go into one shared state map
 * keyed by path, so rows in every tab reuse a fetched bitmap. Several lists are built through
 * helper classes and recompose functions that take an explicit Composer.
 */
package com.lorranex.android.media

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorranex.android.R
import com.lorranex.android.data.VaskLibraryTrackDto
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.network.YandexLibrary
import com.lorranex.android.network.YandexMusicRepository
import com.lorranex.android.network.YandexNamedCount
import com.lorranex.android.network.YandexTrack
import com.lorranex.android.ui.VaskCircleButton
import com.lorranex.android.ui.VaskColors
import com.lorranex.android.ui.VaskEmptyState
import com.lorranex.android.ui.VaskIcons
import com.lorranex.android.ui.durationText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * "VaskPlay": the Yandex Disk music library served through the backend, in four tabs (Music with
 * its sections, Artists, Liked, the VaskPlay home), the disk folder browser, audiobooks, and the
 * personal uploads. A tapped track plays its whole list through [VaskMediaPlayerController].
 */
@Composable
fun VaskMusicLibraryScreen(store: VaskLocalDataStore, onBack: () -> Unit, onOpenPlaylists: () -> Unit) {
    // Used for the cache reads and writes, the cover fetches and the like store calls further
    // down.
    val context = LocalContext.current
    // Read once and reused for as long as the screen stays in composition, because remember has no
    // keys.
    val baseUrl = remember { store.backendClient().baseUrl() }
    // Without a session the token is an empty string; the backend then refuses the calls.
    val token = remember { store.sessionToken().orEmpty() }
    // Maps a track path to its cover bitmap. A key present with a null value records a fetch that
    // was tried and gave nothing, so TrackCover does not try it again. One map is shared by every
    // list on the screen.
    val artCache = remember { mutableStateMapOf<String, Bitmap?>() }

    // The cached library shows at once; the backend's copy replaces it when it arrives.
    var library by remember { mutableStateOf(YandexMusicRepository.loadCachedLibrary(context)) }
    // True while a backend fetch of the library is running; it drives the spinner in
    // LibraryPending.
    var loading by remember { mutableStateOf(false) }
    // Set when the last fetch or parse gave nothing. The cached library, if any, stays on screen.
    var failed by remember { mutableStateOf(false) }
    // Incrementing this counter is the only way to refetch: it is the key of the effect below.
    var reload by remember { mutableIntStateOf(0) }
    // Runs on first composition and again whenever reload changes; a change of key cancels a run
    // still in progress. Both the fetch and the parse must succeed. Raw text is written to the
    // cache only after it has parsed, so a response that fails to parse never replaces a good
    // cache. On any failure, library keeps its earlier value and failed is set.
    LaunchedEffect(reload) {
        loading = true
        failed = false
        val raw = runCatching { YandexMusicRepository.fetchLibraryRaw(baseUrl, token) }.getOrNull()
        val fresh = raw?.let { runCatching { YandexMusicRepository.parseLibrary(it) }.getOrNull() }
        if (raw != null && fresh != null) {
            // The file write moves to the IO dispatcher, so the effect's own coroutine is not
            // blocked while the cache is saved.
            withContext(Dispatchers.IO) { YandexMusicRepository.saveCachedLibrary(context, raw) }
            // Assigned after the cache is saved; every tab then recomposes with the fresh library.
            library = fresh
        } else {
            failed = true
        }
        loading = false
    }

    // The tab row starts on Music.
    var tab by remember { mutableStateOf(MusicTab.Music) }
    // The Music tab starts on its VaskPlay section, so the first screen needs no library at all.
    var section by remember { mutableStateOf(MusicSection.VaskPlay) }
    // A list opened from a section (a genre, a year, an artist, an audiobook): its title and tracks.
    var detail by remember { mutableStateOf<Pair<String, List<YandexTrack>>?>(null) }
    // The disk folders opened, the last one shown.
    var diskDirs by remember { mutableStateOf<List<String>>(emptyList()) }
    // When true, the uploads list replaces everything below the header.
    var showUploads by remember { mutableStateOf(false) }

    // Remembered with baseUrl as key, so the same lambda instance reaches the lists on every
    // recomposition.
    val onPlay: (List<YandexTrack>, String) -> Unit = remember(baseUrl) { { tracks, path -> playYandexTracks(baseUrl, tracks, path) } }
    // Bumping reload restarts the library fetch effect.
    val onRetry: () -> Unit = { reload++ }
    // Any one of the three sub-views counts. This flag switches both back paths and hides the
    // upload button.
    val subViewOpen = detail != null || diskDirs.isNotEmpty() || showUploads
    // Closes one level at a time, in the same priority order the content `when` below uses to pick
    // a view. Example: with diskDirs ["/Music", "/Music/Rock"], one back leaves ["/Music"], a
    // second leaves the list empty and shows the tabs again.
    val closeSubView: () -> Unit = {
        when {
            detail != null -> detail = null
            diskDirs.isNotEmpty() -> diskDirs = diskDirs.dropLast(1)
            else -> showUploads = false
        }
    }
    // Enabled only while a sub-view is open. Otherwise the system back gesture goes to whatever
    // handles it outside this screen.
    BackHandler(enabled = subViewOpen, onBack = closeSubView)

    Column(Modifier.fillMaxSize().background(VaskColors.background)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The on-screen arrow follows the same rule as system back: close a sub-view if one is
            // open, otherwise leave through onBack.
            VaskCircleButton(Icons.AutoMirrored.Filled.ArrowBack, R.string.back) { if (subViewOpen) closeSubView() else onBack() }
            Spacer(Modifier.width(12.dp))
            // The title is the detail title if set, else the last segment of the open folder path,
            // else the uploads or library label. Example: "/Music/Rock" gives "Rock". "/" gives an
            // empty segment, which becomes null and falls through to the label.
            Text(
                detail?.first ?: diskDirs.lastOrNull()?.substringAfterLast('/')?.ifEmpty { null }
                    ?: if (showUploads) "My uploads" else stringResource(R.string.music_library),
                color = VaskColors.primaryText,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // Uploads can be opened only from the top level, so showUploads never coexists with a
            // detail list or an open folder.
            if (!subViewOpen) {
                IconButton(onClick = { showUploads = true }) {
                    Icon(Icons.Filled.CloudUpload, contentDescription = "My uploads", tint = VaskColors.accentBlue)
                }
            }
        }

        // A local copy of the delegated state, so it can be smart-cast to non-null in the branch
        // below.
        val openDetail = detail
        // Checked in the same priority order closeSubView uses, so back always closes the view
        // that is showing.
        when {
            showUploads -> UploadsSection(store)
            openDetail != null -> TrackList(openDetail.second, artCache, baseUrl, token, context, onPlay)
            diskDirs.isNotEmpty() -> DiskFolderBrowser(
                dir = diskDirs.last(),
                artCache = artCache,
                baseUrl = baseUrl,
                token = token,
                context = context,
                onOpenDir = { diskDirs = diskDirs + it },
                onPlay = onPlay,
            )
            else -> {
                // The tab pills scroll sideways when they do not fit the width.
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The declaration order of MusicTab is the order of the pills.
                    MusicTab.entries.forEach { t ->
                        MusicPill(tabTitle(t), selected = t == tab, onClick = { tab = t })
                    }
                }
                // A local copy, so the branches below can smart-cast it and the callbacks capture
                // one fixed library.
                val lib = library
                when (tab) {
                    // onSelect reads section when the tap happens; tracksFor returns tracks only
                    // for Genre and Years and an empty list for any other section. onOpenBook
                    // keeps the audiobook tracks whose bookOf equals the tapped name.
                    MusicTab.Music -> MusicTabContent(
                        library = lib,
                        loading = loading,
                        failed = failed,
                        selectedSection = section,
                        navigateToPlaylists = onOpenPlaylists,
                        onSection = { section = it },
                        onSelect = { name -> lib?.let { detail = name to tracksFor(it, section, name) } },
                        onOpenDir = { diskDirs = listOf(it) },
                        artCache = artCache,
                        baseUrl = baseUrl,
                        token = token,
                        context = context,
                        onPlay = onPlay,
                        onRetry = onRetry,
                        onOpenBook = { name -> lib?.let { detail = name to audiobookTracks(it).filter { t -> bookOf(t) == name } } },
                    )
                    // Artists needs the library. Until one exists it shows the spinner, or the
                    // retry button once loading has stopped.
                    MusicTab.Artists -> if (lib == null) {
                        LibraryPending(loading, onRetry)
                    } else {
                        // Tapping an artist keeps the songs whose artist field equals the name
                        // exactly; a tag that differs by case or spacing is not matched.
                        NamedList(lib.artists, Icons.Filled.Person) { name -> detail = name to lib.songs.filter { it.artist == name } }
                    }
                    // Liked takes a nullable library because its paths come from the like store;
                    // the library only adds details to them.
                    MusicTab.Liked -> LikedTracks(lib, artCache, baseUrl, token, context, onPlay)
                    // The home is drawn straight from its own fetch, independent of the library
                    // state.
                    MusicTab.VaskPlay -> VaskPlaySection(artCache, baseUrl, token, context, onPlay)
                }
            }
        }
    }
}

/** Queues the Yandex Disk tracks as the controller and the playback service build them, from [path]. */
internal fun playYandexTracks(baseUrl: String, tracks: List<YandexTrack>, path: String) {
    // Each track becomes an item with no local uri, to be streamed from downloadUrl. The messageId
    // "yandex:" plus path is the value TrackRow compares against to mark the playing row. The
    // subtitle is artist, else album, else "", with blank values skipped.
    val items = tracks.map { track ->
        VaskMediaItem(
            uri = null,
            messageId = "yandex:${track.path}",
            chatId = "yandex",
            title = track.title ?: track.name,
            subtitle = track.artist?.takeIf { it.isNotBlank() }
                ?: track.album?.takeIf { it.isNotBlank() }
                ?: "",
            avatarUri = null,
            isVoice = false,
            remoteUrl = YandexMusicRepository.downloadUrl(baseUrl, track.path),
        )
    }
    // indexOfFirst returns -1 when the path is not in the list; coercing it to 0 starts playback
    // at the first track instead. Example: with tracks [a, b, c], the path of c gives 2, and an
    // unknown path gives 0.
    val start = tracks.indexOfFirst { it.path == path }.coerceAtLeast(0)
    // The whole visible list is queued, so next and previous move through the same list the user
    // saw.
    VaskMediaPlayerController.playTracks(items, emptyMap(), start)
}

/**
 * Fixed English labels, except that the VaskPlay tab borrows its section's title so the tab and
 * the section pill read the same.
 */
private fun tabTitle(tab: MusicTab): String = when (tab) {
    MusicTab.Music -> "Music"
    MusicTab.Artists -> "Artists"
    MusicTab.Liked -> "Liked"
    MusicTab.VaskPlay -> MusicSection.VaskPlay.title
}

/** The tracks of a named entry of a section: a genre or a year. */
private fun tracksFor(library: YandexLibrary, section: MusicSection, name: String): List<YandexTrack> = when (section) {
    // Exact string equality on the genre tag; a tag that differs in case or spacing lands in no
    // list.
    MusicSection.Genre -> library.songs.filter { it.genre == name }
    // The year is compared as a string, exactly as the library stores it.
    MusicSection.Years -> library.songs.filter { it.year == name }
    else -> emptyList()
}

/** The disk folder a folder of the library stands for: the one its tracks are in. */
private fun folderPath(library: YandexLibrary, name: String): String =
    library.songs.firstOrNull { it.folder == name }?.path?.substringBeforeLast('/')?.ifEmpty { null }
        ?: if (name.startsWith("/")) name else "/$name"

/** Tracks under a top-level folder of the disk, e.g. "audiobooks" or "podcasts". */
private fun inFolder(track: YandexTrack, folder: String): Boolean =
    track.rootFolder.equals(folder, ignoreCase = true) || track.path.contains("/$folder/", ignoreCase = true)

/**
 * Uses inFolder, so a track counts when its root folder is "audiobooks" in any case, or when
 * "/audiobooks/" appears anywhere in its path, nested folders included.
 */
private fun audiobookTracks(library: YandexLibrary): List<YandexTrack> = library.songs.filter { inFolder(it, "audiobooks") }

/** The book a track of the audiobooks folder belongs to: its subfolder; null for a file at its root. */
private fun bookOf(track: YandexTrack): String? {
    // The marker is matched ignoring case, so "/Audiobooks/" counts too.
    val marker = "/audiobooks/"
    // Finds the first occurrence; text after a second "/audiobooks/" segment counts as part of the
    // book.
    val at = track.path.indexOf(marker, ignoreCase = true)
    // Example: "/Audiobooks/Dune/01.mp3" gives rest "Dune/01.mp3". Without the marker, the whole
    // path minus its leading slash is used.
    val rest = if (at >= 0) track.path.substring(at + marker.length) else track.path.removePrefix("/")
    // The first segment before a slash names the book. With no slash at all, the missing-delimiter
    // value "" is returned and turned into null. Example: "Dune/01.mp3" gives "Dune"; "intro.mp3"
    // gives null, a root file.
    return rest.substringBefore('/', "").ifEmpty { null }
}

/**
 * Groups tracks by book, keeps groups in the order their first track appears, and drops the null
 * group of root files through mapNotNull.
 */
private fun audioBooks(items: List<YandexTrack>): List<AudioBook> =
    items.groupBy { bookOf(it) }.mapNotNull { (name, tracks) -> name?.let { AudioBook(it, tracks) } }

// Key lookups are typed to give Any?; the keys they give are never null.
@Suppress("UNCHECKED_CAST")
private fun keyLookup(lookup: (Int) -> Any?): (Int) -> Any = lookup as (Int) -> Any

/**
 * Runs composable content in the given composer, as the code the Compose compiler writes for a
 * composable call does; the lambdas kept in that compiled form call their composables through it.
 */
@Suppress("UNCHECKED_CAST")
private fun runInComposer(composer: Composer, changed: Int, content: @Composable () -> Unit) =
    (content as (Composer, Int) -> Unit).invoke(composer, changed)

/**
 * A rounded pill; the selected one takes the accent background, with the background colour used
 * for its text.
 */
@Composable
private fun MusicPill(text: String, selected: Boolean, onClick: () -> Unit) {
    // clip comes before background so the fill is rounded. clickable comes before padding so the
    // padded area is also tappable.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) VaskColors.accentBlue else VaskColors.cardBackground)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
    ) {
        Text(
            text = text,
            color = if (selected) VaskColors.background else VaskColors.primaryText,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/** Shown while the library has not come yet, or with a retry when it could not be loaded. */
@Composable
private fun LibraryPending(loading: Boolean, onRetry: () -> Unit) {
    // The spinner shows while loading; otherwise the unreachable message and a retry. Callers that
    // pass loading=true with an empty retry never show the button.
    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        if (loading) {
            CircularProgressIndicator(color = VaskColors.accentBlue)
        } else {
            VaskEmptyState(VaskIcons.LibraryMusic, stringResource(R.string.yandex_music_unreachable))
            TextButton(onClick = onRetry) { Text("Retry") }
        }
    }
}

/** The Music tab: the section pills, then the chosen section of the library. */
@Composable
private fun MusicTabContent(
    library: YandexLibrary?,
    loading: Boolean,
    failed: Boolean,
    selectedSection: MusicSection,
    navigateToPlaylists: () -> Unit,
    onSection: (MusicSection) -> Unit,
    onSelect: (String) -> Unit,
    onOpenDir: (String) -> Unit,
    artCache: SnapshotStateMap<String, Bitmap?>,
    baseUrl: String,
    token: String,
    context: Context,
    onPlay: (List<YandexTrack>, String) -> Unit,
    onRetry: () -> Unit,
    onOpenBook: (String) -> Unit,
) {
    // Section pills on top and the chosen section below, both inside one full-size column.
    Column(Modifier.fillMaxSize()) {
        // Every section gets a pill, Playlists included.
        val sections = MusicSection.entries
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Items are addressed by index. The key lambda given here returns the section's name,
            // which is unique per enum entry, so each pill keeps its own item identity; keyLookup
            // only casts the key function to a non-null result.
            items(
                sections.size,
                key = keyLookup(
                    VaskMusicLibraryScreenMusicTabContentLambdaLambdaLambdaInlinedItemsDefaultClosure119x110x109x2(
                        { (it as MusicSection).name },
                        sections,
                    ),
                ),
                contentType = VaskMusicLibraryScreenMusicTabContentLambdaLambdaLambdaInlinedItemsDefaultClosure119x110x109x3(
                    VaskMusicLibraryScreenMusicTabContentLambdaLambdaLambdaInlinedItemsDefaultClosure119x110x109x1,
                    sections,
                ),
            ) { index ->
                val item = sections[index]
                // A section pill is highlighted when it equals selectedSection, which the screen
                // keeps across tab switches.
                MusicPill(
                    item.title,
                    selected = item == selectedSection,
                    onClick = remember(item, navigateToPlaylists, onSection) {
                        // The click handler is built from the section and both callbacks. It is
                        // rebuilt only when one of those three changes.
                        VaskMusicLibraryScreenMusicTabContentClosure2x1x1x1x1x1(item, navigateToPlaylists, onSection)
                    },
                )
            }
        }
        // This check comes before the library check, so the home appears even while the library is
        // missing or failed.
        if (selectedSection == MusicSection.VaskPlay) {
            // The home does not need the library.
            VaskPlaySection(artCache, baseUrl, token, context, onPlay)
        } else if (library == null) {
            // The spinner shows only while a fetch runs with no failure recorded; otherwise the
            // retry shows.
            LibraryPending(loading && !failed, onRetry)
        } else {
            // The section is drawn through its recompose callback, which redraws it with the
            // arguments it holds.
            VaskMusicLibraryScreenLambda19(
                library, selectedSection, onSelect, onOpenDir, artCache, baseUrl, token, context,
                onPlay, onRetry, onOpenBook, 0, 0, 0,
            ).invoke(currentComposer, 0)
        }
    }
}

/** One section of the library: a track list, a named list, or the audiobooks. */
@Composable
private fun MusicLibraryContent(
    library: YandexLibrary,
    section: MusicSection,
    onSelect: (String) -> Unit,
    onOpenDir: (String) -> Unit,
    artCache: SnapshotStateMap<String, Bitmap?>,
    baseUrl: String,
    token: String,
    context: Context,
    onPlay: (List<YandexTrack>, String) -> Unit,
    onRetry: () -> Unit,
    onOpenBook: (String) -> Unit,
) {
    // Covers every MusicSection entry, so a new entry must get a branch here.
    when (section) {
        MusicSection.VaskPlay -> VaskPlaySection(artCache, baseUrl, token, context, onPlay)
        // Songs and Recents pass onRetry, so an empty list offers a retry and not just a message.
        MusicSection.Songs -> TrackList(library.songs, artCache, baseUrl, token, context, onPlay, onRetry)
        MusicSection.Recents -> TrackList(library.recents, artCache, baseUrl, token, context, onPlay, onRetry)
        // Library folders open in the disk browser as a one-folder stack. folderPath takes the
        // parent path of the first song in that folder, else the name with a leading slash.
        // Example: a song at "/Music/Rock/a.mp3" with folder "Rock" gives "/Music/Rock"; with no
        // such song, "Rock" becomes "/Rock".
        MusicSection.Playlist -> NamedList(library.playlists, Icons.Filled.Folder) { onOpenDir(folderPath(library, it)) }
        // Genres and years reach the screen's onSelect, which builds the detail list through
        // tracksFor.
        MusicSection.Genre -> NamedList(library.genres, Icons.Filled.Category, onSelect)
        MusicSection.Years -> NamedList(library.years, Icons.Filled.CalendarMonth, onSelect)
        // Podcasts are picked by the same folder rule as audiobooks, with "podcasts" as the folder
        // name.
        MusicSection.Podcasts -> TrackList(library.songs.filter { inFolder(it, "podcasts") }, artCache, baseUrl, token, context, onPlay, onRetry)
        // The audiobook tracks are passed to VaskMusicLibraryScreenLambda8, which is then invoked
        // with the current composer and 0.
        MusicSection.Audiobooks ->
            VaskMusicLibraryScreenLambda8(audiobookTracks(library), artCache, baseUrl, token, context, onPlay, onOpenBook, 0)
                .invoke(currentComposer, 0)
        // Playlists opens its own screen and is never the selected section.
        MusicSection.Playlists -> Unit
    }
}

/** Redraws [MusicLibraryContent] in [composer]; the Int flags are the compiler's change and default masks. */
internal fun musicLibraryContentRecompose(
    library: YandexLibrary,
    section: MusicSection,
    onSelect: (String) -> Unit,
    onOpenDir: (String) -> Unit,
    artCache: SnapshotStateMap<String, Bitmap?>,
    baseUrl: String,
    token: String,
    context: Context,
    onPlay: (List<YandexTrack>, String) -> Unit,
    onRetry: () -> Unit,
    onOpenBook: (String) -> Unit,
    changed: Int,
    changed1: Int,
    defaults: Int,
    composer: Composer,
    force: Int,
) = runInComposer(composer, force) {
    // Draws MusicLibraryContent through runInComposer, with force as the change value passed to
    // it.
    MusicLibraryContent(library, section, onSelect, onOpenDir, artCache, baseUrl, token, context, onPlay, onRetry, onOpenBook)
}

/** A list of names with their track counts (folders, genres, years, artists). */
@Composable
private fun NamedList(items: List<YandexNamedCount>, icon: ImageVector, onDetail: (String) -> Unit) {
    // An empty list shows a message and returns early, so no LazyColumn is created.
    if (items.isEmpty()) {
        VaskEmptyState(icon, stringResource(R.string.yandex_music_nothing_found))
        return
    }
    // A full-size list that leaves 96 dp of padding below its last row.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 96.dp)) {
        // Each row is keyed by its name. LazyColumn rejects duplicate keys, so names in one list
        // must be unique. Rows are drawn by NamedListItem with the list, the callback and the
        // icon, applied to the item scope and index.
        items(
            items.size,
            key = NamedListKey({ it.name }, items),
            contentType = NamedListContentType(NamedListNoKey, items),
        ) { index ->
            NamedListItem(items, onDetail, icon)(this, index)
        }
    }
}

/** Tracks in a list; a tap plays the list from that track. */
@Composable
private fun TrackList(
    tracks: List<YandexTrack>,
    artCache: SnapshotStateMap<String, Bitmap?>,
    baseUrl: String,
    token: String,
    context: Context,
    onPlay: (List<YandexTrack>, String) -> Unit,
    onRetry: (() -> Unit)? = null,
) {
    // Retry appears only when the caller passed onRetry; LikedTracks and detail lists leave it
    // null.
    if (tracks.isEmpty()) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            VaskEmptyState(Icons.Filled.MusicNote, stringResource(R.string.yandex_music_nothing_found))
            if (onRetry != null) TextButton(onClick = onRetry) { Text("Retry") }
        }
        return
    }
    // Captures the whole list, so a tap queues all of it and starts at the tapped path.
    val playFrom: (String) -> Unit = { path -> onPlay(tracks, path) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 96.dp)) {
        // Rows are keyed by track path, so the same path may appear only once in a list.
        items(
            tracks.size,
            key = VaskMusicLibraryScreenTrackListLambdaLambdaInlinedItemsDefaultClosure153x152x2({ (it as YandexTrack).path }, tracks),
            contentType = VaskMusicLibraryScreenTrackListLambdaLambdaInlinedItemsDefaultClosure153x152x3(
                VaskMusicLibraryScreenTrackListLambdaLambdaInlinedItemsDefaultClosure153x152x1,
                tracks,
            ),
        ) { index ->
            VaskMusicLibraryScreenTrackListLambdaLambdaInlinedItemsDefaultClosure153x152x4(
                tracks, artCache, baseUrl, token, context, playFrom,
            )(this, index)
        }
    }
}

/** One track: its cover, title and artist, and a mark while it is the one playing. */
@Composable
internal fun TrackRow(
    track: YandexTrack,
    artCache: SnapshotStateMap<String, Bitmap?>,
    baseUrl: String,
    token: String,
    context: Context,
    onClick: () -> Unit,
) {
    // Compares against the messageId form that playYandexTracks builds, so only Disk tracks queued
    // from this screen are marked.
    val playing = VaskMediaPlayerController.currentItem?.messageId == "yandex:${track.path}"
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Covers in list rows are 44 dp.
        TrackCover(track, artCache, baseUrl, token, context, 44.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                track.title ?: track.name,
                color = if (playing) VaskColors.accentBlue else VaskColors.primaryText,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The subtitle is artist, else album, else folder, skipping blank values; when all are
            // blank the line is left out. Example: artist "" and album "Live" give "Live".
            val subtitle = track.artist?.takeIf { it.isNotBlank() } ?: track.album?.takeIf { it.isNotBlank() } ?: track.folder
            if (!subtitle.isNullOrBlank()) {
                Text(subtitle, color = VaskColors.secondaryText, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // A small speaker icon marks the row that is playing.
        if (playing) {
            Icon(Icons.AutoMirrored.Filled.VolumeUp, contentDescription = stringResource(R.string.playing), tint = VaskColors.accentBlue, modifier = Modifier.size(18.dp))
        }
    }
}

/** [TrackRow] drawn in [composer], for the item lambdas kept in their compiled form. */
@JvmName("TrackRowInComposer")
internal fun TrackRow(
    track: YandexTrack,
    artCache: SnapshotStateMap<String, Bitmap?>,
    baseUrl: String,
    token: String,
    context: Context,
    onClick: () -> Unit,
    composer: Composer,
    changed: Int,
) = runInComposer(composer, changed) { TrackRow(track, artCache, baseUrl, token, context, onClick) }

/** A track's cover from the backend, kept in [artCache] by path; a note icon until it comes or without one. */
@Composable
private fun TrackCover(
    track: YandexTrack,
    artCache: SnapshotStateMap<String, Bitmap?>,
    baseUrl: String,
    token: String,
    context: Context,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    // Keyed by path, so a reused row fetches again when its track changes. Nothing is fetched for
    // tracks without a cover or for paths already in the map. A null result is stored as well, so
    // a failed fetch is not repeated while the map lives.
    LaunchedEffect(track.path) {
        if (track.hasCover && !artCache.containsKey(track.path)) {
            artCache[track.path] = runCatching { YandexMusicRepository.fetchCover(context, baseUrl, token, track.path) }.getOrNull()
        }
    }
    // Read from the state map, so the row recomposes when its entry arrives.
    val bmp = artCache[track.path]
    Box(
        modifier = modifier.size(size).clip(RoundedCornerShape(8.dp)).background(VaskColors.cardBackground),
        contentAlignment = Alignment.Center,
    ) {
        // A missing bitmap shows a note icon at half the box size, for example 22 dp in a 44 dp
        // box.
        if (bmp != null) {
            Image(bmp.asImageBitmap(), contentDescription = null, modifier = Modifier.size(size), contentScale = ContentScale.Crop)
        } else {
            Icon(Icons.Filled.MusicNote, contentDescription = null, modifier = Modifier.size(size / 2), tint = VaskColors.secondaryText)
        }
    }
}

/** A disk folder of the library: its subfolders, which open, and its audio files, which play. */
@Composable
private fun DiskFolderBrowser(
    dir: String,
    artCache: SnapshotStateMap<String, Bitmap?>,
    baseUrl: String,
    token: String,
    context: Context,
    onOpenDir: (String) -> Unit,
    onPlay: (List<YandexTrack>, String) -> Unit,
) {
    // null means not loaded yet. The value is remembered per dir, so opening or closing a folder
    // resets it and shows the spinner again.
    var listing by remember(dir) { mutableStateOf<List<YandexMusicRepository.DiskItem>?>(null) }
    LaunchedEffect(dir) {
        // Any failure becomes an empty list, so an unreachable folder and an empty one both show
        // "nothing found".
        listing = runCatching { YandexMusicRepository.fetchFolderList(baseUrl, token, dir) }.getOrDefault(emptyList())
    }
    val items = listing
    if (items == null) {
        // The spinner has a no-op retry; it is replaced once the listing arrives.
        LibraryPending(loading = true, onRetry = {})
        return
    }
    // Reached both for an empty folder and for a failed fetch.
    if (items.isEmpty()) {
        VaskEmptyState(Icons.Filled.Folder, stringResource(R.string.yandex_music_nothing_found))
        return
    }
    // Folders are listed first, in the order the backend gave them.
    val dirs = items.filter { it.isDir }
    // Files of the folder as tracks; the backend tells nothing more about them here.
    val tracks = items.filterNot { it.isDir }.map { file ->
        YandexTrack(
            path = file.path,
            name = file.name,
            folder = dir,
            size = file.size,
            modified = null,
            title = file.name.substringBeforeLast('.'),
            artist = null,
            album = null,
            genre = null,
            year = null,
            hasCover = false,
        )
    }
    // Two item groups share one list: folder rows first, then file rows. Both are keyed by path,
    // and a folder and a file in one listing do not share a path.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 96.dp)) {
        items(
            dirs.size,
            key = keyLookup(VaskMusicLibraryScreenDiskFolderBrowserLambdaLambdaInlinedItemsDefaultClosure198x197x2({ it.path }, dirs)),
            contentType = VaskMusicLibraryScreenDiskFolderBrowserLambdaLambdaInlinedItemsDefaultClosure198x197x3(
                VaskMusicLibraryScreenDiskFolderBrowserLambdaLambdaInlinedItemsDefaultClosure198x197x1,
                dirs,
            ),
        ) { index ->
            VaskMusicLibraryScreenDiskFolderBrowserLambdaLambdaInlinedItemsDefaultClosure198x197x4(dirs, onOpenDir)(this, index)
        }
        // File rows are built from the file list, passed twice, and from onPlay; a file row plays
        // the folder's files.
        items(
            tracks.size,
            key = keyLookup(
                VaskMusicLibraryScreenDiskFolderBrowserLambdaLambdaInlinedItemsDefaultClosure198x197x6({ (it as YandexTrack).path }, tracks),
            ),
            contentType = VaskMusicLibraryScreenDiskFolderBrowserLambdaLambdaInlinedItemsDefaultClosure198x197x7(
                VaskMusicLibraryScreenDiskFolderBrowserLambdaLambdaInlinedItemsDefaultClosure198x197x5,
                tracks,
            ),
        ) { index ->
            VaskMusicLibraryScreenDiskFolderBrowserLambdaLambdaInlinedItemsDefaultClosure198x197x8(
                tracks, artCache, baseUrl, token, context, onPlay, tracks,
            )(this, index)
        }
    }
}

/** The audiobooks folder: files at its root, which play, then its books, which open. */
@Composable
private fun AudiobooksSection(
    items: List<YandexTrack>,
    artCache: SnapshotStateMap<String, Bitmap?>,
    baseUrl: String,
    token: String,
    context: Context,
    onPlay: (List<YandexTrack>, String) -> Unit,
    onOpenBook: (String) -> Unit,
) {
    // The empty check covers the whole folder, root files and books together.
    if (items.isEmpty()) {
        VaskEmptyState(Icons.Filled.Folder, stringResource(R.string.yandex_music_nothing_found))
        return
    }
    // Files directly in the audiobooks folder have no book name.
    val rootFiles = items.filter { bookOf(it) == null }
    // With no root files, the list is built from the grouped books alone. Otherwise
    // VaskMusicLibraryScreenLambda9 receives both the full list and the root files.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 96.dp),
        content = if (rootFiles.isEmpty()) {
            VaskMusicLibraryScreenLambda6(audioBooks(items), artCache, baseUrl, token, context, onOpenBook)
        } else {
            VaskMusicLibraryScreenLambda9(items, rootFiles, artCache, baseUrl, token, context, onPlay, onOpenBook)
        },
    )
}

/** Redraws [AudiobooksSection] in [composer]; [changed] is the compiler's change mask. */
internal fun audiobooksSectionRecompose(
    items: List<YandexTrack>,
    artCache: SnapshotStateMap<String, Bitmap?>,
    baseUrl: String,
    token: String,
    context: Context,
    onPlay: (List<YandexTrack>, String) -> Unit,
    onOpenBook: (String) -> Unit,
    changed: Int,
    composer: Composer,
    force: Int,
) = runInComposer(composer, force) {
    // Draws AudiobooksSection through runInComposer, with force as the change value.
    AudiobooksSection(items, artCache, baseUrl, token, context, onPlay, onOpenBook)
}

/** Rows of the audiobooks folder: its root files, then its books. */
internal fun audiobooksSectionContent(
    items: List<YandexTrack>,
    rootFiles: List<YandexTrack>,
    artCache: SnapshotStateMap<String, Bitmap?>,
    baseUrl: String,
    token: String,
    context: Context,
    onPlay: (List<YandexTrack>, String) -> Unit,
    onOpenBook: (String) -> Unit,
    scope: LazyListScope,
) {
    // Root files come first, keyed by path. Each row builder is invoked with the item scope, the
    // index, the current composer and 0.
    scope.items(
        rootFiles.size,
        key = keyLookup(VaskMusicLibraryScreenAudiobooksSectionLambdaLambdaInlinedItemsDefaultClosure131x130x2({ it.path }, rootFiles)),
        contentType = VaskMusicLibraryScreenAudiobooksSectionLambdaLambdaInlinedItemsDefaultClosure131x130x3(
            VaskMusicLibraryScreenAudiobooksSectionLambdaLambdaInlinedItemsDefaultClosure131x130x1,
            rootFiles,
        ),
    ) { index ->
        VaskMusicLibraryScreenAudiobooksSectionLambdaLambdaInlinedItemsDefaultClosure131x130x4(
            rootFiles, artCache, baseUrl, token, context, onPlay, rootFiles,
        ).invoke(this, index, currentComposer, 0)
    }
    // The books follow in the same scope, grouped again from all items, so root files are never
    // counted as a book.
    audiobookListContent(audioBooks(items), artCache, baseUrl, token, context, onOpenBook, scope)
}

/** Rows of the books of the audiobooks folder, each with its track count. */
internal fun audiobookListContent(
    items: List<AudioBook>,
    artCache: SnapshotStateMap<String, Bitmap?>,
    baseUrl: String,
    token: String,
    context: Context,
    onOpenBook: (String) -> Unit,
    scope: LazyListScope,
) {
    // Book rows are keyed by name. groupBy yields each name once, so the keys are unique.
    scope.items(
        items.size,
        key = keyLookup(VaskMusicLibraryScreenAudiobooksSectionLambdaLambdaInlinedItemsDefaultClosure131x130x6({ it.name }, items)),
        contentType = VaskMusicLibraryScreenAudiobooksSectionLambdaLambdaInlinedItemsDefaultClosure131x130x7(
            VaskMusicLibraryScreenAudiobooksSectionLambdaLambdaInlinedItemsDefaultClosure131x130x5,
            items,
        ),
        itemContent = VaskMusicLibraryScreenAudiobooksSectionLambdaLambdaInlinedItemsDefaultClosure131x130x8(items, onOpenBook),
    )
}

/** The VaskPlay home: the backend's sections, each a row of tracks or of collections. */
@Composable
private fun VaskPlaySection(
    artCache: SnapshotStateMap<String, Bitmap?>,
    baseUrl: String,
    token: String,
    context: Context,
    onPlay: (List<YandexTrack>, String) -> Unit,
) {
    // The cached home shows at once; a fresh one from the backend replaces and is cached.
    var sections by remember { mutableStateOf(YandexMusicRepository.cachedHome(context)) }
    // Tells "not fetched yet" apart from "fetched and nothing came", choosing between the spinner
    // and the empty message.
    var fetched by remember { mutableStateOf(false) }
    // Runs each time the home enters composition. Switching tabs or sections removes it, so the
    // home fetches again on return.
    LaunchedEffect(Unit) {
        // A null or empty result leaves the cached sections on screen and the cache file
        // unchanged.
        val fresh = fetchSections(baseUrl, token)
        if (!fresh.isNullOrEmpty()) {
            sections = fresh
            withContext(Dispatchers.IO) { YandexMusicRepository.saveHomeCache(context, fresh) }
        }
        fetched = true
    }
    val list = sections
    // With nothing to show, a spinner appears until the first fetch has ended, then "nothing
    // found".
    if (list.isNullOrEmpty()) {
        if (!fetched) LibraryPending(loading = true, onRetry = {})
        else VaskEmptyState(VaskIcons.LibraryMusic, stringResource(R.string.yandex_music_nothing_found))
        return
    }
    // Plays the collection from its first track; a collection with no tracks does nothing.
    val onOpenCollection: (YandexMusicRepository.YandexHomeCollection) -> Unit = { collection ->
        collection.tracks.firstOrNull()?.let { onPlay(collection.tracks, it.path) }
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(top = 8.dp, bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Keys are built from the section index ("section:i", "collections:i:row", "tracks:i"), so
        // they stay unique even when titles repeat.
        list.forEachIndexed { sectionIndex, section ->
            item(key = "section:$sectionIndex") {
                // Each section starts with a header item built from the section.
                VaskMusicLibraryScreenVaskPlaySectionClosure2x1x1x1(section)(this)
            }
            // Collections take precedence: a section with both collections and tracks shows only
            // the collections.
            val collections = section.collections
            if (!collections.isNullOrEmpty()) {
                // Two collection cards a row.
                val rows = collections.chunked(2).withIndex().toList()
                // Example: five collections give chunked(2) rows of 2, 2 and 1, keyed
                // "collections:i:0" to "collections:i:2". A row's content uses the chunk value,
                // and a tap on a card opens that collection.
                items(
                    rows.size,
                    key = VaskMusicLibraryScreenVaskPlaySectionInvokeLambdaLambdaInlinedItemsDefaultClosure2x1x1x3x4x3x2(
                        { "collections:$sectionIndex:${(it as IndexedValue<*>).index}" },
                        rows,
                    ),
                    contentType = VaskMusicLibraryScreenVaskPlaySectionInvokeLambdaLambdaInlinedItemsDefaultClosure2x1x1x3x4x3x3(
                        VaskMusicLibraryScreenVaskPlaySectionInvokeLambdaLambdaInlinedItemsDefaultClosure2x1x1x3x4x3x1,
                        rows,
                    ),
                ) { index ->
                    VaskMusicLibraryScreenVaskPlaySectionClosure2x1x1x2x1(
                        rows[index].value, artCache, baseUrl, token, context, onOpenCollection,
                    )(this)
                }
            } else if (section.tracks.isNotEmpty()) {
                // Tracks appear only when the section has no collections, all in one item.
                item(key = "tracks:$sectionIndex") {
                    VaskMusicLibraryScreenVaskPlaySectionClosure2x1x1x3(section, artCache, baseUrl, token, context, onPlay)(this)
                }
            }
        }
    }
}

/** A track of a home section as a poster: the cover over its title and artist. */
@Composable
internal fun HomePosterCard(
    track: YandexTrack,
    mix: Boolean,
    artCache: SnapshotStateMap<String, Bitmap?>,
    baseUrl: String,
    token: String,
    context: Context,
    onClick: () -> Unit,
) {
    // The column and the cover share the 132 dp width, so titles wrap to the poster width.
    Column(Modifier.width(132.dp).clickable(onClick = onClick)) {
        TrackCover(track, artCache, baseUrl, token, context, 132.dp)
        Text(
            track.title ?: track.name,
            color = VaskColors.primaryText,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 6.dp),
        )
        // A mix names the artist of each track; other sections show the album first.
        val subtitle = if (mix) track.artist ?: track.album else track.album ?: track.artist
        // Null and blank subtitles are both hidden.
        if (!subtitle.isNullOrBlank()) {
            Text(subtitle, color = VaskColors.secondaryText, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** A collection of a home section as a card: its first cover, title and subtitle. */
@Composable
internal fun MixCollectionCard(
    collection: YandexMusicRepository.YandexHomeCollection,
    artCache: SnapshotStateMap<String, Bitmap?>,
    baseUrl: String,
    token: String,
    context: Context,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The whole card is the tap target; it is clipped to 12 dp corners before the fill.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(VaskColors.cardBackground)
            .clickable(onClick = onClick)
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Prefers a track that has a cover, else the first track, whose TrackCover then shows the
        // note icon. An empty collection draws no cover box.
        val cover = collection.tracks.firstOrNull { it.hasCover } ?: collection.tracks.firstOrNull()
        // The cover box is 44 dp, the same as in list rows.
        if (cover != null) TrackCover(cover, artCache, baseUrl, token, context, 44.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(collection.title, color = VaskColors.primaryText, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The backend subtitle wins. Otherwise a plural string is picked from the count: 1
            // uses track_count_one, 3 uses track_count_many, with the count passed as the format
            // argument.
            Text(
                collection.subtitle ?: stringResource(
                    if (collection.tracks.size == 1) R.string.track_count_one else R.string.track_count_many,
                    collection.tracks.size,
                ),
                color = VaskColors.secondaryText,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** The liked Disk tracks, synced with the backend; likes are set from the player. */
@Composable
private fun LikedTracks(
    library: YandexLibrary?,
    artCache: SnapshotStateMap<String, Bitmap?>,
    baseUrl: String,
    token: String,
    context: Context,
    onPlay: (List<YandexTrack>, String) -> Unit,
) {
    // Starts with the liked paths stored on the device, so the list shows before the backend
    // answers.
    var paths by remember { mutableStateOf(VaskLikeStore.localPaths(context)) }
    // Runs once per entry into composition; the synced paths replace the local ones.
    LaunchedEffect(Unit) { paths = VaskLikeStore.sync(context, baseUrl, token) }
    // Both sides go through VaskLikeStore.nfc, so a liked path and a library path that are equal
    // after that mapping match. A null library gives an empty map.
    val byPath = library?.songs?.associateBy { VaskLikeStore.nfc(it.path) }.orEmpty()
    // Duplicates after nfc keep the first path. A path missing from the library becomes a bare
    // track: "/Music/Song.mp3" gets name "Song.mp3" and title "Song".
    val tracks = paths.distinctBy { VaskLikeStore.nfc(it) }.map { path ->
        byPath[VaskLikeStore.nfc(path)] ?: YandexTrack(
            path = path,
            name = path.substringAfterLast('/'),
            folder = null,
            size = null,
            modified = null,
            title = path.substringAfterLast('/').substringBeforeLast('.'),
            artist = null,
            album = null,
            genre = null,
            year = null,
            hasCover = true,
        )
    }
    // No retry here: an empty liked list only shows the message.
    TrackList(tracks, artCache, baseUrl, token, context, onPlay)
}

/**
 * The personal uploads kept by the backend (`library/tracks`): upload an audio file, import the
 * audio of the chats, play or delete a track.
 */
@Composable
private fun UploadsSection(store: VaskLocalDataStore) {
    // Reads and mutates the store's library state; this composable holds only the local error and
    // upload flags.
    val context = LocalContext.current
    var errorText by remember { mutableStateOf<String?>(null) }
    var uploading by remember { mutableStateOf(false) }
    // Refreshes the list once on entry, without importing chat audio first.
    LaunchedEffect(Unit) { store.refreshLibrary(importFirst = false) }
    // A null uri, from a cancelled picker, is ignored.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) {
            // The display name comes from the provider, with fallbacks described at displayName.
            val name = displayName(context, uri)
            // When the resolver reports no MIME type, "audio/mpeg" is sent.
            val type = context.contentResolver.getType(uri) ?: "audio/mpeg"
            // Disables the upload button until the callback runs, so only one upload runs at a
            // time from this screen.
            uploading = true
            errorText = null
            // The callback gives a string resource id on failure, or null on success; only a
            // success triggers a refresh.
            store.uploadLibraryTrack(uri, name, type) { error ->
                uploading = false
                errorText = error?.let { context.getString(it) }
                if (error == null) store.refreshLibrary(importFirst = false)
            }
        }
    }
    // Read from the store on each composition.
    val tracks = store.libraryTracks
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 96.dp)) {
        item {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The picker is limited to audio MIME types.
                Button(onClick = { picker.launch(arrayOf("audio/*")) }, enabled = !uploading) { Text("Upload") }
                // Refreshes the list after asking the store to import chat audio first.
                TextButton(onClick = { store.refreshLibrary(importFirst = true) }) { Text("Import from chats") }
            }
        }
        (errorText ?: store.libraryErrorRes?.let { context.getString(it) })?.let { text ->
            item { Text(text, color = VaskColors.destructiveRed, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp)) }
        }
        // One progress bar covers both an upload in progress and a store refresh.
        if (uploading || store.libraryLoading) {
            item { LinearProgressIndicator(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) }
        }
        // The empty message waits until loading ends, so it does not flash during the first
        // refresh.
        if (tracks.isEmpty() && !store.libraryLoading) {
            item { VaskEmptyState(VaskIcons.LibraryMusic, "No uploads") }
        }
        // Rows are keyed by track id. A tap queues every upload from this one; a failed delete
        // sets a local message shown above the list.
        items(tracks, key = { it.id }) { track ->
            UploadRow(
                store = store,
                track = track,
                onPlay = { playUploads(store, tracks, track) },
                onDelete = { store.deleteLibraryTrack(track.id) { ok -> if (!ok) errorText = "Could not delete the track" } },
            )
        }
    }
}

@Composable
private fun UploadRow(store: VaskLocalDataStore, track: VaskLibraryTrackDto, onPlay: () -> Unit, onDelete: () -> Unit) {
    // Remembered per track id, so a reused row starts without the previous row's cover.
    var cover by remember(track.id) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(track.id) {
        // Tracks without a cover never ask the store; the loaded bitmap arrives through the
        // callback.
        if (track.hasCover) store.loadLibraryCover(track.id) { cover = it }
    }
    // Uploads are matched by libraryId, which playUploads sets, not by messageId.
    val playing = VaskMediaPlayerController.currentItem?.libraryId == track.id
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onPlay).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(44.dp).clip(RoundedCornerShape(8.dp)).background(VaskColors.cardBackground),
            contentAlignment = Alignment.Center,
        ) {
            val bmp = cover
            if (bmp != null) {
                Image(bmp.asImageBitmap(), contentDescription = null, modifier = Modifier.size(44.dp), contentScale = ContentScale.Crop)
            } else {
                Icon(Icons.Filled.MusicNote, contentDescription = null, modifier = Modifier.size(22.dp), tint = VaskColors.secondaryText)
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                track.title,
                color = if (playing) VaskColors.accentBlue else VaskColors.primaryText,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The subtitle joins the artist with the duration in whole seconds (durationMs / 1000,
            // rounded down), using " · " between them. Example: artist "A" and 185000 ms give "A ·
            // " followed by durationText(185). A duration of 0 or less is left out.
            val subtitle = listOfNotNull(track.artist, durationText(track.durationMs / 1000).takeIf { track.durationMs > 0 })
                .joinToString(" · ")
            if (subtitle.isNotBlank()) Text(subtitle, color = VaskColors.secondaryText, fontSize = 13.sp, maxLines = 1)
        }
        // The delete button sits beside the row's own click area; the store call and its failure
        // message live in the onDelete callback.
        IconButton(onClick = onDelete) {
            Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.delete), tint = VaskColors.secondaryText)
        }
    }
}

/** Queues the uploads from [track]; a track not on the device yet is downloaded by the controller. */
private fun playUploads(store: VaskLocalDataStore, tracks: List<VaskLibraryTrackDto>, track: VaskLibraryTrackDto) {
    // Every upload is queued with the local uri the store reports for its id and file name.
    // messageId "library:" plus id and libraryId identify the item; UploadRow compares against
    // libraryId.
    val items = tracks.map { t ->
        VaskMediaItem(
            uri = store.libraryTrackLocalUri(t.id, t.fileName),
            messageId = "library:${t.id}",
            chatId = "library",
            title = t.title,
            subtitle = t.artist ?: t.album ?: "",
            avatarUri = null,
            isVoice = false,
            durationMs = t.durationMs,
            libraryId = t.id,
            libraryFileName = t.fileName,
        )
    }
    // indexOf relies on equality of the track object; if the track is missing, -1 is coerced to 0
    // and playback starts at the first upload.
    VaskMediaPlayerController.playTracks(items, emptyMap(), tracks.indexOf(track).coerceAtLeast(0))
}

/** The file name a document provider gives for [uri], or its last path segment. */
private fun displayName(context: Context, uri: Uri): String =
    runCatching {
        // Asks the provider for the display name only. `use` closes the cursor. A null cursor, an
        // empty result, or any exception falls back to the uri's last path segment, then to
        // "track".
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }.getOrNull() ?: uri.lastPathSegment ?: "track"
