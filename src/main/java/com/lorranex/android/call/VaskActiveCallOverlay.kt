/*
 * Draws the full-screen overlay for a call in progress and reads nearly all of its state from the
 * VaskLocalDataStore and its callController. Video calls go to ActiveVideoCallSurface at once. For
 * voice calls the function builds the rest of the screen: the avatar, name and status; a top-right
 * menu for relay region, screen sharing, translator, remote control, drawing and problem reports;
 * a push-to-translate button; and route, mute and hang-up controls. Several one-second loops keep
 * polled values current. While remote control runs, a touch layer turns taps and drags into scaled
 * JSON commands and sends them through the controller.
 */
package com.lorranex.android.call

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Headset
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import com.lorranex.android.R
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskVoiceCall
import com.lorranex.android.data.submitDiagnosticsReport
import com.lorranex.android.ui.VaskAvatar
import com.lorranex.android.ui.VaskColors
import com.lorranex.android.ui.VaskDiagnosticsCategory
import kotlinx.coroutines.delay
import org.json.JSONObject
import org.webrtc.SurfaceViewRenderer

/**
 * Takes the store, the call being shown and timerAnchor, which is only passed on to the timer
 * helpers and the video surface. Many remembered values are keyed on call.id, so switching to
 * another call resets them and does not carry over the previous call's state.
 */
@Composable
fun ActiveCallOverlay(
    store: VaskLocalDataStore,
    call: VaskVoiceCall,
    timerAnchor: Pair<Long?, Long?>,
) {
    val context = LocalContext.current
    // Falls back to the connecting string while the store has no status resource yet, so a status
    // line always has text.
    val rawStatusRes = store.callStatusRes.value ?: R.string.connecting
    val remoteUri = rememberCallRemoteAvatarUri(store, call)
    // Wall-clock time in milliseconds when this side's outgoing call was first seen ringing; 0
    // means it has not been seen yet. Together with the next flag, it lets the screen hold the
    // ringing state briefly after the peer answers.
    val outgoingCallRingingSinceMs = remember(call.id) { mutableStateOf(0L) }
    // Whether the UI treats the call as connected. For outgoing calls it can lag behind the raw
    // status, and it also gates the screen-share menu items.
    val isVoiceCallActiveDisplay = remember(call.id) { mutableStateOf(false) }

    // Re-runs whenever the call or the raw status changes. A change during the delay below cancels
    // the running coroutine, so if the status leaves active before the hold ends, the flag never
    // flips.
    LaunchedEffect(call.id, rawStatusRes) {
        when {
            // Only calls placed by the local profile start the ringing clock. Incoming calls keep
            // 0, fall through to the last branch and become active at once.
            rawStatusRes == R.string.ringing && call.callerUserId == store.profile.value.id -> {
                // Keeps the first ringing time when the status is re-emitted, so repeated ringing
                // updates do not restart the hold.
                if (outgoingCallRingingSinceMs.value == 0L) {
                    outgoingCallRingingSinceMs.value = System.currentTimeMillis()
                }
                isVoiceCallActiveDisplay.value = false
            }
            rawStatusRes == R.string.active && outgoingCallRingingSinceMs.value > 0L &&
                !isVoiceCallActiveDisplay.value -> {
                // Outgoing calls keep showing the ringing state for at least 3 seconds
                val elapsed = System.currentTimeMillis() - outgoingCallRingingSinceMs.value
                // Example: ringing is seen at 10,000 ms and active is reported at 11,200 ms. That
                // gives elapsed 1,200 and remaining 1,800, so the flag flips at about 13,000 ms.
                // If the answer came after 5 s, remaining clamps to 0 and the flag flips at once.
                val remaining = (3000L - elapsed).coerceAtLeast(0L)
                if (remaining > 0) delay(remaining)
                isVoiceCallActiveDisplay.value = true
            }
            // Covers incoming calls, and outgoing calls whose hold has already finished.
            rawStatusRes == R.string.active -> isVoiceCallActiveDisplay.value = true
        }
    }

    // Short alias for the call controller, used by most handlers below.
    val wr = store.callController
    // Reconnecting wins over every other status. Otherwise, an active status not yet confirmed by
    // the display flag is shown as ringing, which is what makes the hold above visible.
    val displayStatusRes =
        if (wr.isWebRTCReconnecting()) R.string.reconnecting
        else if (rawStatusRes == R.string.active && !isVoiceCallActiveDisplay.value) R.string.ringing
        else rawStatusRes

    // Also a key of the binding effect below, so a different policy value causes a re-bind.
    val videoRenderersEnabled = VaskAndroidVideoCallPolicy.videoRenderersEnabled
    // Renderer views created by the AndroidView factories. They are held as state so that creating
    // one re-keys the binding effect below.
    val localVideoR = remember { mutableStateOf<SurfaceViewRenderer?>(null) }
    val remoteVideoR = remember { mutableStateOf<SurfaceViewRenderer?>(null) }
    // Text of the last report result; rememberSaveable keeps it across configuration changes.
    var reportToast by rememberSaveable { mutableStateOf<String?>(null) }
    var showTranslatorPicker by remember { mutableStateOf(false) }

    // Keyed on both renderers, so the store is re-bound as soon as a factory publishes a new view.
    // Video calls bind both views when the policy allows renderers and bind nothing otherwise.
    // Voice calls bind only the remote view, which shows a shared screen.
    LaunchedEffect(call.id, videoRenderersEnabled, localVideoR.value, remoteVideoR.value) {
        if (call.isVideo && videoRenderersEnabled) {
            store.bindCallVideoRenderers(localVideoR.value, remoteVideoR.value)
        } else if (call.isVideo) {
            store.bindCallVideoRenderers(null, null)
        } else {
            store.bindCallVideoRenderers(null, remoteVideoR.value)
        }
    }

    // When this call leaves composition, unbinds both views from the store and drops the
    // references, so a later call cannot bind views that belonged to this one.
    DisposableEffect(call.id) {
        onDispose {
            store.bindCallVideoRenderers(null, null)
            remoteVideoR.value = null
            localVideoR.value = null
        }
    }

    // Video calls render entirely in ActiveVideoCallSurface and return here, so none of the voice
    // UI below is composed for them, including the translator picker at the end. Renderer setters
    // and the report text are handed over as callbacks, so the effects above still read the same
    // state.
    if (call.isVideo) {
        ActiveVideoCallSurface(
            store = store,
            call = call,
            timerAnchor = timerAnchor,
            remoteUri = remoteUri,
            videoRenderersEnabled = videoRenderersEnabled,
            isVoiceCallActiveDisplay = isVoiceCallActiveDisplay.value,
            localVideoR = localVideoR.value,
            remoteVideoR = remoteVideoR.value,
            onSetLocalVideoR = { localVideoR.value = it },
            onSetRemoteVideoR = { remoteVideoR.value = it },
            reportToastIn = reportToast,
            onSetReportToast = { reportToast = it },
        )
        return
    }

    // Incremented once a second by the loop further down. It is used as a remember key so the
    // screen-sharing status is re-read from the store on each tick.
    val videoControlsPollTick = remember { mutableStateOf(0L) }
    val remoteVideoOn = store.hasRemoteVideo()
    // Either a signal from the peer or an actual remote video track makes the screen show the
    // peer's screen instead of the avatar.
    val remoteScreenShareActive = store.remoteScreenShareSignaled() || remoteVideoOn

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(VaskColors.background)
            .pointerInput(Unit) { detectTapGestures {} },
    ) {
        if (remoteScreenShareActive) {
            // The factory runs once per insertion and publishes the view through remoteVideoR. The
            // binding effect then picks it up and binds it as the remote renderer.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    SurfaceViewRenderer(ctx).also {
                        remoteVideoR.value = it
                        it.visibility = View.VISIBLE
                    }
                },
                update = { rv ->
                    rv.visibility = View.VISIBLE
                },
            )
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(20.dp),
        ) {
            // Recomputed only when the tick changes, about once per second, not on every
            // recomposition.
            val screenSharing = remember(videoControlsPollTick.value) { store.callScreenSharingActive() }
            var controlsMenuOpen by remember { mutableStateOf(false) }
            // Switches the open dropdown between the main list and the region list.
            var remoteControlServerPickerOpen by remember { mutableStateOf(false) }
            var remoteControlsVisible by remember { mutableStateOf(true) }

            // While the remote screen is shown, the controls hide again after a few seconds
            LaunchedEffect(remoteScreenShareActive, remoteControlsVisible) {
                val controlsHideDelayMs = 4000L
                // Keyed on both values, so each tap that shows the controls restarts the 4,000 ms
                // countdown, and hiding them or ending the remote share cancels it. Example:
                // controls shown at time t are hidden at t + 4,000 ms unless tapped again.
                if (remoteScreenShareActive && remoteControlsVisible) {
                    delay(controlsHideDelayMs)
                    remoteControlsVisible = false
                }
            }
            rememberVideoCallTimerText(call, videoControlsPollTick.value, timerAnchor)

            // Fetched once and kept. Both screen-share paths use it to build the system
            // capture-consent intent.
            val projectionManager = remember {
                context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            }
            var projectionSheetAttempt by remember { mutableStateOf(0) }
            val launcherRef = remember { arrayOf<ActivityResultLauncher<Intent>?>(null) }
            // Only an approved consent starts sharing, with the result code and data passed to the
            // store; a cancelled sheet starts nothing here.
            val screenShareProjectionLauncher =
                rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                    if (result.resultCode == Activity.RESULT_OK) {
                        store.startScreenShare(result.resultCode, result.data)
                    }
                }
            LaunchedEffect(screenShareProjectionLauncher) {
                launcherRef[0] = screenShareProjectionLauncher
            }
            // Shown while the peer has a pending request to see this screen; req is inserted into
            // the message, and dismissing counts as a denial. Allow first answers the peer, then
            // marks the prompt in the store. It then posts the capture-sheet launch 250 ms later
            // on the main looper, so the launch runs after this click handler has returned.
            wr.pendingScreenShareRequest.value?.let { req ->
                AlertDialog(
                    onDismissRequest = { wr.respondScreenShareRequest(call, false) },
                    confirmButton = {
                        TextButton(
                            onClick = {
                                wr.respondScreenShareRequest(call, true)
                                store.beginScreenSharePermissionPrompt()
                                projectionSheetAttempt = 1
                                Handler(Looper.getMainLooper()).postDelayed({
                                    screenShareProjectionLauncher.launch(
                                        projectionManager.createScreenCaptureIntent(),
                                    )
                                }, 250L)
                            },
                        ) { Text("Allow") }
                    },
                    dismissButton = {
                        TextButton(onClick = { wr.respondScreenShareRequest(call, false) }) {
                            Text("Deny")
                        }
                    },
                    title = { Text("Screen share request") },
                    text = { Text(stringResource(R.string.screen_share_request_message, req)) },
                )
            }
            // Stays up until the flag is written back to false, either by the button or by
            // dismissing.
            wr.screenShareRequestDeclined.value.let { declined ->
                if (declined) {
                    AlertDialog(
                        onDismissRequest = { wr.screenShareRequestDeclined.value = false },
                        confirmButton = {
                            TextButton(onClick = { wr.screenShareRequestDeclined.value = false }) {
                                Text("OK")
                            }
                        },
                        title = { Text("Screen share declined") },
                        text = { Text("The screen share request was declined.") },
                    )
                }
            }
            // Runs once per call id. It tells the store the screen-share UI is visible, then
            // advances the tick every second until this block leaves composition.
            LaunchedEffect(call.id) {
                store.noteScreenShareUiVisible()
                while (true) {
                    videoControlsPollTick.value = videoControlsPollTick.value + 1L
                    delay(1000)
                }
            }

            // Centered block, shifted 52 dp up from the middle of the padded area.
            Column(
                modifier = Modifier.fillMaxSize().offset(y = (-52).dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // The avatar, name, status and timer appear only when no remote screen is shown.
                // The avatar grows from 224 dp to 320 dp when a picture URI exists.
                if (!remoteScreenShareActive) {
                    VaskAvatar(
                        call.remoteDisplayName(store.profile.value.id),
                        remoteUri,
                        if (remoteUri != null) 320.dp else 224.dp,
                        Icons.Default.Call,
                    )
                    Spacer(Modifier.height(18.dp))
                    Text(
                        call.remoteDisplayName(store.profile.value.id),
                        color = VaskColors.primaryText,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // Wall-clock time, rewritten every second. The changing value recomposes this
                    // block each second, so the timer text is fetched again with fresh input.
                    val sinceMs = remember { mutableStateOf(0L) }
                    LaunchedEffect(call.id) {
                        while (true) {
                            sinceMs.value = System.currentTimeMillis()
                            delay(1000)
                        }
                    }
                    val timerText =
                        rememberVideoCallTimerText(call, sinceMs.value, timerAnchor)
                    // Active shows the connected string, and ringing on a call this profile placed
                    // shows calling. Anything else, reconnecting included, shows its own resource.
                    // Because displayStatusRes reads ringing during the hold, the timer below
                    // stays hidden until the hold ends.
                    val statusText =
                        when {
                            displayStatusRes == R.string.active -> stringResource(R.string.connected)
                            displayStatusRes == R.string.ringing &&
                                call.callerUserId == store.profile.value.id ->
                                stringResource(R.string.calling)
                            else -> stringResource(displayStatusRes)
                        }
                    Text(statusText, color = VaskColors.secondaryText, fontSize = 16.sp)
                    if (displayStatusRes == R.string.active) {
                        Text(timerText, color = VaskColors.secondaryText, fontSize = 14.sp)
                    }
                    // Shown while the store reports the peer's microphone as muted, with the
                    // peer's display name in front.
                    if (store.remoteMuted.value) {
                        Spacer(Modifier.height(8.dp))
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                Icons.Default.MicOff,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = VaskColors.destructiveRed,
                            )
                            Text(
                                text = call.remoteDisplayName(store.profile.value.id) + " muted",
                                color = VaskColors.destructiveRed,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                    }
                }
                // Placed outside the avatar branch, so the local sharing label still shows while
                // the peer's screen fills the view.
                if (screenSharing) {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        text = stringResource(R.string.screen_sharing_active),
                        color = VaskColors.accentBlue,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }

            if (remoteScreenShareActive) {
                // Invisible full-size click target with no ripple that toggles the controls. It is
                // composed after the centered block and before the menu and buttons, so those
                // later siblings sit above it and take their own taps first.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = { remoteControlsVisible = !remoteControlsVisible },
                        ),
                )
            }

            // The whole menu column is hidden during remote control, leaving the screen to the
            // touch layer and owner panel.
            if (!store.callController.remoteControlActive.value) {
                Column(
                    modifier = Modifier.align(Alignment.TopEnd),
                    horizontalAlignment = Alignment.End,
                ) {
                    Box {
                        IconButton(
                            onClick = { controlsMenuOpen = true },
                            modifier = Modifier
                                .size(44.dp)
                                .clip(CircleShape)
                                .background(VaskColors.cardBackground),
                        ) {
                            Icon(Icons.Default.MoreVert, contentDescription = null, tint = VaskColors.primaryText)
                        }
                        // Dismissing also resets the region picker, so the menu always reopens on
                        // its main list.
                        DropdownMenu(
                            expanded = controlsMenuOpen,
                            onDismissRequest = {
                                controlsMenuOpen = false
                                remoteControlServerPickerOpen = false
                            },
                        ) {
                            if (remoteControlServerPickerOpen) {
                                // Current relay region; the matching entry is bold and has a check
                                // mark. Picking any entry closes the menu and asks the controller
                                // to switch, even when the current region is picked again.
                                val current = store.callController.webRTCCallService.currentRelayRegion
                                listOf(
                                    "ru" to R.string.server_region_ru,
                                    "eu" to R.string.server_region_eu,
                                    "us" to R.string.server_region_us,
                                ).forEach { (code, labelRes) ->
                                    val selected = code == current
                                    DropdownMenuItem(
                                        text = {
                                            Text(
                                                stringResource(labelRes),
                                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                                            )
                                        },
                                        onClick = {
                                            controlsMenuOpen = false
                                            remoteControlServerPickerOpen = false
                                            store.callController.switchCallRelayRegion(code)
                                        },
                                        leadingIcon = {
                                            if (selected) Icon(Icons.Default.Check, contentDescription = null)
                                        },
                                    )
                                }
                                DropdownMenuItem(
                                    text = { Text("Back") },
                                    onClick = { remoteControlServerPickerOpen = false },
                                    leadingIcon = { Icon(Icons.Default.Close, contentDescription = null) },
                                )
                            } else {
                                DropdownMenuItem(
                                    text = { Text("Server region") },
                                    onClick = { remoteControlServerPickerOpen = true },
                                    leadingIcon = { Icon(Icons.Default.Settings, contentDescription = null) },
                                )
                                // Sharing is offered only once the display flag says active, so
                                // not during the ringing hold. The same item stops a share that is
                                // running. Starting a share marks the prompt in the store before
                                // the consent sheet is launched.
                                if (isVoiceCallActiveDisplay.value) {
                                    DropdownMenuItem(
                                        text = { Text(if (screenSharing) "Stop sharing" else "Share screen") },
                                        onClick = {
                                            controlsMenuOpen = false
                                            if (screenSharing) {
                                                store.stopScreenShare()
                                            } else {
                                                store.beginScreenSharePermissionPrompt()
                                                screenShareProjectionLauncher.launch(
                                                    projectionManager.createScreenCaptureIntent(),
                                                )
                                            }
                                        },
                                        leadingIcon = { Icon(Icons.Default.Share, contentDescription = null) },
                                    )
                                }
                                // The request for the peer's screen is hidden while this side is
                                // already sharing.
                                if (isVoiceCallActiveDisplay.value && !screenSharing) {
                                    DropdownMenuItem(
                                        text = { Text("Request screen") },
                                        onClick = {
                                            controlsMenuOpen = false
                                            wr.requestPeerScreenShare(call)
                                        },
                                        leadingIcon = { Icon(Icons.Default.Share, contentDescription = null) },
                                    )
                                }
                                // Stops a running translator for this call. In any other
                                // translator state it opens the language picker composed at the
                                // end of the function.
                                DropdownMenuItem(
                                    text = {
                                        Text(
                                            if (store.translatorState.value == TranslatorState.Active) {
                                                "Stop translator"
                                            } else {
                                                "Translator"
                                            },
                                        )
                                    },
                                    onClick = {
                                        controlsMenuOpen = false
                                        if (store.translatorState.value == TranslatorState.Active) {
                                            store.stopTranslator(call.id)
                                        } else {
                                            showTranslatorPicker = true
                                        }
                                    },
                                    leadingIcon = { Icon(Icons.Default.Language, contentDescription = null) },
                                )
                                // Remote control and drawing are offered only while a screen is
                                // shared in either direction.
                                if (remoteScreenShareActive || screenSharing) {
                                    DropdownMenuItem(
                                        text = {
                                            Text(
                                                if (store.callController.remoteControlActive.value) {
                                                    "Stop remote control"
                                                } else {
                                                    "Remote control"
                                                },
                                            )
                                        },
                                        onClick = {
                                            controlsMenuOpen = false
                                            if (wr.remoteControlActive.value) {
                                                // Passes a reason string to the controller; the
                                                // drawing item below ends the session with a
                                                // different reason.
                                                wr.endRemoteControlSession("owner_stopped")
                                            } else {
                                                wr.requestRemoteControl(call)
                                            }
                                        },
                                        leadingIcon = { Icon(Icons.Default.TouchApp, contentDescription = null) },
                                    )
                                    // Toggles drawing first. If drawing is now on and remote
                                    // control is running, the session ends with the
                                    // drawing_started reason, so turning drawing on never leaves
                                    // remote control running.
                                    DropdownMenuItem(
                                        text = {
                                            Text(
                                                if (store.callController.drawingActive.value) {
                                                    "Stop drawing"
                                                } else {
                                                    "Draw"
                                                },
                                            )
                                        },
                                        onClick = {
                                            controlsMenuOpen = false
                                            wr.drawingActive.value = !wr.drawingActive.value
                                            if (wr.drawingActive.value && wr.remoteControlActive.value) {
                                                wr.endRemoteControlSession("drawing_started")
                                            }
                                        },
                                        leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) },
                                    )
                                }
                                // Sends a call-category diagnostics report and sets the small text
                                // under the menu button from the callback. With no error and an
                                // id, the text is the sent string, a colon and the id. Otherwise
                                // it is the given error string, or the generic failure string when
                                // no error is given, which covers the case where both values are
                                // null.
                                DropdownMenuItem(
                                    text = { Text("Report problem") },
                                    onClick = {
                                        controlsMenuOpen = false
                                        store.submitDiagnosticsReport(
                                            VaskDiagnosticsCategory.Call,
                                            "Android in-call report",
                                        ) { reportId, errorRes ->
                                            reportToast =
                                                if (errorRes == null && reportId != null) {
                                                    context.getString(R.string.diagnostics_report_sent) + ": " + reportId
                                                } else {
                                                    context.getString(
                                                        errorRes ?: R.string.failed_to_send_diagnostics_report,
                                                    )
                                                }
                                        }
                                    },
                                    leadingIcon = { Icon(Icons.Default.Info, contentDescription = null) },
                                )
                            }
                        }
                    }
                    // Shown under the menu button whenever a report result is set.
                    reportToast?.let { message ->
                        Text(
                            text = message,
                            color = VaskColors.secondaryText,
                            fontSize = 12.sp,
                            modifier = Modifier
                                .padding(top = 6.dp, end = 8.dp)
                                .clip(RoundedCornerShape(999.dp))
                                .background(VaskColors.cardBackground)
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                        )
                    }
                }
            }

            // The bottom controls show unless the peer's screen is displayed with its controls
            // hidden, and they never show during remote control.
            if (!remoteScreenShareActive || remoteControlsVisible) {
                if (!store.callController.remoteControlActive.value) {
                    // Push-to-translate panel, shown only while the translator is active.
                    if (store.translatorState.value == TranslatorState.Active) {
                        val callId = call.id
                        val pushActive = store.translatorController.pushToTranslateActive.value
                        val utteranceState = store.translatorController.utteranceState.value
                        val translatorError = store.translatorController.translatorError.value
                        val micMuted = store.callMuted.value
                        Column(
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .padding(bottom = 130.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // A translator error beats everything, then a muted mic, then an
                            // active push, then the utterance state. Example: with the mic muted
                            // and no error, the turn-on-mic hint shows even while a translation is
                            // playing.
                            val hint =
                                translatorError ?: when {
                                    micMuted -> "Turn on mic to translate"
                                    pushActive -> "Speak now\u2026"
                                    utteranceState == "translating" -> "Translating\u2026"
                                    utteranceState == "playing" -> "Playing translation\u2026"
                                    utteranceState == "failed" -> "Translation unavailable"
                                    else -> "Push and Hold to Translate"
                                }
                            Text(
                                hint,
                                color = if (pushActive) Color.White else VaskColors.secondaryText,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Text("Translation active", color = VaskColors.secondaryText, fontSize = 12.sp)
                            Spacer(Modifier.height(10.dp))
                            val haptic = LocalView.current
                            // Busy while an utterance is being translated or played; this drives
                            // the ring spinner and the button color.
                            val busy = utteranceState == "translating" || utteranceState == "playing"
                            // The color order follows the hint: muted dims the button, a held push
                            // uses the highlight color, idle is white, and busy uses the accent.
                            Box(
                                modifier = Modifier
                                    .size(80.dp)
                                    .clip(CircleShape)
                                    .background(
                                        when {
                                            micMuted -> VaskColors.cardBackground.copy(alpha = 0.4f)
                                            pushActive -> Color(0xFF22C55E).copy(alpha = 0.9f)
                                            !busy -> Color.White
                                            else -> VaskColors.accentBlue.copy(alpha = 0.7f)
                                        },
                                    )
                                    .then(
                                        if (!micMuted) {
                                            // Press handling is attached only while the mic is on,
                                            // so a muted user cannot start a push. It is keyed on
                                            // the call id, so the detector restarts for a new
                                            // call. Each press gives haptic feedback, starts the
                                            // push, waits for release or cancellation, then stops
                                            // it.
                                            Modifier.pointerInput(callId) {
                                                detectTapGestures(
                                                    onPress = {
                                                        haptic.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                                                        store.startPushToTranslate(callId)
                                                        tryAwaitRelease()
                                                        store.stopPushToTranslate(callId)
                                                    },
                                                )
                                            }
                                        } else {
                                            Modifier
                                        },
                                    ),
                                contentAlignment = Alignment.Center,
                            ) {
                                // Dark icon on the white idle button, white icon on every other
                                // background.
                                Icon(
                                    Icons.Default.Language,
                                    contentDescription = "Push to Translate",
                                    modifier = Modifier.size(36.dp),
                                    tint = if (!pushActive && !busy) Color(0xFF333333) else Color.White,
                                )
                                if (busy) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(80.dp),
                                        color = Color.White.copy(alpha = 0.6f),
                                        strokeWidth = 3.dp,
                                    )
                                }
                            }
                        }
                    }
                    // Polls the audio route once a second while the bottom controls are composed.
                    // Hiding them stops the loop, and showing them starts it again.
                    LaunchedEffect(call.id) {
                        while (true) {
                            store.callController.refreshCallAudioRouteKind()
                            delay(1000)
                        }
                    }
                    Row(
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .padding(bottom = 24.dp),
                    ) {
                        // Route kind string from the controller: bluetooth and wired show a
                        // headset, anything else shows a speaker icon. The control is highlighted
                        // only for speaker, and a click passes the current kind to
                        // switchAudioRoute.
                        val routeKind = store.callController.callAudioRouteKind.value
                        val routeIcon =
                            when (routeKind) {
                                "bluetooth", "wired" -> Icons.Default.Headset
                                else -> Icons.Default.VolumeUp
                            }
                        val routeLabelRes = vaskCallRouteLabelRes(routeKind)
                        VaskCallControl(
                            routeIcon,
                            labelRes = routeLabelRes,
                            isActive = routeKind == "speaker",
                            onClick = { store.callController.switchAudioRoute(routeKind) },
                        )
                        // Drawn in red while muted; each click writes the opposite of the store's
                        // current value.
                        VaskCallControl(
                            Icons.Default.Mic,
                            labelRes = R.string.mute,
                            isActive = store.callMuted.value,
                            tint = VaskColors.destructiveRed,
                            onClick = { store.setCallMuted(!store.callMuted.value) },
                        )
                        // Always drawn as active and destructive.
                        VaskCallControl(
                            Icons.Default.CallEnd,
                            labelRes = R.string.hang_up,
                            isActive = true,
                            isDestructive = true,
                            onClick = { store.endActiveCall() },
                        )
                    }
                }
            }
        }

        // Touch layer for controlling the peer's screen. Remote dimensions come from the
        // controller and fall back to this device's display pixels when they are zero or negative.
        if (store.callController.remoteControlActive.value) {
            val remoteScreenWidth =
                store.callController.remoteControlScreenWidth.takeIf { it > 0 }
                    ?: context.resources.displayMetrics.widthPixels
            val remoteScreenHeight =
                store.callController.remoteControlScreenHeight.takeIf { it > 0 }
                    ?: context.resources.displayMetrics.heightPixels
            var dragStart by remember { mutableStateOf<Offset?>(null) }
            var dragLast by remember { mutableStateOf<Offset?>(null) }
            // Both detectors are keyed on the remote size, so they restart with new scale factors
            // when the size changes.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(remoteScreenWidth, remoteScreenHeight) {
                        // Scales a tap from layer pixels to remote pixels and clamps it to 0
                        // through width and 0 through height inclusive. Example: a tap at x 540 on
                        // a 1,080-wide layer over a 1,440-wide remote screen sends x 720.
                        detectTapGestures { offset ->
                            val x =
                                (offset.x / size.width * remoteScreenWidth)
                                    .toInt()
                                    .coerceIn(0, remoteScreenWidth)
                            val y =
                                (offset.y / size.height * remoteScreenHeight)
                                    .toInt()
                                    .coerceIn(0, remoteScreenHeight)
                            val cmd =
                                JSONObject()
                                    .put("action", "tap")
                                    .put("x", x)
                                    .put("y", y)
                            wr.sendRemoteControlCommand(call, cmd)
                        }
                    }
                    .pointerInput(remoteScreenWidth, remoteScreenHeight) {
                        // Only the first and last drag positions are kept. Intermediate moves just
                        // update dragLast, and one swipe with a fixed 250 ms duration is sent when
                        // the drag ends; a cancelled drag clears both points and sends nothing.
                        // Example: a drag from (100, 200) to (500, 200) on a 1,000 by 2,000 layer
                        // over a 2,000 by 4,000 screen sends fromX 200, fromY 400, toX 1000 and
                        // toY 400.
                        detectDragGestures(
                            onDragStart = { offset ->
                                dragStart = offset
                                dragLast = offset
                            },
                            onDragEnd = {
                                val start = dragStart
                                val last = dragLast
                                dragStart = null
                                dragLast = null
                                if (start != null && last != null) {
                                    val fromX =
                                        (start.x / size.width * remoteScreenWidth)
                                            .toInt()
                                            .coerceIn(0, remoteScreenWidth)
                                    val fromY =
                                        (start.y / size.height * remoteScreenHeight)
                                            .toInt()
                                            .coerceIn(0, remoteScreenHeight)
                                    val toX =
                                        (last.x / size.width * remoteScreenWidth)
                                            .toInt()
                                            .coerceIn(0, remoteScreenWidth)
                                    val toY =
                                        (last.y / size.height * remoteScreenHeight)
                                            .toInt()
                                            .coerceIn(0, remoteScreenHeight)
                                    val cmd =
                                        JSONObject()
                                            .put("action", "swipe")
                                            .put("fromX", fromX)
                                            .put("fromY", fromY)
                                            .put("toX", toX)
                                            .put("toY", toY)
                                            .put("durationMs", 250)
                                    wr.sendRemoteControlCommand(call, cmd)
                                }
                            },
                            onDragCancel = {
                                dragStart = null
                                dragLast = null
                            },
                            onDrag = { change, _ ->
                                dragLast = change.position
                            },
                        )
                    },
            )
            // Composed after the touch layer, so the owner panel sits above it and receives its
            // own touches.
            RemoteControlOwnerPanel(
                store = store,
                call = call,
            )
        }

        // The drawing canvas covers the whole overlay and sits above the siblings composed before
        // it.
        if (store.callController.drawingActive.value) {
            DrawingCanvasAndToolbar(
                store = store,
                call = call,
                modifier = Modifier.fillMaxSize(),
            )
        }

        // Minimize button, hidden during remote control. The maximum zIndex keeps it above every
        // sibling in this Box, including the drawing canvas; a click only sets callMinimized in
        // the store.
        if (!store.callController.remoteControlActive.value) {
            IconButton(
                onClick = { store.callMinimized.value = true },
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .statusBarsPadding()
                    .padding(start = 20.dp, top = 20.dp)
                    .size(44.dp)
                    .zIndex(Float.MAX_VALUE)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.35f)),
            ) {
                Icon(Icons.Default.KeyboardArrowDown, contentDescription = null, tint = Color.White)
            }
        }

        // The Active and Connecting pills share one position, and the state holds a single value,
        // so at most one of them shows. A missing provider is passed on as three dots.
        if (store.translatorState.value == TranslatorState.Active) {
            Row(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(top = 52.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(Color(0xFF22C55E).copy(alpha = 0.9f))
                    .padding(horizontal = 14.dp, vertical = 7.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Default.Language, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White)
                Text(
                    "Translating (${translatorProviderDisplayName(store.translatorProvider.value ?: "...")})",
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }

        // Spinner pill shown while the translator is connecting.
        if (store.translatorState.value == TranslatorState.Connecting) {
            Row(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(top = 52.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(VaskColors.accentBlue.copy(alpha = 0.9f))
                    .padding(horizontal = 14.dp, vertical = 7.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp, color = Color.White)
                Text(stringResource(R.string.connecting_translator), color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            }
        }
    }

    // The picker is composed outside the overlay Box and only on the voice path; its callback
    // closes it.
    if (showTranslatorPicker) {
        TranslatorRequestDialog(store, call.id) { showTranslatorPicker = false }
    }
}
