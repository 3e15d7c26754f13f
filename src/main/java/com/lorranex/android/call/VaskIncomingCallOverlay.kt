/*
 * Draws the full-screen incoming-call prompt and answers or declines the ringing call through
 * VaskLocalDataStore. For a video call it starts the store's incoming preview once per call id,
 * then binds the SurfaceViewRenderer only after the AndroidView factory has put it into state.
 * Accepting first needs microphone permission, and camera permission too for video; missing ones
 * go through a permission launcher whose result rejoins the same accept path. The saveable
 * isAccepting and error values are shared by both paths and by the store's callback, which clears
 * the flag and shows any error resource it returns. onMapResult makes the same decision from a map
 * of string results.
 */
package com.lorranex.android.call

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.lorranex.android.R
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskVoiceCall
import com.lorranex.android.diagnostics.VaskMessengerRuntimeDiagnosticsStore
import com.lorranex.android.ui.VaskAvatar
import com.lorranex.android.ui.VaskCard
import com.lorranex.android.ui.VaskColors
import org.webrtc.SurfaceViewRenderer

@Composable
fun IncomingCallOverlay(store: VaskLocalDataStore, call: VaskVoiceCall) {
    // Captured once so the permission checks and diagnostics marks inside lambdas have a Context.
    val context = LocalContext.current
    val remoteAvatarUri = rememberCallRemoteAvatarUri(store, call)
    // Holds a string resource id rather than text, so it survives rememberSaveable and is resolved
    // with stringResource when drawn; null hides the error line.
    var error by rememberSaveable { mutableStateOf<Int?>(null) }
    val isAcceptingState = rememberSaveable { mutableStateOf(false) }
    var isAccepting by isAcceptingState
    // Kept with plain remember because a view cannot be saved; the state object itself, not its
    // current value, is handed to the dispose closure.
    val incomingVideoPreviewState = remember { mutableStateOf<SurfaceViewRenderer?>(null) }
    var incomingVideoPreview by incomingVideoPreviewState

    // Keyed on call.id, so this runs once per call and again only for a different call; the
    // diagnostics mark is recorded for every call, the preview start and its result only for
    // video.
    LaunchedEffect(call.id) {
        VaskMessengerRuntimeDiagnosticsStore.mark(context, "oldOverlayUsedAsFallback")
        if (call.isVideo) {
            val started = store.startIncomingCallPreview(true)
            VaskMessengerRuntimeDiagnosticsStore.mark(context, "incomingOverlayStartingPreview", started)
        }
    }
    // The renderer is also a key: the first run sees null because the factory has not run yet and
    // binds nothing, and the factory's assignment restarts the effect, which binds the renderer as
    // the first argument with null as the second.
    LaunchedEffect(call.id, incomingVideoPreview) {
        if (call.isVideo) incomingVideoPreview?.let { renderer -> store.bindCallVideoRenderers(renderer, null) }
    }
    // Cleanup for this call id goes to the closure, which gets the store, this effect scope and
    // the renderer state.
    DisposableEffect(call.id) {
        VaskIncomingCallOverlayIncomingCallOverlayLambdaLambdaInlinedOnDisposeClosure16x15x1(store, this, incomingVideoPreviewState)
    }

    // The result map holds only the permissions that were asked for, so each check falls back to a
    // live checkSelfPermission, and camera counts as granted for a voice call. Example: on a voice
    // call where RECORD_AUDIO was asked for and denied, audioGranted is false, so the microphone
    // error is shown.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
        val audioGranted = permissions[Manifest.permission.RECORD_AUDIO] == true || ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        val cameraGranted = !call.isVideo || permissions[Manifest.permission.CAMERA] == true || ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        if (audioGranted && cameraGranted) {
            // Skips a second accept when one is already running.
            if (!isAccepting) {
                isAccepting = true
                store.acceptIncomingCall { message ->
                    isAccepting = false
                    error = message
                }
            }
        } else if (!audioGranted) {
            // Audio is checked first, so if both are refused only the microphone message is shown.
            error = R.string.error_microphone_denied
        } else if (!cameraGranted) {
            error = R.string.camera_permission_needed
        }
    }

    // The source is remembered across recompositions, and the blocker uses no indication, so
    // swallowed taps draw no ripple.
    val blockerInteractionSource = remember { MutableInteractionSource() }
    // Swallows taps so the content underneath the overlay cannot be reached.
    Box(modifier = Modifier.fillMaxSize().clickable(interactionSource = blockerInteractionSource, indication = null) {}, contentAlignment = Alignment.TopStart) {
        // For video the renderer fills the screen under a 0.35 black scrim; a voice call gets a
        // darker 0.45 scrim with nothing beneath it.
        if (call.isVideo) {
            AndroidView(
                factory = { ctx ->
                    SurfaceViewRenderer(ctx).apply {
                        // The factory runs when the view is created; this write is what restarts
                        // the binding effect above.
                        incomingVideoPreview = this
                        visibility = View.VISIBLE
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.35f))
            )
        } else {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.45f))
            )
        }
        Box(modifier = Modifier.fillMaxSize().padding(20.dp), contentAlignment = Alignment.Center) {
            VaskCard {
                Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // The avatar grows from 84 dp to 140 dp when a remote photo uri exists; the name
                // is computed from the current profile id.
                VaskAvatar(call.remoteDisplayName(store.profile.value.id), remoteAvatarUri, if (remoteAvatarUri != null) 140.dp else 84.dp, Icons.Filled.Call)
                Text(stringResource(if (call.isVideo) R.string.incoming_video_call else R.string.incoming_vask_call), color = VaskColors.secondaryText)
                Text(call.remoteDisplayName(store.profile.value.id), color = VaskColors.primaryText, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                error?.let { Text(stringResource(it), color = VaskColors.destructiveRed, fontSize = 13.sp) }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // The decline callback only writes error; isAccepting is left unchanged here.
                    Button(onClick = { store.declineIncomingCall { error = it } }, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = VaskColors.destructiveRed, contentColor = Color.White)) { DeclineButtonLabel() }
                    // Permissions are checked live on each click; no isAccepting guard is needed
                    // here because the button is disabled while accepting.
                    Button(onClick = {
                        val audioGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                        val cameraGranted = !call.isVideo || ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                        if (audioGranted && cameraGranted) {
                            isAccepting = true
                            store.acceptIncomingCall { message ->
                                isAccepting = false
                                error = message
                            }
                        } else {
                            // Only the missing permissions are requested. Example: a video call
                            // with the microphone granted and the camera not yields just CAMERA.
                            val missingPermissions = buildList {
                                if (!audioGranted) add(Manifest.permission.RECORD_AUDIO)
                                if (!cameraGranted) add(Manifest.permission.CAMERA)
                            }
                            launcher.launch(missingPermissions.toTypedArray())
                        }
                    }, modifier = Modifier.weight(1f), enabled = !isAccepting, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF22C55E), contentColor = Color.White, disabledContainerColor = Color(0xFF22C55E).copy(alpha = 0.45f), disabledContentColor = Color.White.copy(alpha = 0.72f)),
                        content = { VaskIncomingCallOverlayIncomingCallOverlayClosure6x2x1x1x2x3(isAcceptingState)(this) })
                }
                }
            }
        }
    }
}

/** The decline button's label. */
@Composable
internal fun DeclineButtonLabel() {
    Text(text = stringResource(R.string.decline), color = Color.White)
}

/** What the overlay knows of the ringing call while it is being answered. */
data class VaskMutableCallState(
    val callId: String,
    val accepting: Boolean = false,
    val errorRes: Int? = null,
)

/**
 * A permission result given as permission name to "granted" or "denied": answers [call] when
 * every permission it needs is granted (already held counts), otherwise puts the refusal into
 * [errorState]. [callState] follows the answer.
 */
internal fun onMapResult(
    context: android.content.Context,
    call: VaskVoiceCall,
    store: VaskLocalDataStore,
    errorState: androidx.compose.runtime.MutableState<String?>,
    callState: androidx.compose.runtime.MutableState<VaskMutableCallState?>,
    results: Map<String, String>,
) {
    /**
     * Only the exact string "granted" counts from the map; "denied", any other value or a missing
     * key falls through to the live check.
     */
    fun held(permission: String) = results[permission] == "granted" ||
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    /**
     * Takes the permissions needed for call.mediaType and keeps those neither reported granted nor
     * already held.
     */
    val refused = incomingCallPermissionsFor(call.mediaType).filterNot(::held)
    if (refused.isNotEmpty()) {
        // The microphone wins when both are refused, matching the composable's order.
        val errorRes = if (Manifest.permission.RECORD_AUDIO in refused) R.string.error_microphone_denied else R.string.camera_permission_needed
        errorState.value = context.getString(errorRes)
        // Returns before accepting. callState keeps the resource id while errorState gets the
        // resolved text.
        callState.value = VaskMutableCallState(call.id, accepting = false, errorRes = errorRes)
        return
    }
    /**
     * Clears any earlier error before marking the call as being accepted.
     */
    errorState.value = null
    callState.value = VaskMutableCallState(call.id, accepting = true)
    /**
     * When the store calls back, accepting ends and errorRes goes to both states; a null errorRes
     * leaves errorState null.
     */
    store.acceptIncomingCall { errorRes ->
        callState.value = VaskMutableCallState(call.id, accepting = false, errorRes = errorRes)
        errorState.value = errorRes?.let { context.getString(it) }
    }
}
