/*
 * Holds the app's single playback queue and exposes its state as Compose-observable properties,
 * while a bound VaskMediaPlaybackService does the actual audio work. playMessage or playTracks
 * fill the queue, and ensureService starts and binds the service. playItem then works out where
 * each item's audio comes from before playItemResolved hands a URI to the service, or parks it in
 * pendingPlay until onServiceConnected replays it. Service callbacks arrive through
 * serviceListener and drive progress, listen counting, audiobook resume saving, car karaoke,
 * repeat and autoplay on completion, and the one-time download retry on error. Lyrics come from
 * the file's ID3 tags or from LRCLib and feed both the UI and a rendered car dashboard card.
 * initialize must run first, because most entry points return early while appContext is null.
 */
package com.lorranex.android.media

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.lorranex.android.R
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskMessage
import com.lorranex.android.data.VaskMessageKind
import com.lorranex.android.data.isGroupChat
import com.lorranex.android.data.messagesFor
import com.lorranex.android.network.YandexMusicRepository
import com.lorranex.android.ui.decodeSampledBitmap
import com.lorranex.android.ui.sanitizeFileName
import com.lorranex.android.ui.toFilePath
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

object VaskMediaPlayerController {
    /**
     * Number of bytes requested from the start of a remote file for tag parsing: 512 * 1024 =
     * 524,288, sent as the Range "bytes=0-524287". Frames of a larger tag that fall past this
     * point are cut off by the bounds checks in the parsers.
     */
    private const val ID3_HEAD_BYTES = 512 * 1024

    /**
     * Cycled by cycleRepeatMode and read in onPlaybackCompleted to choose what plays after a track
     * ends.
     */
    enum class RepeatMode { Off, All, One }

    /**
     * timeMs is the offset from the track start at which this line becomes the current one.
     */
    data class VaskLyricsLine(val timeMs: Long, val text: String)

    /**
     * When built by parseId3Frames or parseLrc, synced is sorted by timeMs; plain holds untimed
     * text when no timestamps exist.
     */
    data class VaskLyrics(val synced: List<VaskLyricsLine>, val plain: String? = null) {
        /**
         * True only when there are no synced lines and plain is null or blank; loadLyrics uses it
         * to drop empty embedded tags and fall back to LRCLib.
         */
        val isEmpty: Boolean
            get() = synced.isEmpty() && plain.isNullOrBlank()
    }

    /**
     * Application context set by initialize; while it is null, playback, persistence and lyrics
     * entry points return without doing anything.
     */
    private var appContext: Context? = null
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; every call goes through ?.
     * so commands sent while unbound are silently dropped.
     */
    private var service: VaskMediaPlaybackService? = null
    /**
     * Queue index and resolved URI saved when playItemResolved runs before the service is bound;
     * replayed once on connect and cleared by close and reset.
     */
    private var pendingPlay: Pair<Int, String>? = null

    /** URI handed to the playback service; null when nothing is playing. */
    var playingUri by mutableStateOf<String?>(null)
        private set

    /** Listen-count key of the current track; null for voice messages. */
    private var listenSessionKey: String? = null
    /** Whether the current pass was already counted. */
    private var listenSessionCounted = false
    /**
     * Offset subtracted from the position before comparing it with the listen threshold; the shown
     * code only ever sets it to 0.
     */
    private var listenSessionStartSeconds = 0L
    /**
     * Whole seconds, derived as positionMs / 1000 on each service progress tick.
     */
    var progressSeconds by mutableStateOf(0L)
        private set
    /**
     * Maps an audiobook URI to a position in ms; concurrent because it is read and written from
     * service callbacks and persisted as JSON under "positions" in the "vask_resume" preferences.
     */
    private val resumePositions = ConcurrentHashMap<String, Long>()
    // track key -> counted listens, stored on this device
    var listenCounts by mutableStateOf<Map<String, Int>>(emptyMap())
        private set
    /**
     * Raw position in ms from the latest progress tick; saveResumePosition reads it.
     */
    var positionMs by mutableStateOf(0L)
        private set
    /**
     * Starts from the item's durationMs and is overwritten by the duration the service reports on
     * each tick.
     */
    var totalSeconds by mutableStateOf(0L)
        private set
    var isPlaying by mutableStateOf(false)
        private set
    /**
     * Limits the download retry in serviceListener.onPlaybackError to one attempt per item;
     * playItem clears it.
     */
    private var currentNeedsDownloadRetry = false
    var speed by mutableStateOf(1f)
        private set
    /**
     * True while a source is being resolved or downloaded; toggle ignores taps during this time.
     */
    var loading by mutableStateOf(false)
    /**
     * Reset to 0 before a remote download starts; writable from anywhere in the module.
     */
    var loadProgress by mutableStateOf(0f)
        internal set

    /**
     * Stops a second autoplay fetch from starting while one is in flight, and keeps
     * autoplayContinue from clearing isPlaying during it.
     */
    private var autoplayFetching = false
    var artBitmap by mutableStateOf<android.graphics.Bitmap?>(null)
        private set
    var lyrics by mutableStateOf<VaskLyrics?>(null)
        private set
    var lyricsLoading by mutableStateOf(false)
        private set
    /**
     * True after a lyrics lookup ends with nothing found; cleared when a new lookup starts.
     */
    var lyricsFailed by mutableStateOf(false)
        private set
    /**
     * Persisted as "carLyrics" in the "vask_music" preferences and restored by initialize.
     */
    var carLyricsEnabled by mutableStateOf(false)  // karaoke on the car dashboard
        private set
    /**
     * Last rendered karaoke card; it replaces the artwork on the dashboard while karaoke is on.
     */
    private var carLyricsCard: android.graphics.Bitmap? = null
    /**
     * Key of the card currently shown; setting it to null forces the next syncCarKaraoke to
     * redraw.
     */
    private var lastCarLyricsCardKey: String? = null

    var queue by mutableStateOf<List<VaskMediaItem>>(emptyList())
        private set
    /**
     * -1 means nothing is selected; currentItem is then null.
     */
    var queueIndex by mutableStateOf(-1)
        private set
    var repeatMode by mutableStateOf(RepeatMode.Off)
        private set

    /**
     * Null when queueIndex is -1 or beyond the end of the queue.
     */
    val currentItem: VaskMediaItem? get() = queue.getOrNull(queueIndex)
    val active: Boolean get() = currentItem != null
    /**
     * Example: with 3 items, lastIndex is 2, so queueIndex 1 can advance but queueIndex 2 cannot.
     */
    val canGoNext: Boolean get() = queueIndex >= 0 && queueIndex < queue.lastIndex
    val canGoPrev: Boolean get() = queueIndex > 0
    // Loading flag for the car lyrics browse folder.
    val carLyricsBrowseLoading: Boolean get() = lyricsLoading

    // Loads saved listen counts from preferences.
    private fun loadListenCounts(context: Context) {
        // Counts are stored as one JSON object string; when no value is saved, the current map is
        // left as it is.
        val json = context.getSharedPreferences("vask_music", Context.MODE_PRIVATE)
            .getString("listenCounts", null) ?: return
        // Any parse failure, such as malformed JSON or a non-integer value, aborts the block
        // before the assignment below, so no partial map is ever published.
        runCatching {
            val obj = org.json.JSONObject(json)
            val map = mutableMapOf<String, Int>()
            val it = obj.keys()
            while (it.hasNext()) {
                val k = it.next()
                map[k] = obj.getInt(k)
            }
            // Assigning a new map, instead of mutating one, is what makes Compose observers see
            // the change.
            listenCounts = map
        }
    }

    /**
     * Rewrites the whole map on every call; does nothing before initialize. apply() writes the
     * preferences asynchronously.
     */
    private fun persistListenCounts() {
        val context = appContext ?: return
        val obj = org.json.JSONObject()
        for ((k, v) in listenCounts) obj.put(k, v)
        context.getSharedPreferences("vask_music", Context.MODE_PRIVATE).edit()
            .putString("listenCounts", obj.toString()).apply()
    }

    // Number of counted listens for the track key.
    fun listenCount(key: String): Int = listenCounts[key] ?: 0

    // New current item: open a listen session; the listen is counted later, once the
    // threshold is reached (see registerListenIfNeeded). Voice messages get no key.
    private fun beginListenSession(item: VaskMediaItem) {
        listenSessionStartSeconds = 0L
        // Example: messageId "yandex:a/b" gives key "a/b", and "AbC" gives "chat:abc". This
        // matches currentTrackKey, so car buttons read the same counts.
        val key = if (item.isVoice) null
            else if (item.messageId.startsWith("yandex:")) item.messageId.removePrefix("yandex:")
            else "chat:${item.messageId.lowercase()}"
        // Both branches clear listenSessionCounted, so playing the same track again through
        // playItemResolved starts a fresh countable pass.
        if (key != listenSessionKey) {
            listenSessionKey = key
            listenSessionCounted = false
            Log.i("VaskMusic", "listenSession opened key=$key")
        } else {
            listenSessionCounted = false
        }
    }

    // Counts a listen once playback passes the threshold: 30 seconds or half the track,
    // whichever is shorter. Playback back at the start opens a new pass.
    private fun registerListenIfNeeded(positionSec: Long, durationSec: Long) {
        // Voice messages have a null key and are never counted.
        val key = listenSessionKey ?: return
        // A position under 2 s after a counted pass means the track restarted, for example through
        // RepeatMode.One or a seek back.
        if (positionSec < 2 && listenSessionCounted) {
            // Replay started: new pass.
            listenSessionCounted = false
            listenSessionStartSeconds = 0L
        }
        if (listenSessionCounted) return
        // Example: a 40 s track gives min(30, 20) = 20 s; a 300 s track gives 30 s; an unknown
        // duration of 0 gives 30 s.
        val threshold = if (durationSec > 0) minOf(30L, durationSec / 2) else 30L
        if (positionSec - listenSessionStartSeconds < threshold) return
        listenSessionCounted = true
        // The map is copied, changed and reassigned so the Compose state changes and
        // persistListenCounts writes the new totals.
        val counts = listenCounts.toMutableMap()
        counts[key] = (counts[key] ?: 0) + 1
        listenCounts = counts
        persistListenCounts()
        carActionsCache = null // update listen count in car buttons
        Log.i("VaskMusic", "listenCount +1 key=$key total=${counts[key]} (threshold=${threshold}")
    }

    /**
     * Merges the saved entries into the existing map without clearing it; on malformed JSON, the
     * entries read before the failure stay.
     */
    private fun loadResumePositions(context: Context) {
        val json = context.getSharedPreferences("vask_resume", Context.MODE_PRIVATE)
            .getString("positions", null) ?: return
        runCatching {
            val obj = org.json.JSONObject(json)
            val it = obj.keys()
            while (it.hasNext()) {
                val k = it.next()
                resumePositions[k] = obj.getLong(k)
            }
        }
    }

    private fun persistResumePositions(context: Context) {
        val obj = org.json.JSONObject()
        for ((k, v) in resumePositions) obj.put(k, v)
        context.getSharedPreferences("vask_resume", Context.MODE_PRIVATE).edit()
            .putString("positions", obj.toString()).apply()
    }

    // Saves the audiobook position so playback can resume later.
    private fun saveResumePosition() {
        // The playing URI is the resume key, so the same audiobook file must come back with the
        // same URI to resume.
        val key = playingUri ?: return
        // Only URIs containing "/audiobooks/" are treated as audiobooks.
        if (!key.contains("/audiobooks/")) return
        val pos = positionMs
        if (pos <= 10_000L) return // didn't listen long enough to resume
        // The map is persisted right away so the position survives the process being killed.
        resumePositions[key] = pos
        appContext?.let { persistResumePositions(it) }
    }

    // Loads saved resume positions, listen counts and the car lyrics setting.
    fun initialize(context: Context) {
        // Only the application context is kept, so the singleton does not hold on to an Activity.
        appContext = context.applicationContext
        loadResumePositions(context.applicationContext)
        loadListenCounts(context.applicationContext)
        // Restores the karaoke switch that toggleCarLyrics saved.
        carLyricsEnabled = context.applicationContext
            .getSharedPreferences("vask_music", Context.MODE_PRIVATE)
            .getBoolean("carLyrics", false)
    }

    // Plays the message's audio, or toggles playback if it is already the current item.
    fun toggleMessage(message: VaskMessage): Boolean {
        // Counts as the same playback only when the message is current and a URI has already been
        // handed out; otherwise the queue is rebuilt.
        if (currentItem?.messageId == message.id && playingUri != null) {
            toggle()
            return true
        }
        // Prefers audioLocalUri over attachmentLocalUri as the URI to play for the tapped message.
        return playMessage(message, message.audioLocalUri ?: message.attachmentLocalUri)
    }

    /**
     * Builds the queue from every audio message in the message's chat and starts at the tapped
     * one. Returns false when there is no context or the chat has no audio messages.
     */
    fun playMessage(message: VaskMessage, uriOverride: String? = null): Boolean {
        val context = appContext ?: return false
        val store = VaskLocalDataStore.getInstance(context)
        val chatMessages = store.messagesFor(message.chatId)
            .filter { it.kind == VaskMessageKind.Audio }
        if (chatMessages.isEmpty()) return false

        // Cached so playItem can later find the VaskMessage for downloadAttachment when an item
        // has no local URI.
        messagesByChat[message.chatId] = chatMessages
        val items = buildItems(store, message.chatId, chatMessages)
        // When the tapped message is not in the audio list, indexOfFirst gives -1 and playback
        // starts at the first item.
        val startIndex = items.indexOfFirst { it.messageId == message.id }.coerceAtLeast(0)
        queue = items
        queueIndex = startIndex
        // Binding starts before playItem, and playItemResolved falls back to pendingPlay if the
        // connection has not arrived yet.
        ensureService(context)
        playItem(startIndex, uriOverride)
        return true
    }

    /**
     * Replaces the whole messagesByChat cache with the caller's map. startIndex is clamped: 7 with
     * 3 items becomes 2, and -1 becomes 0.
     */
    fun playTracks(items: List<VaskMediaItem>, messages: Map<String, List<VaskMessage>>, startIndex: Int) {
        if (items.isEmpty()) return
        val index = startIndex.coerceIn(0, items.lastIndex)
        messagesByChat.clear()
        messagesByChat.putAll(messages)
        queue = items
        queueIndex = index
        // Without appContext, the service is not started and playItem also returns early.
        appContext?.let { ensureService(it) }
        playItem(index)
    }

    // Reloads saved audiobook resume positions.
    fun restoreResumeState() {
        appContext?.let { loadResumePositions(it) }
    }

    fun toggle() {
        if (loading) return
        // Each call is a command to the service; isPlaying itself changes only when the service
        // reports it through onPlaybackStateChanged.
        if (isPlaying) service?.pause() else service?.resume()
    }

    fun pause() {
        service?.pause()
    }

    fun seekTo(ms: Long) {
        service?.seekTo(ms)
    }

    fun setPlaybackSpeed(value: Float) {
        // Stored here as well so that later play calls pass the same speed to the service.
        speed = value
        service?.setSpeed(value)
    }

    fun cycleRepeatMode() {
        repeatMode = when (repeatMode) {
            RepeatMode.Off -> RepeatMode.All
            RepeatMode.All -> RepeatMode.One
            RepeatMode.One -> RepeatMode.Off
        }
    }

    fun next() {
        if (canGoNext) playItem(queueIndex + 1)
    }

    fun prev() {
        if (canGoPrev) playItem(queueIndex - 1)
    }

    // Stops playback and clears the queue.
    fun close() {
        // Cleared first so a connection that arrives late cannot restart playback after close.
        pendingPlay = null
        service?.close()
        reset()
    }

    // Playback failed: move to the next track or stop.
    internal fun onPlaybackError() {
        // Advances past the failed item, or tears everything down at the end of the queue.
        if (canGoNext) playItem(queueIndex + 1) else close()
    }

    private fun playItem(index: Int, uriOverride: String? = null) {
        val item = queue.getOrNull(index) ?: return
        val context = appContext ?: return
        queueIndex = index
        // A new item gets its own single download retry.
        currentNeedsDownloadRetry = false
        isPlaying = false
        artBitmap = null
        progressSeconds = 0
        totalSeconds = 0
        // Pausing stops the old track from playing on while the new source is resolved.
        service?.pause()

        // Audiobook parts use an "audiobook://" URI that the data store resolves to a playable one.
        val explicitUri = uriOverride ?: item.uri
        // The override takes precedence over the item's own URI for this check and for direct
        // playback below.
        if (explicitUri?.startsWith("audiobook://") == true) {
            loading = true
            VaskLocalDataStore.getInstance(context).resolveAudiobookPart(explicitUri) { resolved, _ ->
                if (queueIndex != index) return@resolveAudiobookPart
                loading = false
                if (resolved != null) {
                    playItemResolved(index, resolved)
                    // Resolve the next part ahead of time.
                    val nextUrl = queue.getOrNull(index + 1)?.uri
                    if (nextUrl != null && nextUrl.startsWith("audiobook://")) {
                        VaskLocalDataStore.getInstance(context).resolveAudiobookPart(nextUrl) { _, _ -> }
                    }
                } else {
                    onPlaybackError()
                }
            }
            return
        }

        val remoteUrl = item.remoteUrl

        // The remote path is used only when neither an override nor a local URI exists.
        if (explicitUri == null && remoteUrl != null) {
            // Yandex download URLs are resolved in a coroutine before playback.
            if (remoteUrl.contains("/yandex/public/download")) {
                loading = true
                loadProgress = 0f
                val token = VaskLocalDataStore.getInstance(context).sessionToken()
                // Without a session token the remote track cannot be fetched, so it goes through
                // the error path: next item or close.
                if (token == null) { loading = false; onPlaybackError(); return }
                // Backend base URL is the part before the download path.
                val baseUrl = remoteUrl.substringBefore("/yandex/public/download")
                // Example: "…/yandex/public/download?path=x%2Fy&q=1" gives "x%2Fy"; a URL without
                // "path=" gives an empty path.
                val trackPath = remoteUrl.substringAfter("path=", "").substringBefore("&")
                @Suppress("OPT_IN_USAGE")
                GlobalScope.launch(Dispatchers.Main) { resolvePlayItem(baseUrl, token, trackPath, index) }
                return
            }
            // Any other remote URL is streamed directly.
            playItemResolved(index, remoteUrl)
            return
        }

        if (explicitUri == null) {
            val libraryId = item.libraryId
            if (libraryId != null) {
                loading = true
                // When no library file name is stored, the sanitized title is used.
                VaskLocalDataStore.getInstance(context).downloadLibraryTrack(
                    libraryId,
                    item.libraryFileName ?: "${sanitizeFileName(item.title)}"
                ) { uri, _ ->
                    if (queueIndex != index) return@downloadLibraryTrack
                    loading = false
                    if (uri != null) playItemResolved(index, uri.toString()) else onPlaybackError()
                }
                return
            }

            // The lookup fails when the queue came from playTracks without this chat's messages,
            // and that is treated as a playback error.
            val message = messagesByChat[item.chatId]?.firstOrNull { it.id == item.messageId }
            if (message == null) {
                onPlaybackError()
                return
            }
            loading = true
            VaskLocalDataStore.getInstance(context).downloadAttachment(message) { uri, _ ->
                // If user already switched track, ignore slow download result.
                if (queueIndex != index) return@downloadAttachment
                loading = false
                if (uri != null) playItemResolved(index, uri.toString()) else onPlaybackError()
            }
        } else {
            // An explicit URI that is not an audiobook part is played as is, with no download.
            playItemResolved(index, explicitUri)
        }
    }

    // Downloads a Yandex track to the local cache and plays it from the file;
    // used as a retry after a playback error.
    private fun playItemViaDownload(index: Int, item: VaskMediaItem) {
        // Retry path for a failed remote stream. The cache file name comes from a SHA-256 digest
        // of the track path, so the same path always maps to the same file in
        // cacheDir/yandex_tracks.
        val context = appContext ?: return
        loading = true
        loadProgress = 0f
        val cacheDir = File(context.cacheDir, "yandex_tracks").apply { mkdirs() }
        val trackPath = (item.remoteUrl ?: "").substringAfter("path=", "").substringBefore("&")
        val fileId = MessageDigest.getInstance("SHA-256")
            .digest(trackPath.toByteArray())
            .joinToString("") { "".format(it) }
            .take(24) + ""
        val cacheFile = File(cacheDir, fileId)
        // A zero-length file is treated as missing so a broken download is fetched again.
        if (cacheFile.exists() && cacheFile.length() > 0) {
            loading = false
            playItemResolved(index, cacheFile.absolutePath)
            return
        }
        val token = VaskLocalDataStore.getInstance(context).sessionToken()
        // As in playItem, a missing token ends in the error path.
        if (token == null) { loading = false; onPlaybackError(); return }
        val baseUrl = (item.remoteUrl ?: "").substringBefore("/yandex/public/download")
        @Suppress("OPT_IN_USAGE")
        GlobalScope.launch(Dispatchers.Main) { com.lorranex.android.media.playItemViaDownload(baseUrl, token, trackPath, cacheFile, index) }
    }

    // Starts playback of a resolved URI for the queue item at [index]; if the service
    // is not bound yet, the request waits in pendingPlay.
    internal fun playItemResolved(index: Int, uri: String) {
        // Publishes the URI and per-track state, opens the listen session, starts lyrics and
        // karaoke when needed, sets the artwork, then plays through the service. If the service is
        // not bound yet, the request is parked in pendingPlay and this whole method runs again on
        // connect.
        val item = queue.getOrNull(index) ?: return
        playingUri = uri
        progressSeconds = 0
        // Example: durationMs 185,000 gives 185. Autoplay items have 0 here until the service
        // reports a duration.
        totalSeconds = item.durationMs / 1000
        beginListenSession(item)
        // Lyrics are loaded when car karaoke is on or the car lyrics folder asked for them.
        val carMode = service?.isLyricsFolderRequested() == true
        if (carMode || carLyricsEnabled) loadLyrics()
        if (carLyricsEnabled) {
            // Clearing the key forces a card redraw for the new track even if the lyrics key
            // matches.
            lastCarLyricsCardKey = null
            syncCarKaraoke(0)
        }
        carActionsCache = null // buttons already built - they have old track info
        artBitmap = artBitmapFor(item, uri)
        // Only http(s) URIs get a Bearer header; local files are opened without one.
        val authHeader = if (uri.startsWith("http")) {
            // If appContext is missing, the method returns here before anything reaches the
            // service.
            VaskLocalDataStore.getInstance(appContext ?: return)
                .sessionToken()?.let { "Bearer $it" }
        } else null
        service?.let {
            it.play(uri, item.title, item.subtitle, artBitmapFor(item, uri), speed, authHeader)
            // Resume an audiobook from its saved position.
            if (uri.contains("/audiobooks/")) {
                val resume = resumePositions[uri]
                // Example: totalSeconds 600 gives a limit of 588,000 ms (98%). A saved 45,000 ms
                // resumes; 20,000 ms or 590,000 ms starts from the beginning.
                if (resume != null && resume > 30_000L && resume < totalSeconds * 980) {
                    it.seekTo(resume)
                }
            }
        } ?: run {
            // Replayed in full once the service connects.
            pendingPlay = index to uri
            // Returning skips the play record and the cover fetch until the replay on connect.
            return
        }
        if (item.messageId.startsWith("yandex:")) {
            val ctx = appContext
            if (ctx != null) {
                val path = item.messageId.removePrefix("yandex:")
                // The record runs on its own thread inside runBlocking so the network call stays
                // off the main thread.
                Thread { runBlocking { recordPlayResolved(ctx, path) } }.start()
            }
        }
        fetchRemoteCover(item, index)
    }

    // Loads the cover of a Yandex track in the background and shows it if the item is still current.
    private fun fetchRemoteCover(item: VaskMediaItem, index: Int) {
        // Only items with the "yandex:" prefix have a remote cover to fetch.
        if (!item.messageId.startsWith("yandex:")) return
        val context = appContext ?: return
        val trackPath = item.messageId.removePrefix("yandex:")
        Thread {
            val bitmap = runBlocking { fetchCoverBitmap(context, trackPath) }
            // The cover is applied only if the same queue slot is still current when the fetch
            // finishes.
            if (bitmap != null && queueIndex == index) {
                artBitmap = bitmap
                service?.setArtwork(bitmap)
            }
        }.start()
    }

    // Cover for an item: the embedded picture of a non-voice file, otherwise the avatar.
    private fun artBitmapFor(item: VaskMediaItem, uri: String): android.graphics.Bitmap? {
        // Voice items skip the embedded-picture lookup and go straight to the avatar.
        if (!item.isVoice) {
            // toFilePath gives null for URIs it cannot map to a file, so streamed items fall back
            // to the avatar.
            val path = uri.toFilePath()
            if (path != null) {
                // Any failure to open or decode the file gives null, which leads to the avatar
                // fallback.
                val embedded = runCatching {
                    val retriever = MediaMetadataRetriever()
                    try {
                        retriever.setDataSource(path)
                        val picture = retriever.embeddedPicture
                        if (picture != null) {
                            BitmapFactory.decodeByteArray(picture, 0, picture.size)
                        } else null
                    } finally {
                        // Released even when setDataSource throws; a release error is swallowed so
                        // it cannot replace the result.
                        runCatching { retriever.release() }
                    }
                }.getOrNull()
                if (embedded != null) return embedded
            }
        }
        // The avatar is decoded only when the file exists, sampled to 512.
        val avatarPath = item.avatarUri?.toFilePath()
        return if (avatarPath != null && File(avatarPath).exists()) {
            decodeSampledBitmap(avatarPath, 512)
        } else null
    }

    // Toggles karaoke on the car dashboard: the current lyric line is sent to the service
    // and a lyrics card replaces the artwork. The setting is saved.
    fun toggleCarLyrics(): Boolean {
        // The new value is saved right away so initialize restores it on the next start.
        carLyricsEnabled = !carLyricsEnabled
        appContext?.getSharedPreferences("vask_music", Context.MODE_PRIVATE)
            ?.edit()?.putBoolean("carLyrics", carLyricsEnabled)?.apply()
        // Forces the next sync to redraw the card instead of reusing an old one.
        lastCarLyricsCardKey = null
        if (carLyricsEnabled) {
            loadLyrics()
            // The position comes from progressSeconds, so it has whole-second precision: 12.7 s
            // becomes 12,000 ms.
            syncCarKaraoke(progressSeconds * 1000)
        } else {
            service?.setCarLyricLine(null)
            carLyricsCard = null
            // Puts the normal cover back in place of the karaoke card.
            service?.setArtwork(artBitmap) // return normal dashboard cover
        }
        carActionsCache = null // state/icon of button changed
        Log.i("VaskMusic", "carLyrics=$carLyricsEnabled")
        return carLyricsEnabled
    }

    // Sends the current line on every position tick; the card is rebuilt
    // only when its key changes.
    private fun syncCarKaraoke(positionMs: Long) {
        // The line is sent on every call, even when it has not changed; only the card redraw is
        // gated by the key below.
        service?.setCarLyricLine(currentCarLyricLine(positionMs))
        // A null key, meaning no current item, leaves the dashboard unchanged.
        val key = carLyricsCardKey(positionMs) ?: return
        if (key == lastCarLyricsCardKey) return
        lastCarLyricsCardKey = key
        carLyricsCard = buildCarLyricsCard(positionMs)
        // If no card could be rendered, the normal cover is shown instead.
        service?.setArtwork(carLyricsCard ?: artBitmap)
    }

    /**
     * Returns the line after the current one. Example: lines at 0, 5000 and 9000 ms at position
     * 6000 give index 1 and return the 9000 ms line. Before the first timestamp, index is -1, so
     * the first line is returned.
     */
    private fun nextSyncedLine(positionMs: Long): String? {
        val synced = lyrics?.synced ?: return null
        if (synced.isEmpty()) return null
        val index = synced.indexOfLast { it.timeMs <= positionMs }
        return synced.getOrNull(index + 1)?.text
    }

    // Plain lyrics (no timestamps): a five-line window around the line expected from track progress.
    private fun plainLyricsWindow(positionMs: Long): Triple<List<String>, Int, Int> {
        val plain = lyrics?.plain ?: return Triple(emptyList(), 0, 0)
        // Lines are trimmed and blank ones are dropped, so the window counts only lines with text.
        val lines = plain.split(*charArrayOf()).map { it.trim() }.filter { it.isNotEmpty() }
        if (lines.isEmpty()) return Triple(emptyList(), 0, 0)
        // coerceAtLeast(1) avoids dividing by zero when the duration is unknown; any positive
        // position then clamps to 0.999 and points at the last line.
        val total = totalSeconds * 1000L
        // The 0.999 cap keeps ratio * lines.size below lines.size.
        val ratio = (positionMs.toDouble() / total.coerceAtLeast(1L)).coerceIn(0.0, 0.999)
        val expected = minOf((ratio * lines.size).toInt(), lines.size - 1)
        val start = (expected - 2).coerceAtLeast(0).coerceAtMost(maxOf(0, lines.size - 5))
        val end = (start + 5).coerceAtMost(lines.size)
        return Triple(lines.subList(start, end), start, expected - start)
    }

    // Card key: expensive redraw happens only when current line changes (synced)
    // or window moves to another segment (plain), not on every timer tick.
    private fun carLyricsCardKey(positionMs: Long): String? {
        currentItem ?: return null
        val key: String
        val synced = lyrics?.synced
        key = when {
            // Built from the current and next line texts, so it changes only when the displayed
            // lines change.
            !synced.isNullOrEmpty() -> "synced:${currentSyncedLine(positionMs) ?: ""}|${nextSyncedLine(positionMs) ?: ""}"
            lyrics?.plain.isNullOrBlank().not() -> {
                // The plain key uses only the window start and the focus offset, not the line
                // texts.
                val (_, first, current) = plainLyricsWindow(positionMs)
                "plain:$first|$current"
            }
            lyricsLoading -> "loading"
            else -> "none"
        }
        // Appending the cover's hash forces a redraw when artwork arrives later; a null cover
        // contributes 0.
        return key + artBitmap?.hashCode().orDefault(0)
    }

    /**
     * Renders a 640×640 ARGB card: a dark fill, the cover cropped and dimmed if present, centered
     * lyric rows, and a title and subtitle footer. Returns null without a current item or context.
     */
    private fun buildCarLyricsCard(positionMs: Long): android.graphics.Bitmap? {
        val item = currentItem ?: return null
        val context = appContext ?: return null
        val size = 640
        val bitmap = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bitmap)
        val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
        canvas.drawColor(0xFF121212.toInt())

        // Background: the cover, scaled to fill and dimmed.
        artBitmap?.let { cover ->
            val scale = maxOf(size / cover.width.toFloat(), size / cover.height.toFloat())
            val dw = cover.width * scale
            val dh = cover.height * scale
            canvas.drawBitmap(cover, null, android.graphics.RectF((size - dw) / 2, (size - dh) / 2, (size + dw) / 2, (size + dh) / 2), android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG))
            // A semi-transparent black overlay keeps the white text readable over any cover.
            paint.color = 0x94000000.toInt()
            canvas.drawRect(0f, 0f, size.toFloat(), size.toFloat(), paint)
        }

        data class CardLine(val text: String, val size: Float, val color: Int, val bold: Boolean)
        val lines = mutableListOf<CardLine>()
        val synced = lyrics?.synced
        when {
            !synced.isNullOrEmpty() -> {
                // Before the first timestamp, the first line is shown so the card is not empty.
                val current = currentSyncedLine(positionMs) ?: synced.firstOrNull()?.text.orEmpty()
                lines += CardLine(current, 44f, 0xFFFFFFFF.toInt(), bold = true)
                // The next line is added only when its text differs, which avoids two identical
                // rows for repeated lyrics.
                nextSyncedLine(positionMs)?.takeIf { it != current }?.let {
                    lines += CardLine(it, 29f, 0xA6FFFFFF.toInt(), bold = false)
                }
            }
            !lyrics?.plain.isNullOrBlank() -> {
                val (window, _, currentIndex) = plainLyricsWindow(positionMs)
                window.forEachIndexed { i, line ->
                    val isFocus = i == currentIndex
                    lines += CardLine(line, 26f, if (isFocus) 0xFFFFFFFF.toInt() else 0x99FFFFFF.toInt(), bold = isFocus)
                }
            }
            lyricsLoading -> lines += CardLine(context.getString(R.string.car_lyrics_loading), 34f, 0xFFFFFFFF.toInt(), bold = true)
            else -> {
                lines += CardLine(context.getString(R.string.no_lyrics), 34f, 0xE6FFFFFF.toInt(), bold = true)
                lines += CardLine(item.title, 26f, 0x80FFFFFF.toInt(), bold = false)
            }
        }
        // Long lines are wrapped by StaticLayout, up to three lines per row.
        val textWidth = size - 96
        val laid = lines.map { line ->
            val tp = android.text.TextPaint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                textSize = line.size
                color = line.color
                typeface = if (line.bold) android.graphics.Typeface.DEFAULT_BOLD else android.graphics.Typeface.DEFAULT
            }
            // Each row gets its own StaticLayout, centered within textWidth.
            android.text.StaticLayout.Builder.obtain(line.text, 0, line.text.length, tp, textWidth)
                .setAlignment(android.text.Layout.Alignment.ALIGN_CENTER)
                .setMaxLines(3).build()
        }

        val gap = 18f
        // The height of all rows plus 18 px between each pair. coerceAtLeast(0) keeps the gap term
        // from going negative when there are no rows.
        val totalHeight = laid.sumOf { it.height.toDouble() }.toFloat() + gap * (laid.size - 1).coerceAtLeast(0)
        // Center the text block slightly above the middle, but no higher than 56px from the top.
        val startY = maxOf(size * 0.46f - totalHeight / 2f, 56f)
        // Saved and restored so the row translations do not move the footer.
        canvas.save()
        canvas.translate(48f, startY)
        laid.forEachIndexed { i, layout ->
            layout.draw(canvas)
            // Moves down only between rows, so no gap is added after the last one.
            if (i < laid.size - 1) canvas.translate(0f, layout.height + gap)
        }
        canvas.restore()

        // Track info at bottom.
        val info = android.text.TextPaint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 22f
            color = 0x73FFFFFF
            textAlign = android.graphics.Paint.Align.CENTER
        }
        // Blank title or subtitle parts are left out before joining.
        val infoText = listOf(item.title, item.subtitle).filter { it.isNotBlank() }.joinToString("")
        // The baseline sits 40 px above the bottom edge; Align.CENTER centers the text on x = 320.
        canvas.drawText(infoText, size / 2f, size - 40f, info)
        return bitmap
    }

    /**
     * Returns null before the first timestamp, unlike nextSyncedLine, which then returns the first
     * line.
     */
    private fun currentSyncedLine(positionMs: Long): String? {
        val synced = lyrics?.synced ?: return null
        if (synced.isEmpty()) return null
        val index = synced.indexOfLast { it.timeMs <= positionMs }
        if (index < 0) return null
        return synced[index].text
    }

    // Line shown on the dashboard: the current synced line, or the expected line of the
    // plain-lyrics window; null when there are no lyrics.
    private fun currentCarLyricLine(positionMs: Long): String? {
        val synced = lyrics?.synced
        if (!synced.isNullOrEmpty()) {
            // getOrNull(-1) gives null, so nothing is shown before the first timestamp.
            val index = synced.indexOfLast { it.timeMs <= positionMs }
            return synced.getOrNull(index)?.text
        }
        if (!lyrics?.plain.isNullOrBlank()) {
            val (window, _, current) = plainLyricsWindow(positionMs)
            // Dashboard line for plain lyrics: the focus line of the estimated window.
            return window.getOrNull(current)
        }
        return null
    }

    /** Synced lines of current track (time → text); null — empty. */
    fun carLyricsBrowseLines(): List<VaskLyricsLine>? {
        // Null both when there are no lyrics and when only plain lyrics exist.
        val synced = lyrics?.synced ?: return null
        return synced.takeIf { it.isNotEmpty() }
    }

    /** Plain lyrics split into lines; null — empty. */
    fun carLyricsBrowsePlain(): List<String>? {
        // Uses the same trimming and blank-line filter as plainLyricsWindow; null when nothing is
        // left.
        val plain = lyrics?.plain ?: return null
        return plain.split(*charArrayOf()).map { it.trim() }.filter { it.isNotEmpty() }.takeIf { it.isNotEmpty() }
    }

    /** Index of the synced line to highlight at the given position; -1 if none. */
    fun carLyricsBrowseIndex(positionMs: Long): Int =
        lyrics?.synced?.indexOfLast { it.timeMs <= positionMs } ?: -1

    // Loads lyrics for the current track: first from the file's ID3 tags (USLT / SYLT, with
    // TIT2 / TPE1 used for the search), then from LRCLib.
    fun loadLyrics() {
        // Clears the lyrics state on the caller's thread, does tag reading and network work on a
        // new thread, and posts the result back through the main looper. The result is dropped if
        // the current item changed in the meantime.
        val item = currentItem ?: return
        // Voice messages never have lyrics, so the state is cleared and nothing is fetched.
        if (item.isVoice) {
            lyrics = null
            lyricsLoading = false
            return
        }
        // Captured so the posted result can tell whether the track is still current.
        val forMessageId = item.messageId
        lyricsLoading = true
        lyricsFailed = false
        lyrics = null
        // Captured before the thread starts. A null URI (source not resolved yet) skips tag
        // reading and goes straight to LRCLib.
        val uri = playingUri
        val title = item.title
        val artist = item.subtitle
        val authHeader = if (uri?.startsWith("http") == true) {
            VaskLocalDataStore.getInstance(appContext ?: return).sessionToken()?.let { "Bearer $it" }
        } else null

        Thread {
            var fileTags: EmbeddedId3? = null
            if (uri?.startsWith("http") == true) {
                // Remote files are read only up to ID3_HEAD_BYTES with a Range request; any
                // failure leaves fileTags null.
                fileTags = runCatching { fetchHead(uri, authHeader, ID3_HEAD_BYTES)?.let { parseEmbeddedLyrics(it) } }.getOrNull()
            } else {
                val path = uri?.toFilePath()
                // Local files are read directly from disk.
                if (path != null) fileTags = runCatching { parseEmbeddedLyrics(File(path)) }.getOrNull()
            }
            // Tags that parse but hold no lyrics are treated like missing tags.
            val embedded = fileTags?.lyrics?.takeIf { !it.isEmpty }
            var finalTitle = title
            var finalArtist = artist
            // Non-blank title and artist from the tags replace the queue item's metadata for the
            // search.
            fileTags?.title?.takeIf { it.isNotBlank() }?.let { finalTitle = it }
            fileTags?.artist?.takeIf { it.isNotBlank() }?.let { finalArtist = it }
            // LRCLib is queried only when the file has no lyrics; any exception there gives null.
            val finalLyrics = embedded ?: runCatching {
                fetchLrclib(finalTitle, finalArtist.takeIf { it.isNotBlank() })
            }.getOrNull()
            Handler(Looper.getMainLooper()).post {
                // The user switched tracks while the lookup ran.
                if (currentItem?.messageId != forMessageId) return@post
                lyrics = finalLyrics
                lyricsFailed = finalLyrics == null
                lyricsLoading = false
                // Refreshes the karaoke line and card as soon as lyrics arrive, without waiting
                // for the next tick.
                if (carLyricsEnabled) syncCarKaraoke(progressSeconds * 1000)
                // Let the service refresh the lyrics folder.
                service?.notifyLyricsFolder()
            }
        }.start()
    }

    /**
     * Lyrics plus the title and artist found in a tag; any of them may be null.
     */
    private data class EmbeddedId3(val lyrics: VaskLyrics?, val title: String?, val artist: String?)

    /**
     * Reads the 10-byte header, rejects tag sizes outside 1 byte to 8 MiB, then rereads from
     * offset 0 the header plus the tag, capped at the file length, and hands the bytes to the
     * byte-array overload. Returns null on any I/O or parse failure.
     */
    private fun parseEmbeddedLyrics(file: File): EmbeddedId3? {
        if (!file.exists() || file.length() < 10) return null
        return runCatching {
            RandomAccessFile(file, "").use { input ->
                val header = ByteArray(10)
                input.readFully(header)
                if (String(header, 0, 3, Charsets.ISO_8859_1) != "") return@use null
                // The syncsafe size in header bytes 6–9 excludes the 10-byte header itself.
                val size = syncsafeInt(header, 6)
                if (size <= 0 || size > 8 * 1024 * 1024) return@use null
                // Capping at the file length handles truncated files; toInt cannot overflow
                // because the size is at most 8 MiB + 10.
                val tag = ByteArray(minOf(size + 10L, file.length()).toInt())
                // Rewinds because the byte-array overload expects the header to be included.
                input.seek(0)
                input.readFully(tag)
                parseEmbeddedLyrics(tag)
            }
        }.getOrNull()
    }

    private fun parseEmbeddedLyrics(bytes: ByteArray): EmbeddedId3? {
        if (bytes.size < 10) return null
        if (String(bytes, 0, 3, Charsets.ISO_8859_1) != "") return null
        // Only major versions 2, 3 and 4 are accepted; each changes how frames are laid out.
        val version = bytes[3].toInt() and 0xFF
        if (version != 2 && version != 3 && version != 4) return null
        val tagSize = syncsafeInt(bytes, 6)
        if (tagSize <= 0 || tagSize > 8 * 1024 * 1024) return null
        // The tag body after the header, cut to the bytes available; with a 512 KiB remote head,
        // frames past that point are lost.
        val tag = bytes.copyOfRange(10, minOf(tagSize + 10L, bytes.size.toLong()).toInt())
        // Header flag bit 0x80 marks unsynchronisation of the whole tag, which is undone before
        // frames are read.
        val unsync = (bytes[5].toInt() and 0x80) != 0
        return parseId3Frames(if (unsync) deUnsynchronise(tag) else tag, version)
    }

    /**
     * Walks the frames one after another. Lyrics, title and artist are collected, and everything
     * parsed before a malformed frame is kept.
     */
    private fun parseId3Frames(tag: ByteArray, version: Int): EmbeddedId3 {
        var pos = 0
        val synced = mutableListOf<VaskLyricsLine>()
        var plain: String? = null
        var title: String? = null
        var artist: String? = null
        while (pos < tag.size) {
            // A zero byte where a frame id should be marks padding, so the walk ends.
            if ((tag[pos].toInt() and 0xFF) == 0) break
            // Version 2 uses 3-character ids and 3-byte sizes; versions 3 and 4 use 4-character
            // ids, 4-byte sizes and 2 flag bytes.
            val idSize = if (version == 2) 3 else 4
            if (pos + idSize + 4 > tag.size) break
            val id = String(tag, pos, idSize, Charsets.ISO_8859_1)
            // Version 4 stores frame sizes syncsafe; version 3 stores them as plain big-endian
            // integers.
            val size = if (version == 2) int3(tag, pos + idSize)
            else if (version == 4) syncsafeInt(tag, pos + idSize)
            else int4(tag, pos + idSize)
            // Frame header length: 3 + 3 = 6 bytes for version 2, and 4 + 4 + 2 = 10 bytes for
            // versions 3 and 4.
            val framePayloadPos = pos + if (version == 2) idSize + 3 else idSize + 6
            // A zero, negative or overrunning size stops the walk. int4 turns a high first byte
            // into a negative size.
            if (size <= 0 || framePayloadPos + size > tag.size) break
            // Reads the second flag byte; bit 0x02 there marks per-frame unsynchronisation.
            val flags = if (version >= 3) tag[pos + idSize + 5].toInt() and 0xFF else 0
            val body = tag.copyOfRange(framePayloadPos, framePayloadPos + size)
            val payload = if (version >= 3 && (flags and 0x02) != 0) deUnsynchronise(body) else body
            // Several SYLT frames add up, the last non-blank USLT wins, and title or artist keep
            // their previous value when decoding gives null.
            when (id) {
                "SYLT", "SLT" -> parseSylt(payload)?.let { synced += it }
                "USLT", "ULT" -> parseUslt(payload)?.takeIf { it.isNotBlank() }?.let { plain = it }
                // Title and artist from the tags are used for the LRCLib search.
                "TIT2", "TT2" -> title = decodeId3TextFrame(payload) ?: title
                "TPE1", "TP1" -> artist = decodeId3TextFrame(payload) ?: artist
            }
            pos = framePayloadPos + size
        }
        // Synced lines take precedence over plain text and are sorted, because frames may come in
        // any order.
        val lyrics = if (synced.isNotEmpty()) VaskLyrics(synced.sortedBy { it.timeMs })
            else plain?.takeIf { it.isNotBlank() }?.let { VaskLyrics(emptyList(), it) }
        return EmbeddedId3(lyrics, title, artist)
    }

    /**
     * The first byte selects the text encoding. The result is trimmed, null when empty, and cut to
     * 300 characters.
     */
    private fun decodeId3TextFrame(payload: ByteArray): String? {
        if (payload.size < 2) return null
        val encoding = payload[0].toInt() and 0xFF
        val text = decodeId3Text(payload.copyOfRange(1, payload.size), encoding).replace("", "").trim()
        return text.takeIf { it.isNotEmpty() }?.take(300)
    }

    /**
     * USLT layout: 1 encoding byte and 3 language bytes, then a terminated descriptor, then the
     * text. If no terminator is found, everything after the first 4 bytes is decoded as the text.
     */
    private fun parseUslt(payload: ByteArray): String? {
        if (payload.size < 4) return null
        val encoding = payload[0].toInt() and 0xFF
        val rest = payload.copyOfRange(4, payload.size)
        val contentStart = indexOfTerminator(rest, 0, encoding).takeIf { it >= 0 }
            ?.let { it + terminatorLen(encoding) }
            ?: return decodeId3Text(rest, encoding)
        return decodeId3Text(rest.copyOfRange(contentStart, rest.size), encoding)
    }

    /**
     * SYLT layout: encoding, 3 language bytes, timestamp format and content type (6 bytes), a
     * terminated descriptor, then repeated pairs of terminated text and a 4-byte time. Returns
     * null when the descriptor has no terminator.
     */
    private fun parseSylt(payload: ByteArray): List<VaskLyricsLine>? {
        if (payload.size < 6) return null
        val encoding = payload[0].toInt() and 0xFF
        val timeFormat = payload[4].toInt() and 0xFF
        val rest = payload.copyOfRange(6, payload.size)
        val contentStart = indexOfTerminator(rest, 0, encoding).takeIf { it >= 0 }
            ?.let { it + terminatorLen(encoding) }
            ?: return null
        var pos = contentStart
        val lines = mutableListOf<VaskLyricsLine>()
        while (pos < rest.size) {
            val textEnd = indexOfTerminator(rest, pos, encoding)
            if (textEnd < 0) break
            val text = decodeId3Text(rest.copyOfRange(pos, textEnd), encoding)
            pos = textEnd + terminatorLen(encoding)
            if (pos + 4 > rest.size) break
            // Format 1: MPEG frames (about 26 ms each), format 2: milliseconds.
            val timeMs = if (timeFormat == 1) int4(rest, pos) * 26L
            else if (timeFormat == 2) int4(rest, pos).toLong()
            else 0L
            pos += 4
            // Blank entries are skipped, but their timestamps are still consumed.
            if (text.isNotBlank()) lines += VaskLyricsLine(timeMs, text)
        }
        return lines
    }

    // Reads the beginning of a remote file (Range request) so its ID3 tag can be parsed.
    private fun fetchHead(url: String, authHeader: String?, maxBytes: Int): ByteArray? {
        // A malformed URL or a non-HTTP connection returns null before any request is sent.
        val connection = runCatching { URL(url).openConnection() as HttpURLConnection }.getOrNull() ?: return null
        return try {
            connection.apply {
                requestMethod = "GET"
                connectTimeout = 10_000
                readTimeout = 15_000
                // Example: maxBytes 524,288 gives "bytes=0-524287". Any 2xx reply is accepted, so
                // both a 206 partial body and a 200 full body are read.
                setRequestProperty("Range", "bytes=0-${maxBytes - 1}")
                if (authHeader != null) setRequestProperty("Authorization", authHeader)
            }
            if (connection.responseCode !in 200..299) null
            else connection.inputStream.use { it.readBytes() }
        } catch (e: Exception) {
            null
        } finally {
            // Runs on success and on failure.
            connection.disconnect()
        }
    }

    /** LRCLIB lyrics fetch; null on failed request or nothing found. */
    @Throws(UnsupportedEncodingException::class)
    private fun fetchLrclib(title: String, artist: String?): VaskLyrics? {
        // Both values are URL-encoded; the artist parameter is left out when blank.
        val query = buildString {
            append("track_name=").append(URLEncoder.encode(title, "UTF-8"))
            if (!artist.isNullOrBlank()) {
                append("&artist_name=").append(URLEncoder.encode(artist, "UTF-8"))
            }
        }
        val connection = runCatching {
            URL("https://lrclib.net/api/get?$query").openConnection() as HttpURLConnection
        }.getOrNull() ?: return null
        return try {
            connection.apply {
                requestMethod = "GET"
                connectTimeout = 10_000
                readTimeout = 10_000
                // Identifies the client to the lyrics service.
                setRequestProperty("User-Agent", "Vask/1.0 (https://project.example)")
            }
            // Any status other than 200, such as a not-found reply, gives null.
            if (connection.responseCode != 200) null
            else {
                val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                // Missing or blank fields count as absent.
                val synced = json.optString("syncedLyrics").takeIf { it.isNotBlank() }
                val plain = json.optString("plainLyrics").takeIf { it.isNotBlank() }
                when {
                    // Synced lyrics take precedence, but parseLrc may still return plain text or
                    // null.
                    synced != null -> parseLrc(synced)
                    plain != null -> VaskLyrics(emptyList(), plain)
                    else -> null
                }
            }
        } catch (e: Exception) {
            null
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Parses LRC text. A line may carry several timestamps ([00:12.00][00:45.00]Refrain);
     * each one gets its own entry with the same text. Text without timestamps is
     * returned as plain lyrics.
     */
    private fun parseLrc(text: String): VaskLyrics? {
        val lines = mutableListOf<VaskLyricsLine>()
        // Each row is handled on its own; the result is collected across rows.
        for (row in text.split("\n")) {
            var rest = row.trimEnd(*charArrayOf())
            val timestamps = mutableListOf<Long>()
            // Removes leading [..] groups one at a time. Example: "[00:12.00][00:45.00]Refrain"
            // adds 12,000 and 45,000 ms, both with the text "Refrain". The loop stops at the first
            // bracket that is not a timestamp.
            while (true) {
                val open = rest.indexOf('[')
                if (open < 0) break
                val close = rest.indexOf(']', open)
                if (close < 0) break
                val timeMs = parseLrcTime(rest.substring(open + 1, close)) ?: break
                timestamps += timeMs
                rest = rest.substring(close + 1)
            }
            if (timestamps.isEmpty()) {
                // A non-blank line without timestamps: treat the whole text as plain lyrics.
                if (row.isNotBlank()) return VaskLyrics(emptyList(), plain = text)
                continue
            }
            val body = rest.trim()
            // Rows with timestamps but no text are skipped.
            if (body.isEmpty()) continue
            timestamps.forEach { lines += VaskLyricsLine(it, body) }
        }
        // Lines are sorted by time; null when no row gave any.
        return lines.takeIf { it.isNotEmpty() }?.let { VaskLyrics(it.sortedBy { line -> line.timeMs }) }
    }

    // LRC timestamp "mm:ss.xx" -> ms; null if not a timestamp.
    private fun parseLrcTime(stamp: String): Long? {
        // Example: "01:23.45" gives 60,000 + 83,450 = 143,450 ms. "1:2:3" or "ar:Name" gives null
        // because the parts do not parse as numbers.
        val colon = stamp.split(":")
        if (colon.size != 2) return null
        val min = colon[0].toLongOrNull() ?: return null
        val sec = colon[1].toDoubleOrNull() ?: return null
        // The seconds are multiplied as a Double, so the fraction is kept until the final toLong
        // truncates it.
        return (min * 60_000L + sec * 1000L).toLong()
    }

    // ID3 text encodings: 0 ISO-8859-1, 1 UTF-16 with BOM, 2 UTF-16BE, 3 UTF-8.
    private fun decodeId3Text(bytes: ByteArray, encoding: Int): String = try {
        // Encoding 1 uses Java's UTF-16 decoder, which reads the byte-order mark. Values above 3
        // are decoded as UTF-8, and any decoding exception gives an empty result.
        when (encoding) {
            0 -> String(bytes, Charsets.ISO_8859_1)
            1 -> String(bytes, Charsets.UTF_16)
            2 -> String(bytes, Charsets.UTF_16BE)
            else -> String(bytes, Charsets.UTF_8)
        }.trim()
    } catch (e: Exception) {
        ""
    }

    /**
     * UTF-16 text ends with two zero bytes; the single-byte encodings end with one.
     */
    private fun terminatorLen(encoding: Int): Int =
        if (encoding == 1 || encoding == 2) 2 else 1

    /**
     * Scans in steps of the terminator length, so for UTF-16 only aligned pairs match. Example:
     * bytes 41 00 00 00 with encoding 1 from 0: the pair at 0 is 41 00, so the result is 2.
     * Returns -1 if nothing is found.
     */
    private fun indexOfTerminator(bytes: ByteArray, from: Int, encoding: Int): Int {
        val step = terminatorLen(encoding)
        var i = from
        while (i + step <= bytes.size) {
            if (step == 1 && bytes[i] == 0.toByte()) return i
            if (step == 2 && bytes[i] == 0.toByte() && bytes[i + 1] == 0.toByte()) return i
            i += step
        }
        return -1
    }

    private fun Int?.orDefault(default: Int): Int = if (this == null) default else this

    /**
     * Each byte carries 7 bits, giving 28 bits in total. Example: 00 00 02 01 gives (2 shl 7) or 1
     * = 257.
     */
    private fun syncsafeInt(bytes: ByteArray, offset: Int): Int =
        ((bytes[offset].toInt() and 0x7F) shl 21) or
            ((bytes[offset + 1].toInt() and 0x7F) shl 14) or
            ((bytes[offset + 2].toInt() and 0x7F) shl 7) or
            (bytes[offset + 3].toInt() and 0x7F)

    /**
     * 24-bit big-endian integer, used for version 2 frame sizes.
     */
    private fun int3(bytes: ByteArray, offset: Int): Int =
        ((bytes[offset].toInt() and 0xFF) shl 16) or
            ((bytes[offset + 1].toInt() and 0xFF) shl 8) or
            (bytes[offset + 2].toInt() and 0xFF)

    /**
     * 32-bit big-endian integer; a first byte of 0x80 or more gives a negative Int.
     */
    private fun int4(bytes: ByteArray, offset: Int): Int =
        ((bytes[offset].toInt() and 0xFF) shl 24) or
            ((bytes[offset + 1].toInt() and 0xFF) shl 16) or
            ((bytes[offset + 2].toInt() and 0xFF) shl 8) or
            (bytes[offset + 3].toInt() and 0xFF)

    // Undoes ID3 unsynchronisation: 0xFF 0x00 -> 0xFF.
    private fun deUnsynchronise(bytes: ByteArray): ByteArray {
        // Example: FF 00 E0 becomes FF E0. Only a 00 directly after FF is removed; any other byte
        // is copied unchanged.
        val out = ByteArrayOutputStream(bytes.size)
        var i = 0
        while (i < bytes.size) {
            val b = bytes[i].toInt() and 0xFF
            if (b == 0xFF && i + 1 < bytes.size && (bytes[i + 1].toInt() and 0xFF) == 0x00) {
                out.write(0xFF)
                i += 2
            } else {
                out.write(b)
                i++
            }
        }
        return out.toByteArray()
    }

    // Audio messages of the chats in the queue, used to download their attachments.
    private val messagesByChat = mutableMapOf<String, List<VaskMessage>>()

    /**
     * Turns a chat's audio messages into queue items. The subtitle is the group title or the
     * contact's display name, with a fallback when it is not found; the artwork is the group or
     * contact avatar. Items with content type "audio/mp4" become voice items.
     */
    private fun buildItems(store: VaskLocalDataStore, chatId: String, chatMessages: List<VaskMessage>): List<VaskMediaItem> {
        val isGroup = store.isGroupChat(chatId)
        val sessionTitle: String
        val groupAvatar: String?
        if (isGroup) {
            val group = store.groups.firstOrNull { it.id == chatId }
            sessionTitle = group?.title ?: "Group"
            groupAvatar = group?.avatarLocalUri
        } else {
            val chat = store.chat(chatId)
            sessionTitle = chat?.let { store.contact(it.contactId)?.displayName } ?: "Vask"
            groupAvatar = chat?.let { store.contact(it.contactId)?.avatarLocalUri }
        }
        // Falls back to a fixed English title when there is no context.
        val voiceMessageTitle = appContext?.getString(R.string.voice_message) ?: "Voice message"
        return chatMessages.map { message ->
            val isVoice = message.attachmentContentType?.lowercase() == "audio/mp4"
            VaskMediaItem(
                uri = message.audioLocalUri ?: message.attachmentLocalUri,
                messageId = message.id,
                chatId = chatId,
                title = if (isVoice) voiceMessageTitle
                    else message.attachmentFileName?.takeIf { it.isNotBlank() } ?: voiceMessageTitle,
                subtitle = sessionTitle,
                avatarUri = groupAvatar,
                isVoice = isVoice,
                durationMs = (message.duration ?: 0L) * 1000L
            )
        }
    }

    /**
     * Does nothing once bound. Otherwise it starts the service in the foreground and binds;
     * failures of either call are swallowed, and playback requests then wait in pendingPlay.
     */
    private fun ensureService(context: Context) {
        if (service != null) return
        val intent = Intent(context, VaskMediaPlaybackService::class.java)
        runCatching { context.startForegroundService(intent) }
        runCatching { context.bindService(intent, connection, Context.BIND_AUTO_CREATE) }
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // A binder of any other type is ignored and the service stays null.
            val bound = (binder as? VaskMediaPlaybackService.LocalBinder)?.service ?: return
            service = bound
            // The listener is attached before the replay so callbacks from the replayed playback
            // reach this object.
            bound.setListener(serviceListener)
            pendingPlay?.let { (index, uri) ->
                pendingPlay = null
                playItemResolved(index, uri)
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // If the service goes away with a queue loaded, the state is reset so the UI shows
            // nothing playing.
            service = null
            if (queue.isNotEmpty()) reset()
        }
    }

    // Autoplay: when the queue ends on a Yandex track, up to 20 unseen tracks from the home
    // sections are appended and playback continues with the first of them. Audiobooks don't autoplay.
    private fun autoplayContinue() {
        // Runs when the last track finishes with repeat off. Only a non-voice "yandex:" track
        // outside the audiobooks, with no fetch already running, leads to a fetch; otherwise
        // playback just stops.
        val currentItemValue = queue.getOrNull(queueIndex)
        if (currentItemValue != null && currentItemValue.messageId.startsWith("yandex:") && !currentItemValue.isVoice &&
            playingUri?.contains("/audiobooks/") != true && !autoplayFetching
        ) {
            val context = appContext
            val store = context?.let { VaskLocalDataStore.getInstance(it) }
            val baseUrl = store?.backendClient()?.baseUrl()
            val token = store?.sessionToken()
            if (context != null && baseUrl != null && token != null) {
                autoplayFetching = true
                // Snapshot of the queue reference, compared by identity after the fetch to detect
                // that the queue was replaced meanwhile.
                val fetchQueue = queue
                // Paths already queued are excluded so autoplay does not repeat them.
                val seenPaths = queue.map { it.messageId }.toSet()
                Thread {
                    // Fetched on a plain thread with runBlocking; a null result counts as no
                    // sections.
                    val sections = runBlocking { fetchSections(baseUrl, token) } ?: emptyList()
                    // Tracks of all home sections, including those inside their collections.
                    val candidates = sections.flatMap { section ->
                        val sectionTracks = section.tracks + section.collections.orEmpty().flatMap { it.tracks }
                        sectionTracks
                    }.distinctBy { it.path }.filter { "yandex:${it.path}" !in seenPaths }.take(20)
                    Handler(Looper.getMainLooper()).post {
                        autoplayFetching = false
                        // The player was closed or given another queue while fetching.
                        if (queue !== fetchQueue) return@post
                        // Nothing new found: start the queue over from the first track.
                        if (candidates.isEmpty()) {
                            playItem(0)
                            return@post
                        }
                        // New items carry no local URI and a duration of 0; playItem streams them
                        // through remoteUrl, and the service reports the real length.
                        val newItems = candidates.map { track ->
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
                                durationMs = 0L,
                                remoteUrl = YandexMusicRepository.downloadUrl(baseUrl, track.path)
                            )
                        }
                        // The first appended item's index is the old queue size: 5 queued items
                        // means playback continues at index 5.
                        val firstNew = queue.size
                        queue = queue + newItems
                        playItem(firstNew)
                    }
                }.start()
                return
            }
            // Without a context, backend URL or token, autoplay cannot fetch, so playback stops.
            isPlaying = false
            return
        }
        // Tracks without the "yandex:" prefix stop at the end; isPlaying stays as it is while a
        // fetch is in flight.
        if (!autoplayFetching) isPlaying = false
    }

    // Custom actions for the car playback state; cached until something changes.
    private var carActionsCache: List<PlaybackStateCompat.CustomAction>? = null
    /**
     * Lets other code force the dashboard buttons to rebuild on the next request.
     */
    fun refreshCarButtons() { carActionsCache = null }

    /**
     * For "yandex:" tracks, builds five actions in the order dislike, repeat, listens, like,
     * lyrics; for any other track only repeat and lyrics. Returns an empty list without a context.
     */
    private fun buildCarActions(): List<PlaybackStateCompat.CustomAction> {
        val context = appContext ?: return emptyList()
        val item = currentItem
        val hasYandexTrack = item != null && !item.isVoice && item.messageId.startsWith("yandex:")
        // The !! holds because hasYandexTrack is only true when item is non-null.
        val yandexPath = if (hasYandexTrack) item!!.messageId.removePrefix("yandex:") else null
        val actions = mutableListOf<PlaybackStateCompat.CustomAction>()

        // Yandex tracks only: dislike / listens / like.
        if (yandexPath != null) {
            // Dislike: sends the dislike and skips to the next track.
            actions += PlaybackStateCompat.CustomAction.Builder(
                "vask.action.CAR_DISLIKE",
                context.getString(R.string.car_dislike),
                R.drawable.ic_thumb_down
            ).build()
        }

        // Repeat mode; a click cycles Off -> All -> One.
        val (repeatLabel, repeatIcon) = when (repeatMode) {
            // The label and icon show the current mode, so the button must be rebuilt after each
            // cycle.
            RepeatMode.Off -> R.string.car_repeat_off to R.drawable.ic_repeat
            RepeatMode.All -> R.string.car_repeat_all to R.drawable.ic_repeat_active
            RepeatMode.One -> R.string.car_repeat_one to R.drawable.ic_repeat_one_active
        }
        actions += PlaybackStateCompat.CustomAction.Builder(
            "vask.action.CAR_REPEAT",
            context.getString(repeatLabel),
            repeatIcon
        ).build()

        if (yandexPath != null) {
            val key = currentTrackKey()
            // The count shown on the button comes from the same key that registerListenIfNeeded
            // increments.
            val listens = key?.let { listenCount(it) } ?: 0
            actions += PlaybackStateCompat.CustomAction.Builder(
                "vask.action.CAR_LISTENS",
                context.getString(R.string.car_listens_label, listens),
                R.drawable.ic_headphones
            ).build()
            // Like state comes from the shared like store.
            val liked = VaskLikeStore.localPaths(context).any { VaskLikeStore.nfc(it) == VaskLikeStore.nfc(yandexPath) }
            actions += PlaybackStateCompat.CustomAction.Builder(
                "vask.action.CAR_LIKE",
                context.getString(if (liked) R.string.car_liked else R.string.car_like),
                if (liked) R.drawable.ic_favorite_red else R.drawable.ic_favorite_border
            ).build()
        }

        // Karaoke toggle, shown for every track.
        actions += PlaybackStateCompat.CustomAction.Builder(
            "vask.action.CAR_LYRICS",
            context.getString(R.string.car_lyrics),
            R.drawable.ic_car_lyrics
        ).build()

        return actions
    }

    // Key of current track in listenCounts: the Yandex path or "chat:<messageId>"
    // in lower case. null for voice message.
    private fun currentTrackKey(): String? {
        val item = currentItem ?: return null
        if (item.isVoice) return null
        return if (item.messageId.startsWith("yandex:")) item.messageId.removePrefix("yandex:")
        else "chat:${item.messageId.lowercase()}"
    }

    /**
     * Bridge for service callbacks; every method runs the controller logic that the matching event
     * needs.
     */
    private val serviceListener = object : VaskMediaPlaybackService.Listener {
        // Built lazily and reused until some change sets carActionsCache to null.
        override fun carPlaybackActions(): List<PlaybackStateCompat.CustomAction> =
            carActionsCache ?: buildCarActions().also { carActionsCache = it }

        // Car buttons: like / dislike for Yandex tracks, karaoke and repeat.
        override fun onCarCustomAction(action: String) {
            when (action) {
                "vask.action.CAR_LIKE",
                "vask.action.CAR_DISLIKE" -> {
                    val context = appContext ?: return
                    val item = currentItem ?: return
                    // The early returns here also skip the cache reset at the bottom, so the
                    // buttons stay unchanged.
                    if (item.isVoice || !item.messageId.startsWith("yandex:")) return
                    val path = item.messageId.removePrefix("yandex:")
                    val store = VaskLocalDataStore.getInstance(context)
                    val baseUrl = store.backendClient().baseUrl()
                    val token = store.sessionToken() ?: return
                    if (action == "vask.action.CAR_LIKE") {
                        // Toggle the like in the shared like store.
                        VaskLikeStore.toggle(context, path, baseUrl, token)
                    } else {
                        // Send the dislike off the main thread and skip to the next track.
                        Thread {
                            runBlocking { setDislikedFor(baseUrl, token, path) }
                        }.start()
                        // next() moves on only when there is a following item; on the last item
                        // the disliked track keeps playing.
                        next()
                    }
                }
                "vask.action.CAR_LISTENS" -> {} // count badge, no action
                "vask.action.CAR_LYRICS" -> toggleCarLyrics()
                "vask.action.CAR_REPEAT" -> cycleRepeatMode()
            }
            // Like/repeat/lyrics changed — rebuild buttons on the dashboard.
            carActionsCache = null
        }

        override fun onPlaybackProgress(positionMs: Long, durationMs: Long) {
            // Qualified because the positionMs parameter shadows the property.
            VaskMediaPlayerController.positionMs = positionMs
            progressSeconds = positionMs / 1000
            totalSeconds = durationMs / 1000
            // Count the listen once the threshold is passed.
            registerListenIfNeeded(progressSeconds, totalSeconds)
            if (carLyricsEnabled) {
                // Update the karaoke line on the dashboard.
                syncCarKaraoke(positionMs)
            }
            // Save the audiobook position roughly every 10 seconds.
            if (positionMs % 10_000 < 500) saveResumePosition()
        }

        override fun onPlaybackStateChanged(playing: Boolean) {
            isPlaying = playing
        }

        override fun onPlaybackCompleted() {
            // Audiobook finished — forget its resume position so it doesn't resume at the end.
            playingUri?.let { if (it.contains("/audiobooks/")) resumePositions.remove(it) }
            // One replays the same index, All wraps from the last item to 0, and Off advances or
            // hands over to autoplay at the end.
            when (repeatMode) {
                RepeatMode.One -> playItem(queueIndex)
                RepeatMode.All -> playItem(if (canGoNext) queueIndex + 1 else 0)
                RepeatMode.Off -> {
                    if (canGoNext) playItem(queueIndex + 1) else autoplayContinue()
                }
            }
        }

        override fun onPlaybackError() {
            // A Yandex download URL that fails to stream gets one retry via a cached download.
            val failed = queue.getOrNull(queueIndex)
            val remote = failed?.remoteUrl
            // The flag allows a single cached-download retry per item; a second failure goes to
            // the next item or close.
            if (!currentNeedsDownloadRetry && failed != null && remote != null &&
                remote.contains("/yandex/public/download")
            ) {
                currentNeedsDownloadRetry = true
                playItemViaDownload(queueIndex, failed)
                return
            }
            // Same outcome as the controller's internal onPlaybackError.
            if (canGoNext) playItem(queueIndex + 1) else close()
        }

        // Next and previous requests from the media session follow the same canGoNext and
        // canGoPrev rules as the UI.
        override fun onNext() = next()

        override fun onPrevious() = prev()
    }

    /**
     * Clears playback and UI state. repeatMode, carLyricsEnabled, listen counts, resume positions,
     * messagesByChat and the karaoke card are kept.
     */
    private fun reset() {
        pendingPlay = null
        playingUri = null
        progressSeconds = 0
        positionMs = 0
        totalSeconds = 0
        lyrics = null
        lyricsLoading = false
        lyricsFailed = false
        isPlaying = false
        // Only the stored speed goes back to 1; nothing is sent to the service here.
        speed = 1f
        loading = false
        artBitmap = null
        queue = emptyList()
        queueIndex = -1
    }
}
