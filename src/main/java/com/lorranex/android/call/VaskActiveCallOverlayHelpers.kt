/*
 * Shared helpers for the call overlays: call timer computation and text, avatar placeholders when
 * video is missing, the video call "more" menu, screen-capture consent handling,
 * push-to-translate, a remote-control status pill, and drawing over a peer's shared screen. Most
 * actions go through VaskLocalDataStore and its callController, and the composables read the
 * controller's drawingColor, drawingWidth, drawingActive and remoteControlLastStatus states.
 * Screen sharing follows a fixed order: the menu marks the prompt as pending and launches the
 * consent intent. handleScreenShareResult then either starts sharing or cancels the pending
 * prompt. Drawn strokes are kept locally and sent as screen_draw signals with points scaled to
 * 0..1, each on its own thread with a rising sequence number.
 */
package com.lorranex.android.call

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorranex.android.R
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskVoiceCall
import com.lorranex.android.data.submitDiagnosticsReport
import com.lorranex.android.ui.VaskAvatar
import com.lorranex.android.ui.VaskColors
import com.lorranex.android.ui.VaskDiagnosticsCategory
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

// Helpers shared by the four VaskActiveCallOverlay pieces, the incoming-call overlay and the
// minimized call bar.

/** The saved contact picture of the other side of [call], or null when there is none. */
@Composable
internal fun rememberCallRemoteAvatarUri(store: VaskLocalDataStore, call: VaskVoiceCall): String? {
    // The local profile id is passed so the call can yield the other participant's id, which then
    // looks up the saved contact.
    val remoteUserId = call.remoteUserId(store.profile.value.id)
    // Read on each composition (from the contacts state list), so the avatar appears once the
    // contacts finish loading.
    return store.contactForUserId(remoteUserId)?.avatarLocalUri?.takeIf { it.isNotBlank() }
}

/** Elapsed call time as "mm:ss", or "h:mm:ss" from the first hour on. */
internal fun formatCallDuration(totalSeconds: Long): String {
    // A negative value, such as a start stamped slightly ahead of this device's clock, is clamped
    // and shows "00:00".
    val seconds = totalSeconds.coerceAtLeast(0L)
    val hours = seconds / 3600
    val minutes = seconds % 3600 / 60
    val secs = seconds % 60
    // Hours are not zero-padded and minutes wrap at 60: 125 s gives "02:05", and 3725 s gives
    // hours 1, minutes 2, seconds 5, so "1:02:05".
    return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, secs) else "%02d:%02d".format(minutes, secs)
}

/**
 * Seconds the call has run at [nowMs]. [timerAnchor] is (capture time in ms, seconds elapsed then),
 * as MainActivity and IncomingCallActivity compute it from the server-stamped start; when it holds
 * no capture time, the call's own startedAt is read instead, and a call not yet started gives 0.
 */
internal fun callElapsedSeconds(call: VaskVoiceCall, timerAnchor: Pair<Long?, Long?>, nowMs: Long): Long {
    val anchorMs = timerAnchor.first
    val anchorSeconds = timerAnchor.second
    // The anchor is used only when both parts are present and the capture time is positive;
    // otherwise the call's startedAt is used.
    if (anchorMs != null && anchorMs > 0L && anchorSeconds != null) {
        // Example: anchor (10000, 30) at now 25500 gives 30 + 15500 / 1000 = 30 + 15 = 45 s,
        // because integer division drops the 500 ms.
        return anchorSeconds + ((nowMs - anchorMs) / 1000L).coerceAtLeast(0L)
    }
    // A missing startedAt, or one that Instant.parse rejects (not an ISO-8601 instant), returns 0
    // instead of throwing.
    val started = call.startedAt?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } ?: return 0L
    // A start later than nowMs is clamped, so the timer shows 0 rather than a negative time.
    return ((nowMs - started) / 1000L).coerceAtLeast(0L)
}

/**
 * The call timer text. [tick] changes once a second (a clock value or a counter) and only makes
 * the text recompute; the time itself is always read from the clock.
 */
@Composable
internal fun rememberVideoCallTimerText(call: VaskVoiceCall, tick: Long, timerAnchor: Pair<Long?, Long?>): String =
    remember(call.id, call.startedAt, tick, timerAnchor) {
        // The clock is read only when a key changes, so without a changing tick the text would
        // stay frozen at its first value.
        formatCallDuration(callElapsedSeconds(call, timerAnchor, System.currentTimeMillis()))
    }

/** Shown in a video call when video renderers are off on this device: the peer's avatar and name. */
@Composable
internal fun VideoCameraUnavailableOverlay(name: String, avatarUri: String?) {
    VideoCallAvatarPlaceholder(name, avatarUri, "Video is unavailable on this device")
}

/** Shown in a video call while the peer's camera is off. */
@Composable
internal fun VideoCameraPausedOverlay(name: String, avatarUri: String?) {
    VideoCallAvatarPlaceholder(name, avatarUri, "$name turned the camera off")
}

@Composable
private fun VideoCallAvatarPlaceholder(name: String, avatarUri: String?, message: String) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF101827)),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The avatar is drawn at 180dp when a picture URI exists and at 120dp otherwise.
            VaskAvatar(name, avatarUri, if (avatarUri != null) 180.dp else 120.dp, Icons.Filled.VideocamOff)
            Spacer(Modifier.height(16.dp))
            Text(message, color = Color.White.copy(alpha = 0.78f), fontSize = 15.sp)
        }
    }
}

/**
 * The entries of the video call's "more" menu: screen share, asking for the peer's screen, the
 * translator, camera switch and a problem report.
 */
@Composable
internal fun ActiveVideoCallMenu(
    displayActive: Boolean,
    screenShareAvailable: Boolean,
    isScreenSharing: Boolean,
    store: VaskLocalDataStore,
    screenShareLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    projectionManager: MediaProjectionManager,
    call: VaskVoiceCall,
    onReportResult: (String) -> Unit,
    context: Context,
    dismissMenu: () -> Unit,
    openTranslatorDialog: () -> Unit,
) {
    // Sharing is offered once the call is shown as connected, never while it still rings.
    if (displayActive && screenShareAvailable) {
        // Every item calls dismissMenu before acting, so the menu closes even if the action opens
        // a system dialog.
        DropdownMenuItem(
            text = { Text(if (isScreenSharing) "Stop sharing" else "Share screen") },
            onClick = {
                dismissMenu()
                if (isScreenSharing) {
                    store.stopScreenShare()
                } else {
                    // The prompt is marked pending in the store before the consent screen is
                    // launched, so the store is already in that state when handleScreenShareResult
                    // receives the outcome.
                    store.beginScreenSharePermissionPrompt()
                    screenShareLauncher.launch(projectionManager.createScreenCaptureIntent())
                }
            },
            leadingIcon = { Icon(Icons.Filled.Share, contentDescription = null) },
        )
    }
    // Asking for the peer's screen is hidden while this device shares its own screen.
    if (displayActive && !isScreenSharing) {
        DropdownMenuItem(
            text = { Text("Request screen") },
            onClick = {
                dismissMenu()
                store.callController.requestPeerScreenShare(call)
            },
            leadingIcon = { Icon(Icons.Filled.Share, contentDescription = null) },
        )
    }
    // Read during composition, so the item's label and its action switch between start and stop
    // when the translator state changes.
    val translatorActive = store.translatorState.value == TranslatorState.Active
    DropdownMenuItem(
        text = { Text(if (translatorActive) "Stop translator" else "Translator") },
        onClick = {
            dismissMenu()
            if (translatorActive) store.stopTranslator(call.id) else openTranslatorDialog()
        },
        leadingIcon = { Icon(Icons.Filled.Language, contentDescription = null) },
    )
    DropdownMenuItem(
        text = { Text(context.getString(R.string.switch_camera)) },
        onClick = {
            dismissMenu()
            store.switchCallCamera()
        },
        leadingIcon = { Icon(Icons.Filled.Cameraswitch, contentDescription = null) },
    )
    DropdownMenuItem(
        text = { Text("Report problem") },
        onClick = {
            dismissMenu()
            store.submitDiagnosticsReport(VaskDiagnosticsCategory.Call, "Android in-call report (video)") { reportId, errorRes ->
                onReportResult(
                    if (errorRes == null && reportId != null) {
                        // On success the text is the localized "sent" string followed by ": " and
                        // the report id.
                        context.getString(R.string.diagnostics_report_sent) + ": " + reportId
                    } else {
                        // A missing report id with no error resource still gives a message, the
                        // generic failure string.
                        context.getString(errorRes ?: R.string.failed_to_send_diagnostics_report)
                    },
                )
            }
        },
        leadingIcon = { Icon(Icons.Filled.Info, contentDescription = null) },
    )
}

/**
 * The screen-capture consent result of a video call: sharing starts when it was granted, and a
 * refusal clears the pending prompt. A failure to start is reported through [onReportResult].
 */
internal fun handleScreenShareResult(
    store: VaskLocalDataStore,
    onReportResult: (String) -> Unit,
    context: Context,
    result: ActivityResult,
) {
    val data = result.data
    if (result.resultCode == Activity.RESULT_OK && data != null) {
        // Only a failure reaches onReportResult; a successful start reports nothing.
        store.startScreenShare(result.resultCode, data) { errorRes ->
            if (errorRes != null) onReportResult(context.getString(errorRes))
        }
    } else {
        store.cancelScreenSharePermission()
    }
}

/**
 * Push-to-translate: translation listens while the finger is down and commits on release (or on
 * a cancelled gesture).
 */
internal suspend fun PointerInputScope.pushToTranslateGesture(view: View, store: VaskLocalDataStore, callId: String) {
    // onPress runs once per touch-down, so each press starts a separate translate session for
    // callId.
    detectTapGestures(
        onPress = {
            view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            store.startPushToTranslate(callId)
            try {
                tryAwaitRelease()
            } finally {
                // The finally block runs on release, on a cancelled gesture and on coroutine
                // cancellation, so every start is paired with a stop; the result of
                // tryAwaitRelease is not checked.
                store.stopPushToTranslate(callId)
            }
        },
    )
}

/** A short text for the last remote-control status the controller recorded. */
internal fun remoteControlStatusText(status: String?): String = when {
    status == null -> "Tap or swipe to control the shared screen"
    status == "requesting" -> "Waiting for the other side to allow control…"
    status == "granted" -> "Control granted: tap or swipe on the screen"
    // Exact statuses are matched first, then prefixes in order. "failed:timeout" becomes "Command
    // failed (timeout)", and any unknown status is shown as it stands.
    status.startsWith("ok") -> "Command delivered"
    status.startsWith("failed:") -> "Command failed (${status.removePrefix("failed:")})"
    status.startsWith("declined:") -> "Control declined (${status.removePrefix("declined:")})"
    status.startsWith("ended") -> "Remote control ended"
    else -> status
}

/**
 * Shown to the side holding control of the peer's screen: what the last command did, and a
 * button that ends the session on both sides.
 */
@Composable
internal fun RemoteControlOwnerPanel(store: VaskLocalDataStore, call: VaskVoiceCall) {
    val controller = store.callController
    Box(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .padding(top = 16.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        // A 999dp corner radius rounds the row into a pill whatever its height.
        Row(
            modifier = Modifier
                .testTag("remoteControlOwnerPanel")
                .clip(RoundedCornerShape(999.dp))
                .background(Color.Black.copy(alpha = 0.62f))
                .padding(start = 14.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Icon(Icons.Filled.TouchApp, contentDescription = null, tint = Color.White, modifier = Modifier.size(18.dp))
            Column {
                Text(
                    "Controlling ${call.remoteDisplayName(store.profile.value.id)}",
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    remoteControlStatusText(controller.remoteControlLastStatus.value),
                    color = Color.White.copy(alpha = 0.72f),
                    fontSize = 11.sp,
                )
            }
            // Sends the "owner_stopped" reason to the controller, which ends the session for both
            // sides.
            TextButton(onClick = { controller.endRemoteControlSession("owner_stopped") }) {
                Text("Stop", color = Color(0xFFFF6B6B), fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/** Colours offered for drawing on the shared screen, as the "#RRGGBB" strings the signal carries. */
internal val drawingPalette = listOf("#FFD600", "#FF453A", "#34C759", "#0A84FF", "#FFFFFF")

/**
 * Color.parseColor throws on a malformed string, and that case falls back to the same yellow as
 * the first palette entry.
 */
private fun parseDrawColor(hex: String): Color =
    runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrDefault(Color(0xFFFFD600))

/**
 * Sends one screen_draw signal ({action: stroke|clear|end, points, color, width}) to the peer of
 * [call]; the peer draws it over its shared screen (handleScreenDrawSignal).
 */
internal fun VaskCallController.sendScreenDrawSignal(call: VaskVoiceCall, payload: JSONObject) {
    // Without a token nothing is sent and the sequence counter is not advanced.
    val token = tokenProvider() ?: return
    // The sequence number is taken on the caller's thread before the worker starts, so seq follows
    // the order of the calls even if the sends finish out of order.
    payload.put("seq", screenDrawCommandSeq.incrementAndGet())
    // Each signal gets its own thread, keeping the network send off the caller (often the UI
    // thread); a failure only records lastCallError.
    Thread {
        runCatching { callRepository.sendSignalRaw(token, call.id, "screen_draw", payload) }
            .onFailure { lastCallError = "screen_draw.send_failed:${it.message}" }
    }.start()
}

/** A finished stroke as screen_draw sends it: points as fractions (0..1) of the drawing area. */
internal fun screenDrawStrokePayload(points: List<Offset>, area: IntSize, color: String, width: Float): JSONObject {
    val array = JSONArray()
    // Using at least 1 avoids division by zero before the canvas has been measured.
    val w = area.width.coerceAtLeast(1).toFloat()
    val h = area.height.coerceAtLeast(1).toFloat()
    // Example: on a 1080 by 1920 area, point (540, 960) becomes x 0.5 and y 0.5, and a point
    // dragged past an edge is clamped to 0 or 1.
    points.forEach { point ->
        array.put(
            JSONObject()
                .put("x", (point.x / w).coerceIn(0f, 1f).toDouble())
                .put("y", (point.y / h).coerceIn(0f, 1f).toDouble()),
        )
    }
    // The width is sent as the controller's value, in dp, and is not scaled to the area.
    return JSONObject().put("action", "stroke").put("points", array).put("color", color).put("width", width.toDouble())
}

/**
 * Drawing over the peer's shared screen: each finished stroke is drawn here and sent to the peer;
 * the toolbar picks the colour, clears both sides, or ends drawing.
 */
@Composable
internal fun DrawingCanvasAndToolbar(store: VaskLocalDataStore, call: VaskVoiceCall, modifier: Modifier = Modifier) {
    val controller = store.callController
    // Keyed on call.id, so a new call starts with no strokes. Each stroke keeps the colour hex it
    // was finished with.
    val strokes = remember(call.id) { mutableStateListOf<Pair<List<Offset>, String>>() }
    val current = remember(call.id) { mutableStateListOf<Offset>() }
    val areaSize = remember { mutableStateOf(IntSize.Zero) }
    val color = controller.drawingColor.value
    val width = controller.drawingWidth.value

    Box(modifier = modifier) {
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .testTag("drawingCanvas")
                .pointerInput(call.id) {
                    // The size is stored when the pointer block starts and again at each drag
                    // start, so the payload always scales by the current canvas size.
                    areaSize.value = size
                    detectDragGestures(
                        onDragStart = { offset ->
                            areaSize.value = size
                            current.clear()
                            current.add(offset)
                        },
                        onDrag = { change, _ ->
                            change.consume()
                            current.add(change.position)
                        },
                        onDragEnd = {
                            val points = current.toList()
                            current.clear()
                            if (points.size >= 2) {
                                // The colour is read from the controller here instead of using the
                                // captured color, because this gesture block restarts only when
                                // call.id changes and would otherwise keep its first colour.
                                val strokeColor = controller.drawingColor.value
                                strokes.add(points to strokeColor)
                                controller.sendScreenDrawSignal(
                                    call,
                                    screenDrawStrokePayload(points, areaSize.value, strokeColor, controller.drawingWidth.value),
                                )
                            }
                        },
                        onDragCancel = { current.clear() },
                    )
                },
        ) {
            // drawingWidth is taken as dp and converted to pixels for this density.
            val strokeWidth = width.dp.toPx()
            fun drawPoints(points: List<Offset>, strokeColor: Color) {
                if (points.size < 2) return
                val path = Path().apply {
                    moveTo(points.first().x, points.first().y)
                    points.drop(1).forEach { lineTo(it.x, it.y) }
                }
                drawPath(path, strokeColor, style = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
            // Finished strokes are drawn in their own colours, then the stroke in progress is
            // drawn on top in the currently selected colour.
            strokes.forEach { (points, hex) -> drawPoints(points, parseDrawColor(hex)) }
            drawPoints(current.toList(), parseDrawColor(color))
        }

        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 24.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(Color.Black.copy(alpha = 0.62f))
                .padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Selection is compared case-insensitively, so "#ffd600" still highlights the yellow
            // swatch.
            drawingPalette.forEach { hex ->
                val selected = hex.equals(color, ignoreCase = true)
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .clip(CircleShape)
                        .background(parseDrawColor(hex))
                        .border(if (selected) 3.dp else 1.dp, Color.White.copy(alpha = if (selected) 1f else 0.4f), CircleShape)
                        .clickable { controller.drawingColor.value = hex },
                )
            }
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(CircleShape)
                    .clickable {
                        // Clears the local strokes and tells the peer to clear its copy as well.
                        strokes.clear()
                        controller.sendScreenDrawSignal(call, JSONObject().put("action", "clear"))
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Delete, contentDescription = "Clear drawing", tint = Color.White, modifier = Modifier.size(20.dp))
            }
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(CircleShape)
                    .background(VaskColors.accentBlue)
                    .clickable {
                        // Ending clears the local strokes, sets drawingActive to false on the
                        // controller and sends "end" to the peer.
                        strokes.clear()
                        controller.drawingActive.value = false
                        controller.sendScreenDrawSignal(call, JSONObject().put("action", "end"))
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Check, contentDescription = "Stop drawing", tint = Color.White, modifier = Modifier.size(20.dp))
            }
        }
    }
}
