/*
 * Shows a movie fullscreen with ExoPlayer and overlays its controls, keeping all playback state in
 * remembered Compose states that the player listener, polling effects and controls read and write.
 * A DisposableEffect keyed on the URL builds, starts and releases the player, and its listener
 * reports readiness, errors and video size. While playing, effects poll the position and hide the
 * controls after a pause in interaction. A detection effect samples TextureView frames to find the
 * non-black area, and applyCrop scales the view's transform so that area fills the screen. Audio
 * tracks are numbered over a flattened list of every audio group's tracks, built the same way for
 * labelling and for selection.
 */
package com.lorranex.android.media

import android.graphics.Matrix
import android.graphics.RectF
import android.view.TextureView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.lorranex.android.ui.VaskColors
import com.lorranex.android.ui.VaskLiveLog
import com.lorranex.android.ui.durationText
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * Durations at or above twelve hours (43,200,000 ms) are ignored, and so are non-positive ones
 * such as C.TIME_UNSET. The slider then stays disabled until a plausible value appears.
 */
private const val MAX_SANE_DURATION_MS = 12L * 60L * 60L * 1000L

/**
 * Keys are three-letter lowercase codes. A null value behaves like a missing key, so "und" falls
 * back to the uppercased raw code.
 */
private val KNOWN_LANGUAGES = mapOf(
    "rus" to "Russian", "eng" to "English", "fre" to "French", "ger" to "German",
    "spa" to "Spanish", "ita" to "Italian", "por" to "Portuguese", "jpn" to "Japanese",
    "chi" to "Chinese", "kor" to "Korean", "tur" to "Turkish", "ukr" to "Ukrainian",
    "pol" to "Polish", "ara" to "Arabic", "hin" to "Hindi", "und" to null,
)

private fun trackLabel(index: Int, language: String?): String {
    // Only the first three characters are matched. "eng-US" becomes "eng" and gives "English ·
    // Track 1" for index 0, "en" gives "EN · Track 1", and a null language gives "Unknown · Track
    // 1".
    val code = language?.lowercase()?.take(3)
    val name = code?.let { KNOWN_LANGUAGES[it] } ?: (language?.uppercase() ?: "Unknown")
    return "$name · Track ${index + 1}"
}

/**
 * Fullscreen movie player — tap the video to toggle the controls overlay
 * (play/pause, seek, close).
 */
@Composable
fun VaskMoviePlayerContent(title: String, url: String?, onClose: () -> Unit) {
    // The DisposableEffect sets this and clears it on dispose. Every other reader goes through ?.
    // so that nothing touches a player after release.
    val player = remember { mutableStateOf<ExoPlayer?>(null) }
    // This becomes true on the first STATE_READY, and no code here sets it back. It gates position
    // polling, control auto-hide and black-bar detection.
    val prepared = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // The polling loop and a slider drag both write this, and the value it holds when a drag ends
    // is where the seek goes.
    val positionMs = remember { mutableStateOf(0L) }
    val durationMs = remember { mutableStateOf(0L) }
    val playing = remember { mutableStateOf(false) }
    val audioTracks = remember { mutableStateOf(emptyList<MovieAudioTrack>()) }
    val showTracks = remember { mutableStateOf(false) }
    val showControls = remember { mutableStateOf(true) }
    val stateChangedAtMs = remember { mutableStateOf(0L) }
    val stallCount = remember { mutableStateOf(0) }
    // The surface callbacks set this once the surface exists and clear it when the surface is
    // destroyed. Crop and detection code skip their work while it is null.
    val textureView = remember { mutableStateOf<TextureView?>(null) }
    // This is the decoded video width and height from the player, and only positive sizes are
    // stored.
    val videoSize = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    /** Detected content rect in texture-normalized coordinates. */
    val contentRect = remember { mutableStateOf<RectF?>(null) }
    val context = LocalContext.current

    // Keyed on both flags, the loop restarts on every change and runs every 250 ms only while
    // prepared and playing. Duration is written only when it is plausible and different, which
    // avoids needless state writes.
    LaunchedEffect(prepared.value, playing.value) {
        while (prepared.value && playing.value) {
            player.value?.let { positionMs.value = it.currentPosition }
            player.value?.let { p ->
                val d = p.duration
                if (d > 0 && d < MAX_SANE_DURATION_MS && d != durationMs.value) durationMs.value = d
            }
            delay(250)
        }
    }

    // Keying on showControls restarts the three-second timer each time the controls are shown. If
    // playback pauses first, the effect is cancelled and the controls stay visible.
    LaunchedEffect(prepared.value, playing.value, showControls.value) {
        if (prepared.value && playing.value && showControls.value) {
            delay(3000)
            showControls.value = false
        }
    }

    // Black-bar detection: sample the texture, widen the known-content rect
    // across samples and fit the view to it. Retries with growing delays; an
    // attempt only counts once a frame could be read.
    LaunchedEffect(prepared.value) {
        // No frame can be read before the first READY.
        if (!prepared.value) return@LaunchedEffect
        // bounds holds the pixel union of the accepted scans, and bw and bh hold the frame size it
        // belongs to.
        var bounds: IntArray? = null
        var bw = 0
        var bh = 0
        var attempt = 0
        // Counted attempts wait 500, 1200, 1900, 2600 and 3300 ms. While no view or bitmap is
        // available, attempt stays the same, so the loop keeps retrying every 500 ms until the
        // effect is cancelled.
        while (attempt < 5 && contentRect.value == null) {
            delay(500L + attempt * 700L)
            val view = textureView.value ?: continue
            // TextureView.getBitmap returns a copy at the view's size, so the scan coordinates are
            // in view pixels. Any throw or null result just retries.
            val bmp = runCatching { view.bitmap }.getOrNull() ?: continue
            val w = bmp.width
            val h = bmp.height
            if (w <= 0 || h <= 0) { bmp.recycle(); continue }
            // Pixels are copied out so the bitmap can be recycled before the scan runs on another
            // thread.
            val px = IntArray(w * h)
            bmp.getPixels(px, 0, w, 0, 0, w, h)
            bmp.recycle()
            // An attempt counts once a frame was read, even when the frame turns out all black.
            attempt++
            val found = withContext(Dispatchers.Default) { scanContentBounds(px, w, h) } ?: continue
            val acc = bounds
            // The union only makes sense for same-sized frames. If the view size changed,
            // accumulation restarts from this frame.
            if (acc != null && bw == w && bh == h) {
                // Accumulate the union across frames.
                acc[0] = minOf(acc[0], found[0]); acc[1] = minOf(acc[1], found[1])
                acc[2] = maxOf(acc[2], found[2]); acc[3] = maxOf(acc[3], found[3])
            } else { bounds = found; bw = w; bh = h }
            val b = bounds!!
            // Sanity: reject rects outside the expected size and bounds.
            val rect = RectF(b[0].toFloat() / w, b[1].toFloat() / h,
                b[2].toFloat() / w, b[3].toFloat() / h)
            // Example: in a 1920x1080 view whose content rows run from 140 to 938, the height is
            // about 0.74 and the rect is accepted. A 0.2-high band is rejected, but it stays in
            // the union for later frames.
            if (rect.width() !in 0.25f..1.05f || rect.height() !in 0.25f..1.05f ||
                rect.left <= -0.05f || rect.top <= -0.05f || rect.right >= 1.05f || rect.bottom >= 1.05f) {
                VaskLiveLog.append("movie: crop rejected ${"%.2f".format(rect.left)} ${"%.2f".format(rect.top)} ${"%.2f".format(rect.right)} ${"%.2f".format(rect.bottom)}")
                continue
            }
            // Setting the rect ends the loop and triggers the crop effect below.
            contentRect.value = rect
            VaskLiveLog.append("movie: crop ${"%.2f".format(rect.left)} ${"%.2f".format(rect.top)} ${"%.2f".format(rect.right)} ${"%.2f".format(rect.bottom)}")
        }
    }

    // Re-apply the crop whenever the rect, the video size or the view changes.
    LaunchedEffect(contentRect.value, videoSize.value, textureView.value) {
        // If either the view or the size is missing, the crop waits for the next key change. A
        // null rect resets the view to the identity transform.
        val view = textureView.value ?: return@LaunchedEffect
        val size = videoSize.value ?: return@LaunchedEffect
        applyCrop(view, size.first, size.second, contentRect.value)
    }

    // Each new URL first disposes and releases the previous player and then builds a fresh one.
    // Title changes do not rebuild the player.
    DisposableEffect(url) {
        val openedAt = System.currentTimeMillis()
        VaskLiveLog.append("movie: open ${title.take(60)}")
        // EXTENSION_RENDERER_MODE_ON allows extension renderers when they are present and ranks
        // them after the built-in renderers of the same type.
        val renderers = DefaultRenderersFactory(context)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
        val builder = ExoPlayer.Builder(context, renderers)
        // Network URLs go through OkHttp with long connect/read timeouts.
        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
            val okFactory = OkHttpDataSource.Factory(
                OkHttpClient.Builder()
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .build()
            )
            builder.setMediaSourceFactory(DefaultMediaSourceFactory(okFactory))
        }
        val exo = builder.build()
        player.value = exo
        // Playback starts on its own at the first READY, which then reports isPlaying as true.
        exo.playWhenReady = true

        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                VaskLiveLog.append("movie: state=$state")
                stateChangedAtMs.value = System.currentTimeMillis() - openedAt
                when (state) {
                    // Audio tracks are collected again at every READY, so a rebuffer after a seek
                    // refreshes the list too.
                    Player.STATE_READY -> {
                        loading.value = false
                        prepared.value = true
                        playing.value = exo.isPlaying
                        player.value?.let { p ->
                            val d = p.duration
                            if (d > 0 && d < MAX_SANE_DURATION_MS) durationMs.value = d
                            audioTracks.value = collectMovieAudioTracks(p)
                        }
                    }
                    // STATE_IDLE is not handled, so loading keeps whatever value it had.
                    Player.STATE_BUFFERING -> loading.value = true
                    // Clearing playing stops polling and the auto-hide timer, so the controls stay
                    // until tapped.
                    Player.STATE_ENDED -> {
                        playing.value = false
                        loading.value = false
                    }
                }
            }
            // With error set, the message and its Close link replace the controls overlay. Nothing
            // here retries playback.
            override fun onPlayerError(e: PlaybackException) {
                VaskLiveLog.append("movie: error ${e.message}")
                loading.value = false
                error.value = e.message ?: "Playback failed"
            }
            override fun onVideoSizeChanged(videoSizeChanged: VideoSize) {
                val w = videoSizeChanged.width
                val h = videoSizeChanged.height
                // Zero sizes can be reported before the first frame or for audio-only media, and
                // they are ignored.
                if (w <= 0 || h <= 0) return
                videoSize.value = w to h
            }
        }
        // The listener is attached before prepare() so that the first state changes reach it.
        exo.addListener(listener)

        // runCatching only catches errors thrown synchronously here. Later playback failures
        // arrive through onPlayerError.
        if (url != null) {
            runCatching {
                exo.setMediaItem(MediaItem.fromUri(url))
                // If the surface is not ready yet, onSurfaceTextureAvailable attaches the view
                // later.
                textureView.value?.let { exo.setVideoTextureView(it) }
                exo.prepare()
            }.onFailure { e ->
                VaskLiveLog.append("movie: load failed ${e.message}")
                error.value = e.message ?: "Load failed"
            }
        } else {
            // The player is still built and released, but the error view is shown at once.
            error.value = "No source"
        }
        // release() must come before clearing the reference, so that later callbacks see null
        // instead of a released player. The position is logged in whole seconds.
        onDispose {
            VaskLiveLog.append("movie: dispose pos=${positionMs.value / 1000}s stalls=${stallCount.value}")
            exo.release()
            player.value = null
        }
    }

    // A tap on empty space toggles the controls with no ripple, while buttons inside consume their
    // own taps.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) { showControls.value = !showControls.value },
    ) {
        // Video surface
        AndroidView(
            factory = { ctx ->
                TextureView(ctx).also { tv ->
                    tv.surfaceTextureListener = object : android.view.TextureView.SurfaceTextureListener {
                        override fun onSurfaceTextureAvailable(
                            surface: android.graphics.SurfaceTexture, width: Int, height: Int,
                        ) {
                            // Publishing the view also triggers the crop effect, which is keyed on
                            // it.
                            textureView.value = tv
                            player.value?.setVideoTextureView(tv)
                            val size = videoSize.value
                            // The crop is applied here as well because the player may have
                            // reported its size before the surface existed.
                            if (size != null) applyCrop(tv, size.first, size.second, contentRect.value)
                        }
                        override fun onSurfaceTextureSizeChanged(
                            surface: android.graphics.SurfaceTexture, width: Int, height: Int,
                        ) {
                            val size = videoSize.value
                            // Only the view dimensions matter for the transform, so unknown video
                            // sizes are passed as 0.
                            applyCrop(tv, size?.first ?: 0, size?.second ?: 0, contentRect.value)
                        }
                        // Returning true lets the TextureView release the SurfaceTexture itself.
                        override fun onSurfaceTextureDestroyed(surface: android.graphics.SurfaceTexture): Boolean {
                            textureView.value = null
                            return true
                        }
                        override fun onSurfaceTextureUpdated(surface: android.graphics.SurfaceTexture) {}
                    }
                }
            },
            modifier = Modifier
                .fillMaxSize()
                .onSizeChanged { size ->
                    // Re-apply the crop for the new view size.
                    if (size.width > 0 && size.height > 0) {
                        // A size change can arrive before the surface exists, and in that case
                        // there is nothing to transform.
                        val tv = textureView.value ?: return@onSizeChanged
                        val vs = videoSize.value
                        applyCrop(tv, vs?.first ?: 0, vs?.second ?: 0, contentRect.value)
                    }
                },
        )

        // Buffering indicator
        if (loading.value) {
            // This spinner shows between STATE_BUFFERING and the next READY, ENDED or error.
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center),
                color = Color.White,
            )
        }

        // Error
        error.value?.let { message ->
            Column(
                modifier = Modifier.align(Alignment.Center).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(message, color = Color.White, fontSize = 15.sp)
                Spacer(Modifier.height(10.dp))
                Text(
                    "Close",
                    color = VaskColors.accentBlue,
                    fontSize = 14.sp,
                    modifier = Modifier.clickable { onClose() },
                )
            }
        }

        // Controls overlay
        if (showControls.value && error.value == null) {
            // Top bar: title + close
            Row(
                Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .background(Color.Black.copy(alpha = 0.55f))
                    .padding(horizontal = 6.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the title take the space left beside the close button and
                // ellipsize there.
                Text(
                    title,
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f).padding(start = 8.dp),
                )
                IconButton(onClick = onClose) {
                    Icon(Icons.Filled.Close, contentDescription = "Close", tint = Color.White)
                }
            }

            // Bottom bar: play/pause + seek slider
            Column(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .background(Color.Black.copy(alpha = 0.55f))
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // playing is updated at once because the listener only refreshes it at READY
                    // and ENDED. Errors from a missing or released player are swallowed.
                    IconButton(onClick = {
                        if (playing.value) {
                            runCatching { player.value?.pause() }
                            playing.value = false
                        } else {
                            runCatching { player.value?.play() }
                            playing.value = true
                        }
                    }) {
                        Icon(
                            if (playing.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            contentDescription = if (playing.value) "Pause" else "Play",
                            modifier = Modifier.size(30.dp),
                            tint = Color.White,
                        )
                    }
                    // The position is passed in whole seconds.
                    Text(
                        durationText(positionMs.value / 1000),
                        color = Color.White,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(start = 4.dp),
                    )
                    // Clamping d to at least 1 keeps a valid slider range while the duration is
                    // unknown. For example, durationMs 0 gives the range 0..1 with the slider
                    // disabled.
                    val d = maxOf(durationMs.value, 1L)
                    Slider(
                        value = positionMs.value.coerceIn(0, d).toFloat(),
                        onValueChange = { positionMs.value = it.toLong() },
                        valueRange = 0f..d.toFloat(),
                        modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                        enabled = durationMs.value > 0,
                        onValueChangeFinished = {
                            player.value?.seekTo(positionMs.value)
                            VaskLiveLog.append("movie: seek to ${positionMs.value / 1000}s")
                        },
                    )
                    // While no plausible duration has arrived, the end label shows "--:--".
                    Text(
                        if (durationMs.value > 0) durationText(durationMs.value / 1000) else "--:--",
                        color = Color.White,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(end = 4.dp),
                    )
                    // The selector only appears when there is more than one audio track to choose
                    // from.
                    if (audioTracks.value.size > 1) {
                        Box {
                            IconButton(onClick = { showTracks.value = true }) {
                                Icon(Icons.Filled.Audiotrack, contentDescription = "Audio tracks", tint = Color.White)
                            }
                            DropdownMenu(
                                expanded = showTracks.value,
                                onDismissRequest = { showTracks.value = false },
                            ) {
                                // Menu items show trackLabel of the index and language, while the
                                // log uses the track's own label.
                                audioTracks.value.forEach { track ->
                                    DropdownMenuItem(
                                        text = { Text(trackLabel(track.index, track.language)) },
                                        onClick = {
                                            showTracks.value = false
                                            runCatching {
                                                player.value?.let { p ->
                                                    // track.index counts the audio tracks of all audio groups in order.
                                                    val group = audioTrackSlots(p).getOrNull(track.index)
                                                    if (group != null) {
                                                        // setOverrideForType replaces any earlier audio
                                                        // override, so only one audio track is forced at a
                                                        // time.
                                                        p.trackSelectionParameters =
                                                            p.trackSelectionParameters.buildUpon()
                                                                .setOverrideForType(
                                                                    TrackSelectionOverride(group.first.mediaTrackGroup, group.second),
                                                                )
                                                                .build()
                                                    }
                                                }
                                            }
                                            VaskLiveLog.append("movie: audio track -> ${track.label}")
                                        },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
/** The movie player in a full-screen dialog; dismissing the dialog closes the player. */
@Composable
fun VaskMoviePlayerDialog(title: String, url: String?, onDismiss: () -> Unit) {
    // Turning off the platform width lets the content span the whole screen. Turning off
    // decorFitsSystemWindows draws it behind the system bars, which is why the bars add status-
    // and navigation-bar padding.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // onDismiss is used as the player's close action too, so the Close button and the error
        // link both dismiss the dialog.
        VaskMoviePlayerContent(title, url, onDismiss)
    }
}

/** Every audio track of the player as (its group, its index in the group), in the groups' order. */
private fun audioTrackSlots(player: Player): List<Pair<Tracks.Group, Int>> =
    player.currentTracks.groups
        .filter { it.type == C.TRACK_TYPE_AUDIO }
        .flatMap { group -> (0 until group.length).map { group to it } }

/**
 * The audio tracks the player offers, numbered across all audio groups; the label is the track's
 * own label when the file names one, else its language and number.
 */
internal fun collectMovieAudioTracks(player: Player): List<MovieAudioTrack> =
    audioTrackSlots(player).mapIndexed { index, (group, trackIndex) ->
        val format = group.getTrackFormat(trackIndex)
        // index is the position in the flattened slot list, the same numbering the click handler
        // resolves through audioTrackSlots. Example: groups audio A with 2 tracks, then video,
        // then audio B with 1 track give slots (A,0), (A,1), (B,0), so index 2 means B's first
        // track.
        MovieAudioTrack(
            index = index,
            language = format.language,
            label = format.label?.takeIf { it.isNotBlank() } ?: trackLabel(index, format.language),
        )
    }

/**
 * Scan an ARGB frame for the bounding box of pixels brighter than the black
 * threshold. Returns [left, top, right, bottom] in pixels, or null when no
 * bright pixel was found.
 */
private fun scanContentBounds(px: IntArray, w: Int, h: Int): IntArray? {
    // A sample counts as content when any colour channel exceeds 12 out of 255, and alpha is
    // ignored.
    val thresh = 12
    // These start as sentinels past the opposite edges, so that right staying at -1 means no
    // sample passed.
    var left = w
    var right = -1
    var top = h
    var bottom = -1
    // Sample every third pixel in both directions.
    val step = 3
    // Only coordinates that are multiples of 3 are read, so detected edges can be up to 2 px
    // inside the true edge. A 1920x1080 frame costs 640 × 360 = 230,400 samples.
    var y = 0
    while (y < h) {
        val row = y * w
        var x = 0
        while (x < w) {
            val c = px[row + x]
            // Each pixel is a packed ARGB int, and shifting extracts the red, green and blue
            // bytes.
            val r = (c shr 16) and 0xff
            val g = (c shr 8) and 0xff
            val b = c and 0xff
            if (r > thresh || g > thresh || b > thresh) {
                if (x < left) left = x
                if (x > right) right = x
                if (y < top) top = y
                if (y > bottom) bottom = y
            }
            x += step
        }
        y += step
    }
    if (right < 0) return null
    // All four values are inclusive sample coordinates within 0..w-1 and 0..h-1.
    return intArrayOf(left, top, right, bottom)
}

/**
 * Normalized crop transform: stretch the detected content rect to fill the
 * view (uniform scale + translate). rect null → identity.
 */
private fun applyCrop(tv: TextureView, videoW: Int, videoH: Int, rect: RectF?) {
    val vw = tv.width
    val vh = tv.height
    // An unmeasured view keeps its previous transform, and a later size callback calls this again.
    if (vw <= 0 || vh <= 0) return
    // A new Matrix is the identity, so a null rect resets any earlier crop.
    val m = Matrix()
    if (rect != null) {
        // Make the margins symmetric: when opposite margins differ by more
        // than 0.02, use the smaller one on both sides.
        var top = rect.top; var bottom = rect.bottom
        // Example: top 0.10 and bottom 0.86 give a bottom margin of 0.14. The minimum is 0.10 and
        // 0.14 > 0.12, so both edges move to 0.10 and 0.90.
        val bottomMargin = 1f - bottom
        val minV = minOf(top, bottomMargin)
        if (bottomMargin > minV + 0.02f || top > minV + 0.02f) { bottom = 1f - minV; top = minV }
        var left = rect.left; var right = rect.right
        val rightMargin = 1f - right
        val minH = minOf(left, rightMargin)
        if (rightMargin > minH + 0.02f || left > minH + 0.02f) { right = 1f - minH; left = minH }
        val w = right - left
        val h = bottom - top
        if (w > 0 && h > 0) {
            // The larger factor makes the rect fill the view in both directions, cropping the
            // other one, with the same scale on both axes. Example: a width of 1.0 and a height of
            // 0.8 give s = 1.25.
            val s = maxOf(1f / w, 1f / h)
            m.postScale(s, s)
            // The rect's centre in view pixels is scaled with everything else and then translated
            // to the view centre. Example: vh = 1080 and top/bottom 0.1/0.9 give cy = 540 and s =
            // 1.25, so ty = 540 - 675 = -135.
            val cx = (left + right) / 2 * vw
            val cy = (top + bottom) / 2 * vh
            m.postTranslate(vw / 2f - cx * s, vh / 2f - cy * s)
        }
    }
    // setTransform replaces the whole view transform, so each call starts again from the identity.
    tv.setTransform(m)
}
