/*
 * Implements the YouTube part of the app on top of the backend's YouTube endpoints: a tabbed list
 * screen (search with a saved term history, watch history with resume points, channel
 * subscriptions with their feed, account linking through a sign-in WebView) and a player screen.
 * The player screen first loads the video's info, then tries native playback in the shared
 * ExoPlayer from a stream plan, and falls back to the youtube.com page in the shared WebView when
 * no plan can be built. The screens share state through Compose MutableStates they own, through
 * VaskVideoMedia.loadedId (the video already loaded into the player or page), and through the
 * search history kept as a JSON array in private SharedPreferences. The handleYouTube functions
 * take those states untyped and cast them back, so each caller must pass states of the matching
 * types. Network calls run on Dispatchers.IO or a plain thread, and player calls made from
 * coroutines are moved to Dispatchers.Main.
 */
package com.lorranex.android.media

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.SmartDisplay
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import coil.compose.AsyncImage
import com.lorranex.android.R
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.network.YoutubeChannel
import com.lorranex.android.network.YoutubePlayback
import com.lorranex.android.network.YoutubeRepository
import com.lorranex.android.network.YoutubeSearchItem
import com.lorranex.android.network.YoutubeVideoInfo
import com.lorranex.android.network.YoutubeWatchEntry
import com.lorranex.android.ui.VaskAvatar
import com.lorranex.android.ui.VaskCard
import com.lorranex.android.ui.VaskCircleButton
import com.lorranex.android.ui.VaskColors
import com.lorranex.android.ui.VaskEmptyState
import com.lorranex.android.ui.VaskListDetailScreen
import com.lorranex.android.ui.VaskLiveLog
import com.lorranex.android.ui.VaskSearchField
import com.lorranex.android.ui.durationText
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Base of the YouTube endpoints: YoutubeRepository appends `youtube/...` to it, and the backend
 * serves them next to the other media endpoints, so it is the backend client's base URL.
 */
internal fun youtubeApiBase(store: VaskLocalDataStore): String = store.backendClient().baseUrl()

/**
 * Name of the preferences file. Both the list screen and the player screen open it in
 * MODE_PRIVATE, so they read and write the same search history.
 */
private const val YOUTUBE_PREFS = "vask_youtube"
/**
 * Key under which the history is stored, as the string form of a JSON array.
 */
private const val YOUTUBE_HISTORY_KEY = "searchHistory"
/**
 * Cap on saved terms: after a 21st distinct term is searched, the oldest one, at the end of the
 * list, is dropped.
 */
private const val YOUTUBE_HISTORY_LIMIT = 20
/**
 * Base of the mobile watch page loaded by the web player; youtubeWatchUrl appends the encoded id
 * and an optional start time.
 */
private const val YOUTUBE_WATCH_URL = "https://m.youtube.com/watch?v="
/**
 * Base of the link handed to the share sheet; the video id is appended without encoding.
 */
private const val YOUTUBE_SHARE_URL = "https://www.youtube.com/watch?v="
/**
 * Site whose cookies are read from the app-wide CookieManager after sign-in and sent to the
 * backend.
 */
private const val YOUTUBE_COOKIE_URL = "https://www.youtube.com"
/**
 * Sign-in page opened in the login dialog; its continue parameter sends the finished session back
 * to the YouTube home page, so the cookies end up on the site read on Done.
 */
private const val YOUTUBE_LOGIN_URL =
    "https://accounts.google.com/ServiceLogin?service=youtube&continue=https%3A%2F%2Fwww.youtube.com%2F"

/** Search terms, newest first, kept as a JSON array in the YouTube preferences. */
internal fun loadYoutubeHistory(prefs: SharedPreferences): List<String> = runCatching {
    // A missing key falls back to an empty array. Malformed JSON throws, and the surrounding
    // runCatching turns that into an empty history rather than a crash.
    val array = JSONArray(prefs.getString(YOUTUBE_HISTORY_KEY, null) ?: "[]")
    (0 until array.length()).map { array.optString(it) }.filter { it.isNotBlank() }
}.getOrDefault(emptyList())

/**
 * Replaces the whole stored array, so callers must pass the full list already ordered and capped.
 * apply() writes in the background and does not report failure.
 */
internal fun saveYoutubeHistory(prefs: SharedPreferences, history: List<String>) {
    prefs.edit().putString(YOUTUBE_HISTORY_KEY, JSONArray(history).toString()).apply()
}

/** The icon of the clear-history button at the end of the history chips. */
internal val youtubeClearHistoryIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.close), tint = VaskColors.secondaryText)
}

/** "950", "12K", "1.2M": counts shortened with the given thousand and million labels. */
internal fun youtubeCompactCount(count: Long, thousandLabel: String, millionLabel: String): String {
    // Below 10 keeps one decimal and strips a trailing ".0"; from 10 up the value is truncated.
    // Examples: 1_200 gives "1.2K", 1_000 gives "1K", 12_900 gives "12K", and 9_960 rounds to
    // "10.0", which becomes "10K". Locale.US keeps the decimal point a dot, so removeSuffix always
    // matches.
    fun short(value: Double, label: String): String =
        if (value < 10) String.format(Locale.US, "%.1f", value).removeSuffix(".0") + label
        else value.toLong().toString() + label
    return when {
        // Zero, negative and three-digit counts are shown as they are, with no label.
        count < 1_000L -> count.toString()
        // 999_999 gives 999.999, which is truncated to "999K", so this branch never shows "1000K".
        count < 1_000_000L -> short(count / 1_000.0, thousandLabel)
        else -> short(count / 1_000_000.0, millionLabel)
    }
}

/** An upload date as "2024-05-01" or "20240501", shown in the device's medium date format. */
internal fun youtubeUploadDate(raw: String): String {
    // Surrounding whitespace is dropped before the pattern is chosen and before any fallback is
    // returned.
    val text = raw.trim()
    // Only an eight-character, all-digit string takes the compact pattern; anything else is tried
    // as dash-separated year, month and day.
    val pattern = if (text.length == 8 && text.all { it.isDigit() }) "yyyyMMdd" else "yyyy-MM-dd"
    // take(10) drops any time part after the date. An unparseable start makes parse throw, which
    // runCatching turns into null.
    val parsed = runCatching { SimpleDateFormat(pattern, Locale.US).parse(text.take(10)) }.getOrNull()
        ?: return text
    // A parsed date is rendered in the device's default locale; text that could not be parsed was
    // already returned as it stood.
    return DateFormat.getDateInstance(DateFormat.MEDIUM).format(parsed)
}

/**
 * Runs a search for [term], or for the query field when no term is given, and keeps the term at
 * the top of the search history.
 */
internal fun runSearch(
    scope: CoroutineScope,
    query: MutableState<String>,
    loading: MutableState<Boolean>,
    hasSearched: MutableState<Boolean>,
    errorText: MutableState<String?>,
    store: VaskLocalDataStore,
    prefs: SharedPreferences?,
    results: MutableState<List<YoutubeSearchItem>>,
    history: MutableState<List<String>>,
    term: String? = null,
) {
    // A tapped history chip passes its term, and writing it into the field first lets the field
    // show what is being searched.
    if (term != null) query.value = term
    val q = query.value.trim()
    // A blank query or a search still in flight returns at once, so repeated taps never start a
    // second request.
    if (q.isEmpty() || loading.value) return
    // These flags are set before the coroutine starts, so the spinner appears at once. hasSearched
    // enables the "nothing found" state, and the old error is cleared.
    loading.value = true
    hasSearched.value = true
    errorText.value = null
    // The base URL and token are read once on the calling thread; with no session the token is an
    // empty string.
    val base = youtubeApiBase(store)
    val token = store.sessionToken().orEmpty()
    scope.launch {
        // The block runs on IO and yields a Result whose success value is the list of found items.
        val outcome = withContext(Dispatchers.IO, VaskYouTubeScreenVaskYouTubeScreenRunSearchOutcomeClosure1x1(base, token, q))
        // Cleared before either branch, so a failed search also re-enables the search button.
        loading.value = false
        outcome.onSuccess { items ->
            results.value = items
            // Moves the term to the front and removes its older copy. For example, [a, b, c]
            // searched for b becomes [b, a, c]; the list is then capped at the history limit.
            val updated = (listOf(q) + history.value.filter { it != q }).take(YOUTUBE_HISTORY_LIMIT)
            history.value = updated
            // Without preferences the new history lives only in the state and is lost when the
            // screen goes.
            prefs?.let { saveYoutubeHistory(it, updated) }
        }.onFailure { e ->
            VaskLiveLog.append("youtube: search failed ${e.message}")
            // Old results are dropped so they do not show beside the error. An exception with no
            // message gets a fixed text.
            results.value = emptyList()
            errorText.value = e.message ?: "Search failed"
        }
    }
}

/** The search button next to the query field; a spinner while a search runs. */
@Composable
internal fun YoutubeSearchButton(loading: Boolean, onClick: () -> Unit) {
    // A fixed 48dp square that stays the same size whether it shows the icon or the spinner.
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(VaskColors.accentBlue)
            .clickable(enabled = !loading, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // While loading the box is also not clickable, which matches the guard in runSearch.
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            Icon(Icons.Filled.Search, contentDescription = stringResource(R.string.search), tint = Color.White)
        }
    }
}

/** One video: thumbnail, title, channel and length. */
@Composable
internal fun YoutubeResultRow(item: YoutubeSearchItem, onClick: () -> Unit) {
    // The whole row is the tap target, not only the thumbnail or the title.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 128dp-wide box at 16:9 is about 72dp high; the black background shows while the image
        // loads or if it fails.
        Box(
            modifier = Modifier
                .width(128.dp)
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(10.dp))
                .background(Color.Black),
        ) {
            // An item with no thumbnail of its own gets one built from its video id, so every row
            // has an image request.
            AsyncImage(
                model = item.thumbnail ?: "https://i.ytimg.com/vi/${item.videoId}/hqdefault.jpg",
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // The length badge appears only when the item carries a duration text, and sits in the
            // bottom-end corner over the image.
            item.durationText?.let {
                Text(
                    it,
                    color = Color.White,
                    fontSize = 11.sp,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(4.dp)
                        .background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(4.dp))
                        .padding(horizontal = 4.dp, vertical = 1.dp),
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        // The weight gives the text column whatever width is left after the 128dp thumbnail and
        // the 12dp spacer.
        Column(Modifier.weight(1f)) {
            Text(
                item.title,
                color = VaskColors.primaryText,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            item.author?.let {
                Text(it, color = VaskColors.secondaryText, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/**
 * RoundedCornerShape(50) rounds each corner by 50 percent, so the chip is a pill; the selected
 * chip is filled with the accent color.
 */
@Composable
private fun YoutubeTabChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        label,
        color = if (selected) Color.White else VaskColors.primaryText,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) VaskColors.accentBlue else VaskColors.elevatedBackground)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
    )
}

/**
 * A borderless text button used for Clear, Subscribe, Done and the other text actions; the color
 * defaults to the accent.
 */
@Composable
private fun YoutubeTextAction(label: String, color: Color = VaskColors.accentBlue, onClick: () -> Unit) {
    Text(
        label,
        color = color,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
    )
}

/**
 * The row is clickable only when onClick is given. The trailing slot holds the per-row action,
 * such as Subscribe or remove.
 */
@Composable
private fun YoutubeChannelRow(channel: YoutubeChannel, onClick: (() -> Unit)?, trailing: @Composable () -> Unit = {}) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar gets the title as its name and the avatar URL as its image, which may be
        // null.
        VaskAvatar(name = channel.title, localUri = channel.avatarUrl, size = 40.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(channel.title, color = VaskColors.primaryText, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            channel.handle?.let { Text(it, color = VaskColors.secondaryText, fontSize = 12.sp, maxLines = 1) }
        }
        trailing()
    }
}

/**
 * YouTube through the backend's proxy: search (with a history of terms), the watch history with
 * resume positions, channel subscriptions with their feed, and the account link.
 */
@Composable
fun VaskYouTubeScreen(
    store: VaskLocalDataStore,
    onBack: () -> Unit,
    onOpenVideo: (YoutubeSearchItem, Int?) -> Unit,
) {
    // Context is needed to open the same preferences file the player screen uses.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = remember { context.getSharedPreferences(YOUTUBE_PREFS, Context.MODE_PRIVATE) }
    // The base URL and token are read once when the screen enters composition and are reused by
    // every request it makes.
    val base = remember { youtubeApiBase(store) }
    val token = remember { store.sessionToken().orEmpty() }

    // The selected tab; the effect below reloads data whenever it changes.
    val tab = remember { mutableStateOf(YoutubeTab.Search) }
    // Null until the first check returns, which shows the loading text in Settings; after that it
    // is true or false.
    val linked = remember { mutableStateOf<Boolean?>(null) }
    val showLogin = remember { mutableStateOf(false) }

    val query = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val hasSearched = remember { mutableStateOf(false) }
    val errorText = remember { mutableStateOf<String?>(null) }
    val results = remember { mutableStateOf<List<YoutubeSearchItem>>(emptyList()) }
    // The history is loaded from preferences once for this screen and then kept in step by
    // runSearch and the clear action.
    val history = remember { mutableStateOf(loadYoutubeHistory(prefs)) }

    val watchEntries = remember { mutableStateOf<List<YoutubeWatchEntry>>(emptyList()) }
    val historyLoading = remember { mutableStateOf(false) }

    val channels = remember { mutableStateOf<List<YoutubeChannel>>(emptyList()) }
    val feed = remember { mutableStateOf<List<YoutubeSearchItem>>(emptyList()) }
    val channelQuery = remember { mutableStateOf("") }
    val channelCandidates = remember { mutableStateOf<List<YoutubeChannel>>(emptyList()) }
    val resolvingChannel = remember { mutableStateOf(false) }
    val subscriptionsLoading = remember { mutableStateOf(false) }

    // Runs once per entry into composition and fills linked from a background call.
    LaunchedEffect(Unit) {
        linked.value = withContext(Dispatchers.IO, VaskYouTubeScreenVaskYouTubeScreenClosure1x1x1(store))
    }
    // Restarts on every tab change and cancels the previous run, so History and Subscriptions are
    // fetched again each time they are opened.
    LaunchedEffect(tab.value) {
        when (tab.value) {
            YoutubeTab.History -> {
                historyLoading.value = true
                watchEntries.value = withContext(Dispatchers.IO, VaskYouTubeScreenVaskYouTubeScreenClosure9x1x1(store))
                historyLoading.value = false
            }
            YoutubeTab.Subscriptions -> {
                subscriptionsLoading.value = true
                // Channels are fetched first and the feed second, one after the other, and the
                // spinner stays until both have returned.
                channels.value = withContext(Dispatchers.IO, VaskYouTubeScreenVaskYouTubeScreenClosure12x1x1(base, token))
                feed.value = withContext(Dispatchers.IO, VaskYouTubeScreenVaskYouTubeScreenClosure12x1x2(base, token))
                subscriptionsLoading.value = false
            }
            else -> Unit
        }
    }

    // The search row's button is built once per scope, store and preferences; the states it
    // receives are the remembered instances above, so it always sees current values.
    val searchButton = remember(scope, store, prefs) {
        VaskYouTubeScreenVaskYouTubeScreenClosure23x1x1x1x3(
            scope, store, prefs, loading, query, hasSearched, errorText, results, history,
        )
    }
    // The clear-history chip receives the preferences and the history state, so both the stored
    // and the shown history are reached from one place.
    val clearHistory = remember(prefs) { VaskYouTubeScreenVaskYouTubeScreenClosure23x1x1x2x1x3(prefs, history) }
    // The error row is built around the error state and reads its current message when composed.
    val errorItem = remember { VaskYouTubeScreenVaskYouTubeScreenClosure23x2x1x1(errorText) }

    // The content lambda builds lazy-list items, so every section below is added with item or
    // items.
    VaskListDetailScreen(title = stringResource(R.string.youtube), onBack = onBack) {
        item {
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
            ) {
                // One chip per enum entry, in declaration order; tapping a chip sets the tab,
                // which restarts the loading effect.
                YoutubeTab.entries.forEach { entry ->
                    item {
                        val label = when (entry) {
                            YoutubeTab.Search -> stringResource(R.string.search)
                            YoutubeTab.History -> stringResource(R.string.history)
                            YoutubeTab.Subscriptions -> "Subscriptions"
                            YoutubeTab.Settings -> stringResource(R.string.settings)
                        }
                        YoutubeTabChip(label, tab.value == entry) { tab.value = entry }
                    }
                }
            }
        }
        // The rest of the list depends only on the selected tab; the tab row above is always
        // shown.
        when (tab.value) {
            YoutubeTab.Search -> {
                item {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Box(Modifier.weight(1f)) {
                            VaskSearchField(query.value, R.string.search) { query.value = it }
                        }
                        searchButton()
                    }
                }
                // Read once so the count, keys and chip content below all use the same list.
                val terms = history.value
                if (terms.isNotEmpty()) {
                    item {
                        LazyRow(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            contentPadding = PaddingValues(horizontal = 16.dp),
                        ) {
                            // Each chip receives the full search state, so tapping it runs the
                            // same search path as the button, with the chip's term.
                            val chip = VaskYouTubeScreenVaskYouTubeScreenInvokeLambdaLambdaLambdaInlinedItemsDefaultClosure23x1x11x10x9x4(
                                terms, scope, store, prefs, query, loading, hasSearched, errorText, results, history,
                            )
                            // The key is the term itself, which runSearch keeps unique; a null key
                            // falls back to the index.
                            val chipKey = VaskYouTubeScreenVaskYouTubeScreenInvokeLambdaLambdaLambdaInlinedItemsDefaultClosure23x1x11x10x9x2(
                                { term -> term }, terms,
                            )
                            items(
                                count = terms.size,
                                key = { index -> chipKey(index) ?: index },
                                contentType = VaskYouTubeScreenVaskYouTubeScreenInvokeLambdaLambdaLambdaInlinedItemsDefaultClosure23x1x11x10x9x3(
                                    VaskYouTubeScreenVaskYouTubeScreenInvokeLambdaLambdaLambdaInlinedItemsDefaultClosure23x1x11x10x9x1,
                                    terms,
                                ),
                            ) { index -> chip(this, index) }
                            // The clear button always comes after the last chip.
                            item { clearHistory(this) }
                        }
                    }
                }
                // The error row is shown above any results and replaces the empty state.
                if (errorText.value != null) {
                    item { errorItem(this) }
                }
                // Removing duplicate video ids is required because they become keys below, and a
                // LazyColumn rejects duplicate keys.
                val found = results.value.distinctBy { it.videoId }
                // The empty state appears only after a finished search that returned nothing and
                // reported no error, never before the first search.
                if (hasSearched.value && !loading.value && found.isEmpty() && errorText.value == null) {
                    item { VaskEmptyState(Icons.Filled.SmartDisplay, R.string.yandex_music_nothing_found, null) }
                }
                // Keys are the video ids, which the distinctBy above makes unique within this
                // section.
                val resultKey = VaskYouTubeScreenVaskYouTubeScreenLambdaLambdaLambdaInlinedItemsDefaultClosure172x169x168x2(
                    { item -> (item as YoutubeSearchItem).videoId }, found,
                )
                // Each row gets the deduplicated list and the open callback, so a tap opens the
                // video at that index.
                val resultRow = VaskYouTubeScreenVaskYouTubeScreenLambdaLambdaLambdaInlinedItemsDefaultClosure172x169x168x4(found, onOpenVideo)
                items(
                    count = found.size,
                    key = { index -> resultKey(index) ?: index },
                    contentType = VaskYouTubeScreenVaskYouTubeScreenLambdaLambdaLambdaInlinedItemsDefaultClosure172x169x168x3(
                        VaskYouTubeScreenVaskYouTubeScreenLambdaLambdaLambdaInlinedItemsDefaultClosure172x169x168x1,
                        found,
                    ),
                ) { index -> resultRow(this, index) }
            }
            // Watch history, loaded by the tab effect above.
            YoutubeTab.History -> {
                val entries = watchEntries.value
                if (entries.isNotEmpty()) {
                    item {
                        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.End) {
                            // The list empties at once and the server is told in the background;
                            // the result of that call is not checked.
                            YoutubeTextAction("Clear", VaskColors.destructiveRed) {
                                watchEntries.value = emptyList()
                                scope.launch(Dispatchers.IO) { YoutubeRepository.clearProgress(base, token) }
                            }
                        }
                    }
                }
                // The spinner shows only while loading with nothing to show yet; an empty list
                // after loading shows the empty state.
                if (historyLoading.value && entries.isEmpty()) {
                    item { YoutubeLoadingRow() }
                } else if (entries.isEmpty()) {
                    item { VaskEmptyState(Icons.Filled.History, stringResource(R.string.history)) }
                }
                // Keyed by video id, so a row keeps its state when the list reloads in a new
                // order.
                items(entries.size, key = { entries[it].videoId }) { index ->
                    val entry = entries[index]
                    Column {
                        YoutubeResultRow(entry.toSearchItem()) {
                            // A resume position is passed only for entries the backend marks
                            // resumable; otherwise null, and playback starts from the beginning.
                            onOpenVideo(entry.toSearchItem(), if (entry.resumable) entry.positionSec else null)
                        }
                        // The bar appears only when a watched fraction is known and shows it on a
                        // 0 to 1 scale.
                        entry.fraction?.let { fraction ->
                            LinearProgressIndicator(
                                progress = { fraction },
                                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(3.dp),
                                color = VaskColors.destructiveRed,
                                trackColor = VaskColors.separator,
                            )
                        }
                    }
                }
            }
            // Channel search, the channels subscribed to, and their combined feed, all in one
            // list.
            YoutubeTab.Subscriptions -> {
                item {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Box(Modifier.weight(1f)) {
                            VaskSearchField(channelQuery.value, R.string.search) { channelQuery.value = it }
                        }
                        // The spinner replaces the button's icon while a channel name is being
                        // resolved.
                        YoutubeSearchButton(resolvingChannel.value) {
                            // A blank term is ignored; otherwise the resolving flag is set before
                            // launching, and the launched block receives both the flag and the
                            // candidate list it fills.
                            val term = channelQuery.value.trim()
                            if (term.isNotEmpty()) {
                                resolvingChannel.value = true
                                scope.launch(
                                    block = VaskYouTubeScreenVaskYouTubeScreenClosure13x2x1x1(
                                        base, token, term, channelCandidates, resolvingChannel,
                                    ),
                                )
                            }
                        }
                    }
                }
                val candidates = channelCandidates.value
                // Keys carry a section prefix ("candidate-", "channel-", "feed-") so the same id
                // in two sections of one LazyColumn does not clash.
                items(candidates.size, key = { "candidate-" + candidates[it].channelId }) { index ->
                    val channel = candidates[index]
                    // Tapping the row and tapping Subscribe launch the same block, which receives
                    // the subscription list, feed, candidates and query field.
                    YoutubeChannelRow(channel, onClick = {
                        scope.launch(
                            block = VaskYouTubeScreenVaskYouTubeScreenClosure13x3x1x1(
                                base, token, channel, channels, feed, channelCandidates, channelQuery,
                            ),
                        )
                    }) {
                        YoutubeTextAction("Subscribe") {
                            scope.launch(
                                block = VaskYouTubeScreenVaskYouTubeScreenClosure13x3x1x1(
                                    base, token, channel, channels, feed, channelCandidates, channelQuery,
                                ),
                            )
                        }
                    }
                }
                val subscribed = channels.value
                items(subscribed.size, key = { "channel-" + subscribed[it].channelId }) { index ->
                    val channel = subscribed[index]
                    YoutubeChannelRow(channel, onClick = null) {
                        // The channel disappears from the list at once; the launched block then
                        // receives the channel and the feed state.
                        IconButton(onClick = {
                            channels.value = channels.value.filter { it.channelId != channel.channelId }
                            scope.launch(block = VaskYouTubeScreenVaskYouTubeScreenClosure13x4x1x2(base, token, channel, feed))
                        }) {
                            Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.close), tint = VaskColors.secondaryText)
                        }
                    }
                }
                // The spinner shows only while loading with no channels yet.
                if (subscriptionsLoading.value && subscribed.isEmpty()) {
                    item { YoutubeLoadingRow() }
                }
                // Feed entries are deduplicated by video id before they are used as keys.
                val videos = feed.value.distinctBy { it.videoId }
                items(videos.size, key = { "feed-" + videos[it].videoId }) { index ->
                    val video = videos[index]
                    YoutubeResultRow(video) { onOpenVideo(video, null) }
                }
            }
            YoutubeTab.Settings -> {
                item {
                    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                        VaskCard {
                            Text(
                                when (linked.value) {
                                    true -> "YouTube account linked"
                                    false -> "YouTube account not linked"
                                    null -> stringResource(R.string.loading)
                                },
                                color = VaskColors.primaryText,
                                fontSize = 15.sp,
                            )
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Log in stays available while linked, so the account can be
                                // linked again.
                                YoutubeTextAction(stringResource(R.string.log_in)) { showLogin.value = true }
                                if (linked.value == true) {
                                    YoutubeTextAction(stringResource(R.string.sign_out_action), VaskColors.destructiveRed) {
                                        // The status flips to not linked at once, and the server's
                                        // cookies are cleared in the background without waiting.
                                        linked.value = false
                                        scope.launch(Dispatchers.IO) { YoutubeRepository.clearCookies(base, token) }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // The login dialog sits over the screen. A successful link closes it and marks the account
    // linked without a new check.
    if (showLogin.value) {
        YoutubeLoginDialog(
            store = store,
            onDismiss = { showLogin.value = false },
            onLinked = {
                showLogin.value = false
                linked.value = true
            },
        )
    }
}

/**
 * A full-width row with a centered spinner, used by History and Subscriptions while their first
 * load runs.
 */
@Composable
private fun YoutubeLoadingRow() {
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = VaskColors.accentBlue)
    }
}

/**
 * A Google sign-in page in a WebView; "Done" hands the YouTube cookie jar the page left behind to
 * the backend, which links the account with it.
 */
@Composable
internal fun YoutubeLoginDialog(store: VaskLocalDataStore, onDismiss: () -> Unit, onLinked: () -> Unit) {
    // The context is needed to build the WebView, and the Done action also receives it.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // True while the cookie jar is being sent; it swaps the Done button for a spinner so it cannot
    // be sent twice.
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // Turning off the platform default width lets the dialog fill the screen, which the WebView
    // needs.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(VaskColors.background)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                YoutubeTextAction(stringResource(R.string.cancel), VaskColors.secondaryText, onDismiss)
                Text(
                    stringResource(R.string.log_in),
                    color = VaskColors.primaryText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                // While saving, the spinner takes Done's place in the top bar.
                if (saving.value) {
                    CircularProgressIndicator(modifier = Modifier.size(22.dp), color = VaskColors.accentBlue, strokeWidth = 2.dp)
                } else {
                    YoutubeTextAction(stringResource(R.string.done)) {
                        // The cookie header is read from the app-wide CookieManager at the moment
                        // Done is tapped, so it holds whatever the sign-in left; with no cookies
                        // it is an empty string.
                        val jar = CookieManager.getInstance().getCookie(YOUTUBE_COOKIE_URL).orEmpty()
                        // The flag and error are reset before launching. The block receives both
                        // states and onLinked, so it can report failure or close the dialog.
                        saving.value = true
                        error.value = ""
                        scope.launch(
                            block = VaskYouTubeScreenYoutubeLoginDialogClosure1x1x1x1x1x1(
                                onLinked, context, store, jar, saving, error,
                            ),
                        )
                    }
                }
            }
            // The error line appears only when the last attempt left a message.
            if (error.value.isNotEmpty()) {
                Text(error.value, color = VaskColors.destructiveRed, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp))
            }
            // Created once for this dialog and loaded with the sign-in page at creation, so
            // recompositions do not reload it.
            val webView = remember {
                WebView(context).apply {
                    // The sign-in pages are script-driven and use DOM storage, so both are turned
                    // on.
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    // Cookies must be accepted, or the session would never reach the jar that Done
                    // reads.
                    CookieManager.getInstance().setAcceptCookie(true)
                    // A plain WebViewClient keeps link navigation inside this WebView instead of
                    // handing it to an external browser.
                    webViewClient = WebViewClient()
                    loadUrl(YOUTUBE_LOGIN_URL)
                }
            }
            // Keyed on the one WebView; its onDispose block receives the view, so the view is
            // handled when the dialog leaves.
            DisposableEffect(webView) {
                VaskYouTubeScreenYoutubeLoginDialogLambdaLambdaInlinedOnDisposeClosure20x19x1(this, webView)
            }
            // The factory returns the WebView created above rather than building a new one.
            AndroidView(factory = { webView }, modifier = Modifier.fillMaxWidth().weight(1f))
        }
    }
}

/**
 * Reads the video the page shows and, when it is not the one last reported, reports it as
 * (video id, channel id, title).
 */
internal fun reportWatchedVideo(
    lastReportedVideoId: MutableState<String>,
    currentOnVideoChanged: State<(String, String, String) -> Unit>,
    web: WebView,
) {
    // The script returns "id|channel|title": the id is the v parameter of the page URL, and the
    // channel id is kept only when the page's player data names that same video, so data left over
    // from an earlier video is not reported with a new id.
    web.evaluateJavascript(
        "(function(){var m=/[?&]v=([^&]+)/.exec(location.href||'');var id=m?m[1]:'';" +
            "var d=window.ytInitialPlayerResponse&&window.ytInitialPlayerResponse.videoDetails;" +
            "var ch=(d&&d.videoId===id&&d.channelId)?d.channelId:'';" +
            "return id+'|'+ch+'|'+(document.title||'');})()",
    ) { raw ->
        if (raw.isNullOrEmpty() || raw == "null") return@evaluateJavascript
        // Wrapping the result as the value of a JSON object lets JSONObject decode the string
        // literal, escapes included; anything that is not a string fails and returns.
        val text = runCatching { JSONObject("{\"v\":$raw}").getString("v") }.getOrNull() ?: return@evaluateJavascript
        // The limit of 3 keeps any '|' inside the title in the title. For example "id1|ch1|A | B -
        // YouTube" splits into id1, ch1 and "A | B - YouTube".
        val parts = text.split("|", limit = 3)
        if (parts.size < 3) return@evaluateJavascript
        val videoId = parts[0]
        // An empty id (a page that is not a watch page) or the id already reported stops here, so
        // each video is reported once.
        if (videoId.isEmpty() || videoId == lastReportedVideoId.value) return@evaluateJavascript
        // The id is recorded before the callback runs, so a second poll during the callback does
        // not report it again.
        lastReportedVideoId.value = videoId
        // The site's suffix is removed: "A | B - YouTube" becomes "A | B".
        val title = parts[2].removeSuffix(" - YouTube").trim()
        // Reading the callback through State calls the latest lambda the caller passed, not the
        // one present when the WebView was set up.
        currentOnVideoChanged.value(videoId, parts[1], title)
    }
}

/**
 * A null or non-positive start adds nothing; 95 adds "&t=95s". The id is percent-encoded.
 */
private fun youtubeWatchUrl(videoId: String, startAtSec: Int?): String =
    YOUTUBE_WATCH_URL + Uri.encode(videoId) + (startAtSec?.takeIf { it > 0 }?.let { "&t=${it}s" } ?: "")

/**
 * The youtube.com page in the app's single video WebView (VaskVideoMedia), with its page scripts,
 * the Subscribe bridge, and progress read from the page every three seconds.
 */
@Composable
internal fun YoutubeFullscreenWebPlayer(
    videoId: String,
    title: String,
    author: String,
    startAtSec: Int?,
    onProgress: (Int, Int) -> Unit,
    onVideoChanged: (String, String, String) -> Unit,
    onSubscribe: (String, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Set in the factory and cleared on release; the effect below receives it, so it works only
    // while a WebView is attached.
    val webRef = remember { mutableStateOf<WebView?>(null) }
    // Shared by the effect, the WebView client and reportWatchedVideo, so all of them agree on
    // which video was last reported.
    val lastReportedVideoId = remember { mutableStateOf("") }
    // The client and the JavaScript bridge are created once, so they read these State holders to
    // reach the latest callbacks.
    val currentOnVideoChanged = rememberUpdatedState(onVideoChanged)
    val currentOnSubscribe = rememberUpdatedState(onSubscribe)
    // Started once for this composable; the block receives the WebView holder, the last reported
    // id, the progress callback and the video-changed callback.
    LaunchedEffect(Unit, block = VaskYouTubeScreenYoutubeFullscreenWebPlayerClosure4x1(webRef, lastReportedVideoId, onProgress, currentOnVideoChanged))
    AndroidView(
        factory = { ctx ->
            VaskVideoMedia.web(ctx) { web ->
                web.settings.javaScriptEnabled = true
                // DOM storage is turned on for the page's scripts, and autoplay does not wait for
                // a user gesture.
                web.settings.domStorageEnabled = true
                web.settings.mediaPlaybackRequiresUserGesture = false
                // The view fills its parent, since the page is shown full screen.
                web.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }.also { web ->
                // The WebView outlives this screen, so the client and bridge are set again for the
                // state holders of this one.
                web.webViewClient = VaskYouTubeScreenYoutubeFullscreenWebPlayerClosure5x1x1x1x1(lastReportedVideoId, currentOnVideoChanged)
                // A chrome client built for this context is set each time alongside the page
                // client.
                web.webChromeClient = youtubeWebChromeClient(ctx)
                // The page reaches the bridge as window.VaskNative. The bridge reads the updated
                // subscribe callback, so a Subscribe tap on the page reaches this screen.
                web.addJavascriptInterface(VaskYouTubeScreenYoutubeFullscreenWebPlayerSubscribeBridgeClosure1x1(currentOnSubscribe), "VaskNative")
                webRef.value = web
            }
        },
        update = { web ->
            if (VaskVideoMedia.loadedId != videoId) {
                VaskVideoMedia.loadedId = videoId
                web.loadUrl(youtubeWatchUrl(videoId, startAtSec))
            }
            VaskVideoMedia.publish(VaskVideoMedia.Mode.Web, VaskVideoRef(videoId, title, author, startAtSec))
        },
        modifier = modifier,
        onRelease = {
            webRef.value = null
            VaskVideoMedia.parkWeb()
        },
    )
}

// ─── Player screen callbacks ───

@Suppress("UNCHECKED_CAST")
private fun <T> MutableState<*>.typed(): MutableState<T> = this as MutableState<T>

/** Saves how far a video got, on a background thread; failures are only logged. */
private fun saveYoutubeProgress(
    store: VaskLocalDataStore,
    item: YoutubeSearchItem,
    channelName: String?,
    durationSec: Int?,
    positionSec: Int,
) {
    // Zero and negative positions are not saved, so opening a video and leaving at once does not
    // overwrite its stored progress.
    if (positionSec <= 0) return
    // Base URL and token are read on the caller's thread before the background thread starts.
    val base = youtubeApiBase(store)
    val token = store.sessionToken().orEmpty()
    // A plain thread is used, not tied to any coroutine scope, so the save still finishes after
    // the screen has gone.
    Thread {
        runCatching {
            YoutubeRepository.saveProgress(base, token, item.videoId, item.title, channelName, null, durationSec, positionSec)
        }.onFailure { VaskLiveLog.append("youtube: progress not saved ${it.message}") }
    }.start()
}

/** Saves the native player's position for the current video (on leaving and while playing). */
fun handleYouTubePlayer(
    player: ExoPlayer,
    store: VaskLocalDataStore,
    youtubeActive: MutableState<*>,
    visible: MutableState<*>,
    youtubeState: MutableState<*>,
    currentState: MutableState<*>,
    infoState: MutableState<*>,
    playbackError: MutableState<*>,
    channelTitleState: MutableState<*>,
) {
    // Only the native player's own video: not while the web player has it, nor before it loaded.
    if (youtubeActive.value != true || visible.value == true) return
    // The current item is read as a YoutubeSearchItem, so the state passed in must hold one.
    val current = currentState.typed<YoutubeSearchItem>().value
    // Saves only when the shared player holds this video; after the web fallback clears loadedId,
    // nothing is saved from here.
    if (VaskVideoMedia.loadedId != current.videoId) return
    val info = infoState.typed<YoutubeVideoInfo?>().value
    // Milliseconds are truncated to whole seconds: 61_999 ms is saved as 61.
    val positionSec = (player.currentPosition / 1000L).toInt()
    // The info's length comes first. Otherwise the player's duration is used only when positive,
    // since an unknown duration is reported as negative; failing both, it is null.
    val durationSec = info?.durationSeconds?.toInt()
        ?: player.duration.takeIf { it > 0 }?.let { (it / 1000L).toInt() }
    // The channel name falls back from the shown channel title to the info's author, then to the
    // item's author.
    val channel = channelTitleState.typed<String?>().value ?: info?.author ?: current.author
    saveYoutubeProgress(store, current, channel, durationSec, positionSec)
}

/** The web page moved on to another video: it becomes the current one. */
fun handleYouTubeVideo(
    store: VaskLocalDataStore,
    youtubeState: MutableState<*>,
    currentState: MutableState<*>,
    channelTitleState: MutableState<*>,
    channelLogoState: MutableState<*>,
    infoState: MutableState<*>,
    playbackError: MutableState<*>,
    videoId: String,
    channelId: String?,
    title: String,
) {
    // The current state is kept as a state here, because it may be written below.
    val current = currentState.typed<YoutubeSearchItem>()
    // Set first so the web player's update step sees this video as loaded and does not reload a
    // page that already shows it.
    VaskVideoMedia.loadedId = videoId
    // The same video only fills in a blank title and keeps everything already loaded for it.
    if (current.value.videoId == videoId) {
        if (current.value.title.isBlank() && title.isNotBlank()) current.value = current.value.copy(title = title)
        return
    }
    VaskLiveLog.append("youtube: web video $videoId")
    // The new item has only its id and title. Changing the id restarts the player screen's effect
    // keyed on it, which loads the new video's info.
    current.value = YoutubeSearchItem(videoId, title, null, null, null)
    // Per-video state is reset so the previous video's info, channel, logo, error and related list
    // do not show with the new one.
    infoState.typed<YoutubeVideoInfo?>().value = null
    channelTitleState.typed<String?>().value = null
    channelLogoState.typed<String?>().value = null
    playbackError.typed<String>().value = ""
    youtubeState.typed<List<YoutubeSearchItem>>().value = emptyList()
}

/** Removes the current video from the watch history. */
fun handleYouTubeStore(
    store: VaskLocalDataStore,
    scope: CoroutineScope,
    youtubeState: MutableState<*>,
    currentState: MutableState<*>,
    playerScreenVisible: MutableState<*>,
) {
    // Takes the video id at the moment of the call; a video switched to later is not affected.
    val videoId = currentState.typed<YoutubeSearchItem>().value.videoId
    val base = youtubeApiBase(store)
    val token = store.sessionToken().orEmpty()
    // The delete runs in the background in the given scope, and its outcome is neither checked nor
    // shown.
    scope.launch(Dispatchers.IO) { YoutubeRepository.deleteProgress(base, token, videoId) }
}

/** Subscribes to [channel] and shows it as the video's channel. */
fun handleYouTubeChannel(
    store: VaskLocalDataStore,
    scope: CoroutineScope,
    youtubeState: MutableState<*>,
    currentState: MutableState<*>,
    channelTitleState: MutableState<*>,
    channelLogoState: MutableState<*>,
    channel: YoutubeChannel,
) {
    val base = youtubeApiBase(store)
    val token = store.sessionToken().orEmpty()
    // The channel is shown at once, before the request; the logo is replaced only when the channel
    // has an avatar.
    channelTitleState.typed<String?>().value = channel.title
    channel.avatarUrl?.let { channelLogoState.typed<String?>().value = it }
    scope.launch {
        // runCatching inside the IO block turns a failed request into a Result, so the scope is
        // not cancelled by it.
        val result = withContext(Dispatchers.IO) { runCatching { YoutubeRepository.addSubscription(base, token, channel) } }
        // The outcome only goes to the live log; the screen shows no success or failure.
        VaskLiveLog.append(
            if (result.isSuccess) "youtube: subscribed ${channel.channelId}" else "youtube: subscribe failed ${result.exceptionOrNull()?.message}",
        )
    }
}

/** Shares a link to the current video. */
fun handleYouTubeContextAction(
    store: VaskLocalDataStore,
    context: Context,
    youtubeState: MutableState<*>,
    currentState: MutableState<*>,
    boxScope: BoxScope,
) {
    val current = currentState.typed<YoutubeSearchItem>().value
    // A plain-text send intent whose subject is the title and whose body is the share link.
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, current.title)
        putExtra(Intent.EXTRA_TEXT, YOUTUBE_SHARE_URL + current.videoId)
    }
    runCatching {
        // The chooser lets the user pick the target. FLAG_ACTIVITY_NEW_TASK allows starting from a
        // context that is not an Activity, and runCatching drops any failure to start it.
        context.startActivity(Intent.createChooser(send, current.title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/** More videos of the current video's channel, listed under the player. */
fun handleYouTubeScreenAction(
    scope: CoroutineScope,
    youtubeState: MutableState<*>,
    currentState: MutableState<*>,
    channelTitleState: MutableState<*>,
    channelLogoState: MutableState<*>,
    store: VaskLocalDataStore,
    preferences: SharedPreferences,
    youtubeActive: MutableState<*>,
    visible: MutableState<*>,
) {
    // The shown channel title is preferred, then the item's author; with neither, nothing happens.
    // The name is then searched as an ordinary query.
    val channel = channelTitleState.typed<String?>().value ?: currentState.typed<YoutubeSearchItem>().value.author ?: return
    handleYouTubeQuery(
        scope, youtubeState, currentState, channelTitleState, channelLogoState, store, preferences, youtubeActive, visible, channel,
    )
}

/** Searches [query], lists the results under the player and keeps the term in the search history. */
fun handleYouTubeQuery(
    scope: CoroutineScope,
    youtubeState: MutableState<*>,
    currentState: MutableState<*>,
    channelTitleState: MutableState<*>,
    channelLogoState: MutableState<*>,
    store: VaskLocalDataStore,
    preferences: SharedPreferences,
    youtubeActive: MutableState<*>,
    visible: MutableState<*>,
    query: String,
) {
    // A blank query does nothing, so no request is made.
    val q = query.trim()
    if (q.isEmpty()) return
    val base = youtubeApiBase(store)
    val token = store.sessionToken().orEmpty()
    scope.launch {
        // The search runs on IO and any failure is returned as a Result.
        val found = withContext(Dispatchers.IO) { runCatching { YoutubeRepository.search(base, token, q) } }
        found.onSuccess { items ->
            youtubeState.typed<List<YoutubeSearchItem>>().value = items
            // The history is read again from preferences rather than from a state, so the list
            // screen sees the new term the next time it loads its history.
            saveYoutubeHistory(preferences, (listOf(q) + loadYoutubeHistory(preferences).filter { it != q }).take(YOUTUBE_HISTORY_LIMIT))
        }.onFailure { VaskLiveLog.append("youtube: search failed ${it.message}") }
    }
}

/**
 * Builds the media source for the plan the backend returned; every request carries the session
 * token.
 */
private fun youtubeMediaSource(context: Context, token: String, playback: YoutubePlayback): MediaSource {
    // Cross-protocol redirects are allowed, so a stream URL that redirects between http and https
    // still plays.
    val http = DefaultHttpDataSource.Factory()
        .setAllowCrossProtocolRedirects(true)
        .setDefaultRequestProperties(if (token.isNotEmpty()) mapOf("Authorization" to "Bearer $token") else emptyMap())
    // DefaultDataSource wraps the HTTP factory, so the same source also handles URI schemes that
    // are not HTTP.
    val factory = ProgressiveMediaSource.Factory(androidx.media3.datasource.DefaultDataSource.Factory(context, http))
    // A single stream plays as it is; separate video and audio streams are joined by
    // MergingMediaSource, which plays them together.
    return when (playback) {
        is YoutubePlayback.Single -> factory.createMediaSource(MediaItem.fromUri(playback.url))
        is YoutubePlayback.Merged -> MergingMediaSource(
            factory.createMediaSource(MediaItem.fromUri(playback.videoUrl)),
            factory.createMediaSource(MediaItem.fromUri(playback.audioUrl)),
        )
    }
}

/**
 * One video: played natively (media3, the app's single video player) from the streams the
 * backend resolves, or on the youtube.com page when that fails; progress is saved to the watch
 * history, and the related videos are listed below.
 */
@Composable
fun VaskYouTubePlayerScreen(
    store: VaskLocalDataStore,
    videoId: String,
    title: String,
    author: String?,
    startAtSec: Int?,
    onBack: () -> Unit,
) {
    // The context is needed for the preferences file, the shared player, its texture view and the
    // share intent.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = remember { context.getSharedPreferences(YOUTUBE_PREFS, Context.MODE_PRIVATE) }
    val base = remember { youtubeApiBase(store) }
    val token = remember { store.sessionToken().orEmpty() }
    // The app-wide player is reused rather than created, which is why loadedId decides whether
    // loading can be skipped.
    val player = remember { VaskVideoMedia.player(context) }

    // Keyed on the video id argument, so navigating to another video starts from a fresh item; the
    // web page can also replace it.
    val current = remember(videoId) { mutableStateOf(YoutubeSearchItem(videoId, title, author, null, null)) }
    val info = remember { mutableStateOf<YoutubeVideoInfo?>(null) }
    val upNext = remember { mutableStateOf<List<YoutubeSearchItem>>(emptyList()) }
    val errorText = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(true) }
    val playing = remember { mutableStateOf(false) }
    val durationMs = remember { mutableStateOf(0L) }
    val positionMs = remember { mutableStateOf(0L) }
    // Starts with the author passed in and is overwritten once the info arrives.
    val channelTitle = remember { mutableStateOf(author) }
    val channelLogo = remember { mutableStateOf<String?>(null) }
    // Native playback has the current video / the web page is shown instead.
    val nativeActive = remember { mutableStateOf(false) }
    val webVisible = remember { mutableStateOf(false) }
    // A resume position used once: it is cleared when native loading begins, so later videos start
    // from the beginning.
    val resumeAt = remember { mutableStateOf(startAtSec) }

    // Back is taken by onBack, not by the system's default.
    BackHandler(onBack = onBack)
    // The media holder is told the screen is shown; the onDispose block covers leaving.
    DisposableEffect(Unit) {
        VaskVideoMedia.screenVisible = true
        VaskYouTubeScreenVaskYouTubePlayerScreenLambdaLambdaInlinedOnDisposeClosure242x241x1()
    }
    // The listener receives the states for playing, duration, error and loading, so the player's
    // events update the screen; its onDispose block receives the player and the listener.
    DisposableEffect(player) {
        val listener = VaskYouTubeScreenVaskYouTubePlayerScreenListenerClosure5x1x1(playing, player, durationMs, errorText, loading)
        player.addListener(listener)
        // The shared texture view is attached to the player here, and the same view is placed in
        // the layout below.
        player.setVideoTextureView(VaskVideoMedia.texture(context))
        VaskYouTubeScreenVaskYouTubePlayerScreenLambdaLambdaInlinedOnDisposeClosure247x246x1(this, player, listener)
    }
    // Built once and captures the same states, in the same order, that handleYouTubePlayer takes.
    val saveProgress = remember {
        VaskYouTubeScreenLambda24(player, store, nativeActive, webVisible, upNext, current, info, errorText, channelTitle)
    }
    // Its onDispose block receives saveProgress, so the position is saved when the screen leaves.
    DisposableEffect(Unit) {
        VaskYouTubeScreenVaskYouTubePlayerScreenLambdaLambdaInlinedOnDisposeClosure239x238x1(saveProgress)
    }
    // Restarts whenever playing changes and cancels the previous loop.
    LaunchedEffect(playing.value) {
        var ticks = 0
        while (playing.value) {
            // The position is read on the main thread every 500 ms; every 20th tick, about every
            // 10 seconds, progress is also saved.
            positionMs.value = withContext(Dispatchers.Main) { player.currentPosition }
            delay(500)
            if (++ticks % 20 == 0) withContext(Dispatchers.Main) { saveProgress() }
        }
        // When playing turns false, the restarted effect skips the loop and reads the paused
        // position once more.
        positionMs.value = withContext(Dispatchers.Main) { player.currentPosition }
    }

    // Runs for the first video and again for every video the page or the related list switches to.
    LaunchedEffect(current.value.videoId) {
        // Old info is kept only if it belongs to this video.
        if (info.value?.videoId != current.value.videoId) info.value = null
        // The spinner is shown only in native mode; the web page shows its own loading.
        loading.value = !webVisible.value
        errorText.value = ""
        // The block receives the current state and yields a Result holding the video's info.
        val loaded = withContext(Dispatchers.IO, VaskYouTubeScreenVaskYouTubePlayerScreenLoadedClosure7x1x1(base, token, current))
        // On failure the message is shown over the player and loading stops; nothing else is
        // tried.
        val videoInfo = loaded.getOrElse { e ->
            VaskLiveLog.append("youtube: video info failed ${e.message}")
            errorText.value = e.message ?: "Playback failed"
            loading.value = false
            return@LaunchedEffect
        }
        info.value = videoInfo
        // The related videos become the list below the player.
        upNext.value = videoInfo.related
        channelTitle.value = videoInfo.author ?: current.value.author
        // A video reported by the page may lack a title; the info fills it in.
        if (current.value.title.isBlank()) current.value = current.value.copy(title = videoInfo.title)
        // In web mode only the info is used, and resumeAt is kept for the page.
        if (webVisible.value) return@LaunchedEffect
        // The start is taken and cleared before loading, so it applies only to this first video.
        val start = resumeAt.value
        resumeAt.value = null
        // Loading is skipped when the shared player already holds this video and has items, for
        // example when the screen is reopened on the video still playing.
        if (VaskVideoMedia.loadedId != videoInfo.videoId || withContext(Dispatchers.Main) { player.mediaItemCount == 0 }) {
            // The block receives the video info and yields a Result holding the stream plan.
            val plan = withContext(Dispatchers.IO, VaskYouTubeScreenVaskYouTubePlayerScreenPlanClosure7x1x1x1(base, token, videoInfo))
            val playback = plan.getOrElse { e ->
                VaskLiveLog.append("youtube: no native stream (${e.message}), web player")
                // With no usable stream, the player is stopped and emptied on the main thread, so
                // it stops sound before the page takes over.
                withContext(Dispatchers.Main) { runCatching { player.stop(); player.clearMediaItems() } }
                loading.value = false
                webVisible.value = true
                return@LaunchedEffect
            }
            // The player belongs to the main thread.
            withContext(Dispatchers.Main) {
                player.setMediaSource(youtubeMediaSource(context, token, playback))
                player.prepare()
                // The start in seconds becomes milliseconds: 95 seeks to 95_000.
                if (start != null && start > 0) player.seekTo(start * 1000L)
            }
            // Recorded only after the source is set and prepared, so the check above skips only a
            // video that was really loaded.
            VaskVideoMedia.loadedId = videoInfo.videoId
        } else {
            loading.value = false
        }
        // Playback starts whether the source was just loaded or was already present.
        withContext(Dispatchers.Main) { player.playWhenReady = true }
        // Marks native playback as active, which progress saving in handleYouTubePlayer requires.
        nativeActive.value = true
        VaskVideoMedia.publish(
            VaskVideoMedia.Mode.Native,
            VaskVideoRef(videoInfo.videoId, current.value.title, channelTitle.value.orEmpty(), start),
        )
    }

    // Captures the states handleYouTubeVideo takes, in its order; the web page reports its new
    // videos through it.
    val onWebVideoChanged = remember {
        VaskYouTubeScreenLambda31(store, upNext, current, channelTitle, channelLogo, info, errorText)
    }
    // Captures the states handleYouTubeChannel takes; it is used by the page's bridge and by the
    // Subscribe action.
    val onSubscribeChannel = remember {
        VaskYouTubeScreenLambda62(store, scope, upNext, current, channelTitle, channelLogo)
    }
    // The next two capture the states handleYouTubeScreenAction and handleYouTubeQuery take; one
    // searches the channel, the other a given name.
    val moreFromChannel = remember {
        VaskYouTubeScreenLambda77(scope, upNext, current, channelTitle, channelLogo, store, prefs, nativeActive, webVisible)
    }
    val searchChannel = remember {
        VaskYouTubeScreenLambda78(scope, upNext, current, channelTitle, channelLogo, store, prefs, nativeActive, webVisible)
    }
    // Captures the states handleYouTubeStore takes and removes the current video from the watch
    // history.
    val removeFromHistory = remember { VaskYouTubeScreenLambda60(store, scope, upNext, current, webVisible) }

    // In web mode the native layout is not composed at all; this branch returns early.
    if (webVisible.value) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            val item = current.value
            YoutubeFullscreenWebPlayer(
                videoId = item.videoId,
                title = item.title,
                author = channelTitle.value.orEmpty(),
                startAtSec = resumeAt.value,
                onProgress = { seconds, total ->
                    saveYoutubeProgress(store, current.value, channelTitle.value, total.takeIf { it > 0 }, seconds)
                },
                onVideoChanged = onWebVideoChanged,
                onSubscribe = { channelId, channelName ->
                    onSubscribeChannel(YoutubeChannel(channelId, channelName, null, null))
                },
                modifier = Modifier.fillMaxSize(),
            )
            // The back button is drawn over the page, below the top edge.
            VaskWebModuleBackButton(onBack, Modifier.align(Alignment.TopCenter).padding(top = 52.dp))
        }
        return
    }

    Column(Modifier.fillMaxSize().background(VaskColors.background)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            VaskCircleButton(Icons.AutoMirrored.Filled.ArrowBack, R.string.back, onBack)
            Spacer(Modifier.weight(1f))
        }
        // Tapping the video toggles playWhenReady, pausing or resuming.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .background(Color.Black)
                .clickable { player.playWhenReady = !player.playWhenReady },
        ) {
            AndroidView(
                factory = { VaskVideoMedia.texture(context).also { (it.parent as? ViewGroup)?.removeView(it) } },
                modifier = Modifier.fillMaxSize(),
            )
            // The spinner hides once an error is shown, so the two never overlap.
            if (loading.value && errorText.value.isEmpty()) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = Color.White)
            }
            if (errorText.value.isNotEmpty()) {
                Column(Modifier.align(Alignment.Center).padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(errorText.value, color = Color.White, fontSize = 14.sp)
                    // A manual switch to the page: the native player stops, loadedId is cleared so
                    // the web player's update loads the page, and nativeActive is turned off so no
                    // progress is saved from the player.
                    YoutubeTextAction("Open on youtube.com") {
                        runCatching { player.stop(); player.clearMediaItems() }
                        VaskVideoMedia.loadedId = null
                        nativeActive.value = false
                        webVisible.value = true
                    }
                }
            }
            // The share action receives the box scope and the current video state.
            IconButton(
                onClick = VaskYouTubeScreenLambda67(store, context, upNext, current, this),
                modifier = Modifier.align(Alignment.TopEnd),
            ) {
                Icon(Icons.Filled.Share, contentDescription = null, tint = Color.White)
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = { player.playWhenReady = !player.playWhenReady }) {
                Icon(
                    if (playing.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = stringResource(R.string.media_play),
                    tint = VaskColors.primaryText,
                )
            }
            // Shows position over length, with "--:--" until the player reports a positive
            // duration.
            Text(
                durationText(positionMs.value / 1000L) + " / " +
                    (if (durationMs.value > 0) durationText(durationMs.value / 1000L) else "--:--"),
                color = VaskColors.secondaryText,
                fontSize = 12.sp,
                modifier = Modifier.weight(1f),
            )
            // Removes the shown video's saved progress.
            YoutubeTextAction("Remove from history", VaskColors.secondaryText, removeFromHistory)
        }
        // Both header items are built once and read info and current as they change.
        val titleItem = remember { VaskYouTubeScreenVaskYouTubePlayerScreenClosure13x3x1x1(info, current) }
        val metaItem = remember { VaskYouTubeScreenVaskYouTubePlayerScreenClosure13x3x1x2(info) }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            item { Box(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) { titleItem(this@item) } }
            item { Box(Modifier.padding(horizontal = 16.dp)) { metaItem(this@item) } }
            val channelName = channelTitle.value
            // The channel row and its search action appear only when a non-blank channel name is
            // known.
            if (!channelName.isNullOrBlank()) {
                item {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { searchChannel(channelName) }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        VaskAvatar(name = channelName, localUri = channelLogo.value, size = 36.dp)
                        Spacer(Modifier.width(10.dp))
                        Text(
                            channelName,
                            color = VaskColors.primaryText,
                            fontSize = 15.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f),
                        )
                        // Resolves the shown name on IO and subscribes to the first match; a
                        // failure or no match does nothing.
                        YoutubeTextAction("Subscribe") {
                            scope.launch {
                                val found = withContext(Dispatchers.IO) {
                                    runCatching { YoutubeRepository.resolveChannels(base, token, channelName) }.getOrDefault(emptyList())
                                }
                                found.firstOrNull()?.let { onSubscribeChannel(it) }
                            }
                        }
                    }
                }
                item {
                    // Lists more videos of this channel below the player.
                    Box(Modifier.padding(horizontal = 8.dp)) { YoutubeTextAction(stringResource(R.string.search), onClick = moreFromChannel) }
                }
            }
            // Duplicates are removed because ids become keys, and the playing video is left out of
            // its own related list.
            val related = upNext.value.distinctBy { it.videoId }.filter { it.videoId != current.value.videoId }
            val relatedRow = VaskYouTubeScreenVaskYouTubePlayerScreenLambdaLambdaLambdaInlinedItemsDefaultClosure286x285x284x4(related, current)
            // Keys are the video ids, unique after the filtering above.
            items(
                count = related.size,
                key = VaskYouTubeScreenVaskYouTubePlayerScreenLambdaLambdaLambdaInlinedItemsDefaultClosure286x285x284x2({ it.videoId }, related),
                contentType = VaskYouTubeScreenVaskYouTubePlayerScreenLambdaLambdaLambdaInlinedItemsDefaultClosure286x285x284x3(
                    VaskYouTubeScreenVaskYouTubePlayerScreenLambdaLambdaLambdaInlinedItemsDefaultClosure286x285x284x1,
                    related,
                ),
            ) { index -> relatedRow(this, index) }
        }
    }
}
