/*
 * Draws the full-screen video call: the remote video fills the screen, a draggable local preview
 * floats over it, and status text, an overflow menu, an optional push-to-translate panel and a
 * column of call controls are layered on top. A once-per-second loop advances the call timer and
 * re-reads the screen-sharing flag from the store. Controls hide after four seconds without
 * interaction and a tap toggles them, except while remote control is active or the menu is open.
 * Each video renderer is created inside an AndroidView factory and handed back to the caller
 * through its callback, so the caller owns the views.
 */
package com.lorranex.android.call

import android.content.Context
import android.media.projection.MediaProjectionManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.lorranex.android.R
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskVoiceCall
import com.lorranex.android.ui.VaskColors
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import org.webrtc.SurfaceViewRenderer

@Composable
internal fun ActiveVideoCallSurface(
    store: VaskLocalDataStore,
    call: VaskVoiceCall,
    timerAnchor: Pair<Long?, Long?>,
    remoteUri: String?,
    videoRenderersEnabled: Boolean,
    isVoiceCallActiveDisplay: Boolean,
    localVideoR: SurfaceViewRenderer?,
    remoteVideoR: SurfaceViewRenderer?,
    onSetLocalVideoR: (SurfaceViewRenderer) -> Unit,
    onSetRemoteVideoR: (SurfaceViewRenderer) -> Unit,
    reportToastIn: String?,
    onSetReportToast: (String) -> Unit,
) {
    // The aliases below only rename parameters; reading them behaves exactly like reading the
    // parameters directly.
    val remoteAvatarUri = remoteUri
    val displayActive = isVoiceCallActiveDisplay
    val onLocalRenderer = onSetLocalVideoR
    val onRemoteRenderer = onSetRemoteVideoR
    val reportResult = reportToastIn
    val onReportResult = onSetReportToast
    val context = LocalContext.current
    val density = LocalDensity.current
    // Wall-clock time written once a second by the loop below; it is passed to
    // rememberVideoCallTimerText so the duration text recomposes. It stays 0 until the first
    // update, one second after the loop starts.
    var tick by remember { mutableStateOf(0L) }
    // Preview position in pixels, not dp, because it goes straight into IntOffset and is moved by
    // raw drag amounts. It is saved across recreation and keyed on call.id, so a new call starts
    // again at 28,138 px.
    var previewX by rememberSaveable(call.id) { mutableStateOf(28f) }
    var previewY by rememberSaveable(call.id) { mutableStateOf(138f) }
    // Counts camera-switch taps. Each tap adds 180° to the icon's rotation target, so three taps
    // animate it to 540°.
    var flipTurns by rememberSaveable(call.id) { mutableStateOf(0) }
    // Saved per call and read together with lastInteractionAt by the auto-hide effect.
    var controlsVisible by rememberSaveable(call.id) { mutableStateOf(true) }
    var lastInteractionAt by rememberSaveable(call.id) { mutableStateOf(System.currentTimeMillis()) }
    // Plain remember, so an open menu is closed again after recreation.
    var menuOpen by remember { mutableStateOf(false) }

    // Changing lastInteractionAt restarts the auto-hide effect because it is one of that effect's
    // keys, which gives a full four-second window after each interaction.
    fun showControls() {
        controlsVisible = true
        lastInteractionAt = System.currentTimeMillis()
    }

    var showTranslatorDialog by remember { mutableStateOf(false) }
    // Bumped every second; keying the remember below on it re-reads callScreenSharingActive once
    // per tick instead of on every recomposition.
    var screenSharePollTick by remember { mutableStateOf(0L) }
    val screenSharingActive = remember(screenSharePollTick) {
        store.callScreenSharingActive()
    }
    val projectionManager = remember {
        context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    }
    // The result lambda is rebuilt only when one of its captured values changes. It forwards each
    // activity result, together with the store, toast callback and context, to
    // handleScreenShareResult.
    val onScreenShareResult = remember(store, onReportResult, context) {
        { result: ActivityResult -> handleScreenShareResult(store, onReportResult, context, result) }
    }
    // This launcher and projectionManager are passed to ActiveVideoCallMenu, which works with the
    // screen-share flow from the menu.
    val screenShareLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
        onResult = onScreenShareResult,
    )
    // Eases the switch-camera icon to flipTurns × 180° over 360 ms, so every tap turns it half a
    // revolution from wherever it is.
    val flipRotation by animateFloatAsState(
        targetValue = flipTurns * 180f,
        animationSpec = tween(360),
        label = "cameraFlipRotation",
    )
    // Restarts whenever call.id changes and runs until the composable leaves composition. It first
    // calls noteScreenShareUiVisible, waits one second, then updates the timer tick and the
    // screen-share poll tick every second.
    LaunchedEffect(call.id) {
        store.noteScreenShareUiVisible()
        delay(1000)
        while (true) {
            tick = System.currentTimeMillis()
            screenSharePollTick += 1
            delay(1000)
        }
    }
    LaunchedEffect(call.id, controlsVisible, lastInteractionAt, store.callController.remoteControlActive.value, menuOpen) {
        // While remote control is active or the menu is open the controls stay up and no hide
        // timer runs. Hidden controls need no timer either.
        if (!controlsVisible || menuOpen || store.callController.remoteControlActive.value) return@LaunchedEffect
        // A change to any key cancels this delay and restarts the effect. For example, an
        // interaction at t = 0 with nothing after it hides the controls at about t = 4000 ms.
        delay(4_000)
        if (System.currentTimeMillis() - lastInteractionAt >= 4_000) {
            controlsVisible = false
        }
    }

    // BoxWithConstraints exposes maxWidth and maxHeight for the preview drag bounds. The
    // system-bar padding applies only while controls are visible, so hiding them lets the whole
    // layout, video included, extend under the bars.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .then(
                if (controlsVisible) {
                    Modifier
                        .statusBarsPadding()
                        .navigationBarsPadding()
                } else {
                    Modifier
                }
            )
            .pointerInput(call.id, controlsVisible, store.callController.remoteControlActive.value) {
                detectTapGestures(
                    onTap = {
                        if (store.callController.remoteControlActive.value) return@detectTapGestures
                        if (controlsVisible) {
                            controlsVisible = false
                        } else {
                            showControls()
                        }
                    },
                )
            }
    ) {
        // Derives the largest allowed preview offsets. For a 411 dp wide screen at density 2.625:
        // 1078.875 − 304.5 − 42 gives maxPreviewX ≈ 732.4 px. The lower bound is 0, so the preview
        // can touch the left and top edges, while the right and bottom keep 16 dp and 36 dp
        // margins.
        val previewWidthPx = with(density) { 116.dp.toPx() }
        val previewHeightPx = with(density) { 164.dp.toPx() }
        val previewMarginPx = with(density) { 16.dp.toPx() }
        val previewBottomMarginPx = with(density) { 36.dp.toPx() }
        // coerceAtLeast(0f) keeps each upper bound at or above the lower bound. coerceIn below
        // throws when max is less than min, which would happen on a screen smaller than the
        // preview.
        val maxPreviewX = (with(density) { maxWidth.toPx() } - previewWidthPx - previewMarginPx).coerceAtLeast(0f)
        val maxPreviewY = (with(density) { maxHeight.toPx() } - previewHeightPx - previewBottomMarginPx).coerceAtLeast(0f)
        val durationText = rememberVideoCallTimerText(call, tick, timerAnchor)

        // The factory runs each time this view enters composition. If videoRenderersEnabled turns
        // off and then on again, a new SurfaceViewRenderer is built and passed to
        // onRemoteRenderer.
        if (videoRenderersEnabled) {
            AndroidView(
                factory = { viewContext ->
                    SurfaceViewRenderer(viewContext).also(onRemoteRenderer)
                },
                modifier = Modifier.fillMaxSize(),
            )
        }

        if (!videoRenderersEnabled) {
            VideoCameraUnavailableOverlay(
                name = call.remoteDisplayName(store.profile.value.id),
                avatarUri = remoteAvatarUri,
            )
        }

        // Drawn after the remote renderer, so it covers the live video while the remote camera is
        // off.
        if (videoRenderersEnabled && !store.remoteCameraEnabled.value) {
            VideoCameraPausedOverlay(
                name = call.remoteDisplayName(store.profile.value.id),
                avatarUri = remoteAvatarUri,
            )
        }

        if (controlsVisible) {
            Column(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = call.remoteDisplayName(store.profile.value.id),
                    color = Color.White,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                )
                // True only while this user placed the call, it is not yet active and the store
                // status is the ringing resource. That case shows "calling" rather than "ringing".
                val isOutgoingRinging = !displayActive &&
                    store.callStatusRes.value == R.string.ringing &&
                    call.callerUserId == store.profile.value.id
                // Branch order matters: active screen sharing reports connected even before
                // displayActive is set. A null status resource falls back to connecting.
                val statusText = when {
                    screenSharingActive -> stringResource(R.string.connected)
                    displayActive -> stringResource(R.string.connected)
                    isOutgoingRinging -> stringResource(R.string.calling)
                    else -> stringResource(store.callStatusRes.value ?: R.string.connecting)
                }
                // The timer is appended only for an active call without screen sharing, giving the
                // connected text, a middle dot, then durationText.
                Text(
                    text = if (displayActive && !screenSharingActive) "$statusText · $durationText" else statusText,
                    color = Color.White.copy(alpha = 0.78f),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                )
                if (store.remoteMuted.value) {
                    Spacer(Modifier.height(6.dp))
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .background(Color.Black.copy(alpha = 0.45f))
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = Icons.Filled.MicOff,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = Color(0xFFFF6B6B),
                        )
                        Text(
                            text = "${call.remoteDisplayName(store.profile.value.id)} muted",
                            color = Color(0xFFFF6B6B),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }

        // The local preview is hidden during screen sharing and whenever renderers are disabled.
        if (videoRenderersEnabled && !screenSharingActive) {
            Box(
                modifier = Modifier
                    .offset { IntOffset(previewX.coerceIn(0f, maxPreviewX).roundToInt(), previewY.coerceIn(0f, maxPreviewY).roundToInt()) }
                    .size(width = 116.dp, height = 164.dp)
                    .alpha(if (controlsVisible) 1f else 0f)
                    .clip(RoundedCornerShape(20.dp))
                    .border(1.dp, Color.White.copy(alpha = 0.36f), RoundedCornerShape(20.dp))
                    .background(Color.Black.copy(alpha = 0.5f))
                    .then(
                        if (controlsVisible) {
                            // Keyed on the bounds so the drag handler restarts with new limits
                            // when the available size changes.
                            Modifier.pointerInput(maxPreviewX, maxPreviewY) {
                                // Drag the local preview, kept inside the visible area.
                                detectDragGestures { change, dragAmount ->
                                    change.consume()
                                    // Refreshing the interaction time on every drag event keeps
                                    // the controls from hiding in the middle of a drag.
                                    showControls()
                                    // Adds the drag delta to the stored position and clamps it, so
                                    // the saved values never leave the current bounds.
                                    previewX = (previewX + dragAmount.x).coerceIn(0f, maxPreviewX)
                                    previewY = (previewY + dragAmount.y).coerceIn(0f, maxPreviewY)
                                }
                            }
                        } else {
                            Modifier
                        }
                    )
            ) {
                AndroidView(
                    factory = { viewContext ->
                        SurfaceViewRenderer(viewContext).also(onLocalRenderer)
                    },
                    modifier = Modifier.fillMaxSize(),
                )
                if (controlsVisible) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(6.dp)
                            .size(32.dp)
                            .clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.52f))
                            .clickable {
                                // The icon animation and the camera switch are both triggered by
                                // the same tap, and the tap also resets the hide timer.
                                showControls()
                                flipTurns += 1
                                store.switchCallCamera()
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Cameraswitch,
                            contentDescription = stringResource(R.string.switch_camera),
                            modifier = Modifier
                                .size(16.dp)
                                .graphicsLayer { rotationZ = flipRotation },
                            tint = Color.White,
                        )
                    }
                }
            }
        }

        if (controlsVisible) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 28.dp, end = 14.dp)
            ) {
                IconButton(
                    onClick = { menuOpen = true },
                    modifier = Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.42f)),
                ) {
                    Icon(
                        imageVector = Icons.Filled.MoreVert,
                        contentDescription = stringResource(R.string.cd_more_options),
                        tint = Color.White,
                    )
                }
                // An open menu also suspends the auto-hide effect, because menuOpen is one of its
                // keys and it returns early while the menu is open.
                DropdownMenu(
                    expanded = menuOpen,
                    onDismissRequest = { menuOpen = false },
                ) {
                    // Screen sharing is always offered here. The menu dismisses itself through
                    // dismissMenu and opens the translator dialog through openTranslatorDialog.
                    ActiveVideoCallMenu(
                        displayActive = displayActive,
                        screenShareAvailable = true,
                        isScreenSharing = screenSharingActive,
                        store = store,
                        screenShareLauncher = screenShareLauncher,
                        projectionManager = projectionManager,
                        call = call,
                        onReportResult = onReportResult,
                        context = context,
                        dismissMenu = { menuOpen = false },
                        openTranslatorDialog = { showTranslatorDialog = true },
                    )
                }
            }
        }

        if (controlsVisible && screenSharingActive) {
            Text(
                text = stringResource(R.string.screen_sharing_active),
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 82.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(Color.Black.copy(alpha = 0.42f))
                    .padding(horizontal = 12.dp, vertical = 7.dp),
                color = Color.White.copy(alpha = 0.9f),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // The report text is shown only while it is non-null and the controls are visible.
        if (controlsVisible) {
            reportResult?.let { text ->
                Text(
                    text = text,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 78.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(Color.Black.copy(alpha = 0.42f))
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    color = Color.White.copy(alpha = 0.86f),
                    fontSize = 12.sp,
                )
            }
        }

        // The translator panel appears only when the store's translator state is Active. Its
        // values are read from the store on each recomposition.
        if (controlsVisible && store.translatorState.value == TranslatorState.Active) {
            val callId = call.id
            val pttActive = store.translatorController.pushToTranslateActive.value
            val utteranceState = store.translatorController.utteranceState.value
            val translatorError = store.translatorController.translatorError.value
            val micMuted = store.callMuted.value
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 100.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Branches run in priority order. For example, a muted mic during "playing" shows
                // the mic prompt, and an error text overrides every other case.
                val hint = when {
                    translatorError != null -> translatorError
                    micMuted -> "Turn on mic to translate"
                    pttActive -> "Speak now…"
                    utteranceState == "translating" -> "Translating…"
                    utteranceState == "playing" -> "Playing translation…"
                    utteranceState == "failed" -> "Translation unavailable"
                    else -> "Push and Hold to Translate"
                }
                Text(
                    text = hint,
                    color = if (pttActive) Color.White else Color.White.copy(alpha = 0.8f),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = "Translation active",
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(10.dp))
                // The current Android view is passed to pushToTranslateGesture together with the
                // store and call id.
                val view = LocalView.current
                Box(
                    modifier = Modifier
                        .size(80.dp)
                        .clip(CircleShape)
                        .background(
                            when {
                                // Background priority matches the hint: muted is dimmed,
                                // push-to-translate active is green, and translating or playing
                                // uses the accent blue.
                                micMuted -> Color.Black.copy(alpha = 0.4f)
                                pttActive -> Color(0xFF22C55E).copy(alpha = 0.9f)
                                utteranceState == "translating" || utteranceState == "playing" ->
                                    VaskColors.accentBlue.copy(alpha = 0.7f)
                                else -> Color.White
                            }
                        )
                        .then(
                            if (!micMuted) {
                                // The gesture is attached only while the mic is on, so a muted mic
                                // cannot start push-to-translate. Keying on callId restarts the
                                // gesture for a new call.
                                Modifier.pointerInput(callId) {
                                    pushToTranslateGesture(view, store, callId)
                                }
                            } else {
                                Modifier
                            }
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Filled.Language,
                        contentDescription = "Push to Translate",
                        modifier = Modifier.size(36.dp),
                        tint = if (pttActive || utteranceState == "translating" || utteranceState == "playing") {
                            Color.White
                        } else {
                            Color(0xFF333333)
                        },
                    )
                    // The 80 dp ring matches the button size, so it draws around the icon while an
                    // utterance is translating or playing.
                    if (utteranceState == "translating" || utteranceState == "playing") {
                        CircularProgressIndicator(
                            modifier = Modifier.size(80.dp),
                            color = Color.White.copy(alpha = 0.6f),
                            strokeWidth = 3.dp,
                        )
                    }
                }
            }
        }

        if (controlsVisible) {
            Column(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 16.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                VaskVideoCallControl(
                    icon = Icons.Filled.CameraAlt,
                    label = "Screenshot",
                    background = Color.Black.copy(alpha = 0.52f),
                    tint = Color.White,
                    onClick = {
                        showControls()
                        captureCallScreenshot(context)
                    },
                )
                // The click toggles store.callCameraEnabled as read at click time, not the
                // cameraOn value captured when the control was composed.
                val cameraOn = store.callCameraEnabled.value
                VaskVideoCallControl(
                    icon = if (cameraOn) Icons.Filled.Videocam else Icons.Filled.VideocamOff,
                    label = stringResource(R.string.camera),
                    background = if (cameraOn) Color(0xFF34C759) else VaskColors.destructiveRed,
                    tint = Color.White,
                    onClick = {
                        showControls()
                        store.setCallCameraEnabled(!store.callCameraEnabled.value)
                    },
                )
                // Like the camera toggle, the click reads store.callMuted at click time. The
                // translator panel above reads the same flag.
                val isMuted = store.callMuted.value
                VaskVideoCallControl(
                    icon = if (isMuted) Icons.Filled.MicOff else Icons.Filled.Mic,
                    label = stringResource(R.string.mute),
                    background = if (isMuted) VaskColors.destructiveRed else Color.Black.copy(alpha = 0.52f),
                    tint = Color.White,
                    onClick = {
                        showControls()
                        store.setCallMuted(!store.callMuted.value)
                    },
                )
                // Unlike the other controls, hang up does not call showControls; it only calls
                // store.endActiveCall.
                VaskVideoCallControl(
                    icon = Icons.Filled.CallEnd,
                    label = stringResource(R.string.hang_up),
                    background = VaskColors.destructiveRed,
                    tint = Color.White,
                    onClick = { store.endActiveCall() },
                )
            }
        }
    }
    // Placed outside the BoxWithConstraints, so an open dialog stays up even after the controls
    // hide. Its callback clears the flag when it closes.
    if (showTranslatorDialog) {
        TranslatorRequestDialog(store, call.id) { showTranslatorDialog = false }
    }
}
