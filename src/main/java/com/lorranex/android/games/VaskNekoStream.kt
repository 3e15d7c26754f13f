/*
 * Shows a game as a WebRTC video stream on a full-screen, immersive Compose screen and turns
 * touches into pointer positions for the remote session. The screen hides the system bars while it
 * is shown and creates one VaskNekoClient lazily, on the first AndroidView update, because the
 * client needs the SurfaceViewRenderer as its video target. The client's state callback writes
 * nekoState, which decides whether the loading overlay and the play button appear. Touch positions
 * pass through videoPoint, which maps screen pixels to video pixels for the current fit or fill
 * mode.
 */
package com.lorranex.android.games

import android.app.Activity
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.lorranex.android.R
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.ui.VaskColors
import com.lorranex.android.ui.VaskCircleButton
import java.util.concurrent.atomic.AtomicReference
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

private const val TAG = "VaskNeko"

// ---------------------------------------------------------------------------
// Главный экран игры
// ---------------------------------------------------------------------------
@Composable
fun VaskGameStreamNativeScreen(
    game: VaskGame,
    store: VaskLocalDataStore,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Only the first screen sets the holder, so an existing application context is never replaced.
    if (VaskAppContext.context == null) {
        VaskAppContext.context = context.applicationContext   // holder для SurfaceViewRenderer.init
    }
    var nekoState by remember { mutableStateOf("connecting") }
    // Remembered so every recomposition hands the renderer the same EGL context; the renderer's
    // init uses its eglBaseContext.
    val eglBase = remember { VaskNekoWebRTC.eglBase() }

    val profile = store.profile.value
    // The name falls back from a blank displayName to handle, then to id when handle is null; for
    // example, a displayName of " " with no handle gives the id.
    val username = profile.displayName.ifBlank { profile.handle ?: profile.id }

    // The client sits in Compose state because it is created later, inside the AndroidView update;
    // the touch handlers, the play button and VaskNekoClientDisposer all read this same holder.
    val clientHolder = remember { mutableStateOf<VaskNekoClient?>(null) }
    DisposableEffect(Unit) {
        VaskNekoClientDisposer(clientHolder)
    }

    // Fullscreen + immersive
    val activity = context as? Activity
    // Keyed on the activity; the bars stay hidden but can be revealed briefly by a swipe, and the
    // returned closure receives the same activity when the effect leaves.
    DisposableEffect(activity) {
        activity?.window?.let { window ->
            val insetsController = WindowCompat.getInsetsController(window, window.decorView)
            insetsController.hide(WindowInsetsCompat.Type.systemBars())
            insetsController.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
        VaskNekoStreamVaskGameStreamNativeScreenLambdaLambdaInlinedOnDisposeClosure13x12x1(activity)
    }

    // Routes the system back gesture to the same onBack the on-screen button uses.
    BackHandler { onBack() }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // Нативный рендерер видео
        // Размеры видео (для mapping)
        val videoW = AtomicReference<Int?>(1280)
        val videoH = AtomicReference<Int?>(720)
        // Масштаб: false=fit (контain), true=fill (заполнить с обрезкой)
        val fillScreen = remember { mutableStateOf(false) }

        // The top inset comes only from the display cutout, and the bottom inset from the
        // navigation bars but never less than 20dp, so touch coordinates are measured inside this
        // padded area.
        val topInset = WindowInsets.displayCutout.asPaddingValues().calculateTopPadding()
        val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
        Box(
            Modifier
                .fillMaxSize()
                .padding(
                    top = topInset,
                    bottom = bottomInset.coerceAtLeast(20.dp),
                )
                .pointerInput(Unit) {
                // The press handler gets the gesture scope plus the same client holder, scale flag
                // and video size that the drag handler uses.
                detectTapGestures(
                    onPress = VaskNekoStreamVaskGameStreamNativeScreenClosure4x1x1(
                        this, clientHolder, fillScreen, videoW, videoH
                    )
                )
            }.pointerInput(Unit) {
                // Each drag start and move becomes an absolute video coordinate sent with
                // sendMouse; the size here is the padded gesture area, not the whole screen, and
                // nothing is sent while the holder is empty.
                detectDragGestures(
                    onDragStart = { offset ->
                        val (vx, vy) = videoPoint(fillScreen.value, videoW.get()!!, videoH.get()!!,
                            offset.x, offset.y, size.width.toFloat(), size.height.toFloat())
                        clientHolder.value?.sendMouse(vx, vy)
                    },
                    onDrag = { change, _ ->
                        val (vx, vy) = videoPoint(fillScreen.value, videoW.get()!!, videoH.get()!!,
                            change.position.x, change.position.y, size.width.toFloat(), size.height.toFloat())
                        clientHolder.value?.sendMouse(vx, vy)
                    }
                )
            }
        ) {
            AndroidView(
                factory = { ctx ->
                    SurfaceViewRenderer(ctx).apply {
                        // Without mirroring the picture keeps its orientation, so touch positions
                        // map straight across without flipping the x axis.
                        setMirror(false)
                        setEnableHardwareScaler(true)
                        // Puts the video surface in the media-overlay layer, above the window's
                        // own surface, so it is not hidden behind the black Compose background.
                        setZOrderMediaOverlay(true)
                        init(eglBase.eglBaseContext, null)
                    }
                },
                modifier = Modifier.fillMaxSize(),
                // The shared eglBase stays; each renderer's own EGL context is released on leave.
                onRelease = { view -> view.release() },
                update = { view ->
                    view.setScalingType(
                        if (fillScreen.value) RendererCommon.ScalingType.SCALE_ASPECT_FILL
                        else RendererCommon.ScalingType.SCALE_ASPECT_FIT
                    )
                    if (clientHolder.value == null) {
                        // Преобразуем http(s) → ws(s)
                        val wsBase = game.streamUrl
                            .replace("https://", "wss://")
                            .replace("http://", "ws://")
                        val client = VaskNekoClient(
                            "$wsBase/ws",
                            "NEKO_PASSWORD_PLACEHOLDER",
                            username,
                            view
                        ) { state -> Log.d(TAG, "state: $state"); nekoState = state }
                        // Stored before connect, so any later update pass sees a client and skips
                        // this block.
                        clientHolder.value = client
                        client.connect()
                    }
                }
            )
        }

        // Overlay при загрузке
        if (nekoState != "connected") {
            // Any state other than connected shows this overlay: connecting, negotiating and
            // ws_connected show the connecting text, and every other state shows the error text.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = VaskColors.accentBlue)
                // The 72dp top padding moves the text below the centred spinner, since both share
                // one centred Box.
                Text(
                    text = stringResource(
                        when (nekoState) {
                            "connecting", "negotiating", "ws_connected" -> R.string.game_stream_connecting
                            else -> R.string.game_stream_error
                        }
                    ),
                    color = Color.White,
                    modifier = Modifier.padding(top = 72.dp)
                )
            }
        }

        // Кнопка «назад» + переключатель fit/fill
        Box(
            Modifier
                .align(Alignment.TopStart)
                .padding(12.dp)
        ) {
            // The back and scale panels are stacked on the top left, above the video and its
            // gesture area.
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color.Black.copy(alpha = 0.45f))
                        .clickable(onClick = onBack)
                        .padding(horizontal = 14.dp, vertical = 10.dp)
                ) {
                    // The icon and the label use the same back string, so screen readers and the
                    // visible text agree.
                    Icon(
                        Icons.Filled.ArrowBack,
                        contentDescription = stringResource(R.string.back),
                        tint = Color.White,
                        modifier = Modifier.size(32.dp)
                    )
                    Text(
                        text = stringResource(R.string.back),
                        color = Color.White,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 13.sp
                    )
                }
                // Keeps the scale toggle 8dp below the back panel.
                Spacer(Modifier.size(8.dp))
                // Переключатель масштаба — под кнопкой «назад»
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color.Black.copy(alpha = 0.45f))
                        .clickable { fillScreen.value = !fillScreen.value }
                        .padding(horizontal = 14.dp, vertical = 8.dp)
                ) {
                    // The glyph and label show the current mode; a tap flips fillScreen, which
                    // also switches the renderer's scaling type and the touch mapping.
                    Text(text = if (fillScreen.value) "⛶" else "▢", color = Color.White, fontSize = 22.sp)
                    Text(
                        text = stringResource(if (fillScreen.value) R.string.game_fill else R.string.game_fit),
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }

        // Кнопка «Играть»
        if (nekoState != "connected") {
            // Shown only while not connected, and it calls connect again on the existing client;
            // before the first update creates a client, a tap does nothing.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(12.dp)
            ) {
                VaskCircleButton(
                    Icons.Filled.SportsEsports,
                    R.string.game_play,
                    { clientHolder.value?.let { c -> c.connect() } }
                )
            }
        }
    }
}

/**
 * Maps a point in the gesture area to a video pixel, using the same crop or letterbox as the
 * renderer's fill or fit mode; vw and vh must be positive.
 */
internal fun videoPoint(fill: Boolean, vw: Int, vh: Int, sx: Float, sy: Float, cw: Float, ch: Float): Pair<Int, Int> {
    val x: Float
    val y: Float
    if (fill) {
        // cover: масштабируем до ширины, обрезаем по высоте
        val scale = cw / vw.toFloat()
        // Example: vw 1280, vh 720, cw 2400, ch 1080 gives scale 1.875 and cropY (720 − 576) / 2 =
        // 72, so the centre tap (1200, 540) maps to (640, 360).
        val cropY = (vh - ch / scale) / 2f
        x = sx / scale
        y = sy / scale + cropY
    } else {
        // contain: масштабируем до высоты, центрируем по ширине
        val scale = ch / vh.toFloat()
        // Example: for the same sizes, scale is 1080 / 720 = 1.5 and the side bar is (2400 − 1920)
        // / 2 = 240, so sx 240 maps to x 0 and sx 1200 maps to x 640.
        x = (sx - (cw - vw * scale) / 2f) / scale
        y = sy / scale
    }
    // Taps on the letterbox bars or the cropped edges give values outside the frame and are
    // clamped to 0..vw−1 and 0..vh−1, for example 0..1279 for a width of 1280.
    return Pair(x.toInt().coerceIn(0, vw - 1), y.toInt().coerceIn(0, vh - 1))
}
