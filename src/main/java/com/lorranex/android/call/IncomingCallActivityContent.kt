/*
 * Builds the Compose content of the lock-screen incoming call screen for one callId and the intent
 * action that opened it. IncomingCallActivityContent reads the store's incoming and active call
 * and the handled state recorded for callId, then picks one of three layouts: the active-call
 * overlay, a black placeholder for a call already handled, or the ringing surface. Accepting
 * checks the microphone and, for video, camera permissions; it either calls the store at once or
 * asks for the missing permissions and lets the launcher callback accept. The result of an accept
 * is kept in isAccepting and localErrorRes, which drive the accept button and the error text.
 * Effects run the intent action once, auto-answer when the matching call loads, and close the
 * screen through onFinish after the call was active and then cleared. The helpers at the end run a
 * similar permission-then-answer flow, keeping a pending media label and a status message in
 * MutableState.
 */
package com.lorranex.android.call

import android.Manifest
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.lorranex.android.R
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskVoiceCall
import com.lorranex.android.diagnostics.VaskMessengerRuntimeDiagnosticsStore
import com.lorranex.android.notifications.VaskMessengerNotifications
import com.lorranex.android.ui.VaskAvatar
import com.lorranex.android.ui.VaskColors
import java.time.Duration
import java.time.Instant
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay

/**
 * Hosts the whole screen for one callId; onFinish is called when it should close, which happens
 * after a decline, after a stale call is suppressed, or after an answered call ends.
 */
@Composable
internal fun IncomingCallActivityContent(
    store: VaskLocalDataStore,
    callId: String,
    action: String,
    onFinish: () -> Unit,
) {
    val context = LocalContext.current
    // Both values are read again on every composition, and the effects below are keyed on their
    // ids rather than on the objects.
    val incomingCall = store.incomingCall.value
    val activeCall = store.activeCall.value
    // Null means the call was never marked handled; otherwise it is the state string written by
    // markIncomingCallHandled, such as "declined" or "ended" in this file.
    val handledCallState = VaskMessengerNotifications.incomingCallHandledState(context, callId)

    // Keyed on callId and action so a new intent for another call or action runs its action again,
    // while recreation with the same pair does not.
    var handledAction by rememberSaveable(callId, action) { mutableStateOf(false) }
    // Starts true only for the answer action and is cleared once consumed, so an answer intent
    // auto-accepts at most once per call and action.
    var pendingAutoAnswer by rememberSaveable(callId, action) {
        mutableStateOf(action == "com.lorranex.android.action.ANSWER_CALL")
    }
    // Holds a string resource id, not text. It has no key, so unlike the flags above it is not
    // reset when callId or action change.
    var localErrorRes by rememberSaveable { mutableStateOf<Int?>(null) }
    // True from the start of an accept until the store's callback runs; while true the accept
    // button is disabled and reads as loading.
    var isAccepting by rememberSaveable { mutableStateOf(false) }
    // Keyed on callId alone, so a different call starts with false and cannot be closed by the end
    // of an earlier call.
    var activeCallWasShown by rememberSaveable(callId) { mutableStateOf(false) }

    // The callback runs after the system dialog returns, so it reads the incoming call at that
    // moment instead of the value from the composition that launched the request.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        val currentIncomingCall = store.incomingCall.value
        // Falls back to the live permission check because the grants map holds only the
        // permissions asked for in this request, so a permission already held would read as
        // missing.
        val microphoneGranted = grants[Manifest.permission.RECORD_AUDIO] == true ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED
        // Voice calls never need the camera; an unknown call (null) counts as voice here.
        val cameraGranted = currentIncomingCall?.isVideo != true ||
            grants[Manifest.permission.CAMERA] == true ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == android.content.pm.PackageManager.PERMISSION_GRANTED
        // A blank callId with every permission granted sets no error and accepts nothing.
        if (microphoneGranted && cameraGranted && callId.isNotBlank()) {
            // Set before the store call so that the accept button is disabled at once and a second
            // tap cannot start another accept.
            isAccepting = true
            store.acceptIncomingCallFromNotification(callId) { error ->
                isAccepting = false
                localErrorRes = error
                if (error == null) {
                    // The screen is not finished here; after a successful accept the active-call
                    // overlay takes over once the store reports the call as active.
                    VaskMessengerRuntimeDiagnosticsStore.mark(context, "incomingCallActivityFinishedOnAnswer")
                }
            }
        } else if (!microphoneGranted) {
            // The microphone error wins when both permissions were refused, so the camera message
            // shows only when the microphone was granted.
            localErrorRes = R.string.error_microphone_denied
        } else if (!cameraGranted) {
            localErrorRes = R.string.camera_permission_needed
        }
    }

    // Accepts at once when the needed permissions are held; otherwise it asks only for the missing
    // ones and lets the launcher callback accept.
    fun acceptIncomingCall() {
        // Read at click time so that the camera check follows the call as it is now, not as it was
        // when the function was created.
        val currentIncomingCall = store.incomingCall.value
        val microphoneGranted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.RECORD_AUDIO,
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        val cameraGranted = currentIncomingCall?.isVideo != true ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA,
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED

        // With everything held, the accept follows the same callback handling as the launcher
        // path.
        if (microphoneGranted && cameraGranted) {
            isAccepting = true
            store.acceptIncomingCallFromNotification(callId) { error ->
                isAccepting = false
                localErrorRes = error
                if (error == null) {
                    VaskMessengerRuntimeDiagnosticsStore.mark(context, "incomingCallActivityFinishedOnAnswer")
                }
            }
            // Returning here keeps the permission dialog from opening when no permission is
            // missing.
            return
        }

        // At least one permission is missing here, so the list is never empty.
        permissionLauncher.launch(
            buildList {
                // Example: a voice call without the microphone asks for [RECORD_AUDIO]; a video
                // call missing both asks for [RECORD_AUDIO, CAMERA].
                if (!microphoneGranted) add(Manifest.permission.RECORD_AUDIO)
                if (!cameraGranted) add(Manifest.permission.CAMERA)
            }.toTypedArray(),
        )
    }

    // Restarts only when callId or action change, not when the store's calls change.
    LaunchedEffect(callId, action) {
        // handledAction stops the intent action from running twice for the same callId and action,
        // for example after recreation.
        if (callId.isBlank() || handledAction) {
            return@LaunchedEffect
        }
        // A call already marked handled (for example declined or ended) is not opened again; the
        // screen closes after a short delay.
        if (handledCallState != null) {
            VaskMessengerRuntimeDiagnosticsStore.mark(context, "staleIncomingCallSuppressed")
            // Only the first 8 characters of the id go into diagnostics.
            VaskMessengerRuntimeDiagnosticsStore.markString(context, "staleIncomingCallIdPrefix", callId.take(8))
            VaskMessengerRuntimeDiagnosticsStore.markString(context, "incomingCallStateAtOpen", handledCallState)
            // Only "ended" resets the reopened-after-end marker to false; other states such as
            // "declined" record nothing beyond the state string.
            if (handledCallState == "ended") {
                VaskMessengerRuntimeDiagnosticsStore.mark(context, "incomingCallActivityReopenedAfterEnd", false)
            }
            // The 120 ms pause keeps the black placeholder up briefly before the screen closes.
            delay(120)
            onFinish()
            return@LaunchedEffect
        }
        // Set before the action runs, so a decline or open is sent once even if the effect
        // restarts.
        handledAction = true
        when (action) {
            "com.lorranex.android.action.DECLINE_CALL" -> {
                // The notification is cancelled and the call marked declined only once the store
                // reports the decline done, which makes a later intent for this callId take the
                // stale path.
                store.declineIncomingCallFromNotification(callId) {
                    VaskMessengerNotifications.cancelIncomingCall(context, callId)
                    VaskMessengerNotifications.markIncomingCallHandled(context, callId, "declined")
                }
                // The screen closes after a fixed delay and does not wait for the decline
                // callback; the notification cleanup runs inside that callback.
                delay(350)
                onFinish()
            }

            "com.lorranex.android.action.ANSWER_CALL" -> {
                // Auto-answer goes ahead only when the open succeeds; the accept itself waits for
                // the effect below to see the matching incoming call.
                store.openIncomingCallFromNotification(callId) { error ->
                    localErrorRes = error
                    // An error sets pendingAutoAnswer to false, so the screen stays on the ringing
                    // surface with the error shown and the accept button still usable.
                    pendingAutoAnswer = error == null
                }
            }

            else -> {
                // Any other action, including an empty one, is treated as a full-screen open that
                // only loads the call and waits for the user.
                VaskMessengerRuntimeDiagnosticsStore.mark(context, "fullScreenIntentShown")
                VaskMessengerRuntimeDiagnosticsStore.markString(context, "incomingCallStateAtOpen", "opening")
                store.openIncomingCallFromNotification(callId) { error ->
                    localErrorRes = error
                }
            }
        }
    }

    // Waits until the store's incoming call matches this callId, so accept is never called against
    // a different call or before the call has loaded.
    LaunchedEffect(pendingAutoAnswer, incomingCall?.id) {
        // Ids are compared without regard to case; a null incoming id never matches a non-blank
        // callId.
        if (pendingAutoAnswer && incomingCall?.id.equals(callId, ignoreCase = true)) {
            // Cleared before accepting so that a rerun of this effect for the same id cannot
            // accept twice; acceptIncomingCall may still stop to ask for permissions.
            pendingAutoAnswer = false
            acceptIncomingCall()
        }
    }

    // Keyed only on the active id, so it runs again when a call becomes active or is cleared, but
    // not on other changes to the call.
    LaunchedEffect(activeCall?.id) {
        // Records that the active call shown is this one, so its later clearing can be read as the
        // call ending.
        if (activeCall?.id.equals(callId, ignoreCase = true)) {
            activeCallWasShown = true
            VaskMessengerRuntimeDiagnosticsStore.mark(context, "callScreenOpened")
        }
    }

    // Finishes only after this call was seen active and then cleared; it ignores the moment before
    // the call becomes active, which would otherwise close the screen while answering.
    LaunchedEffect(activeCall?.id, incomingCall?.id, activeCallWasShown) {
        // Both conditions are needed: activeCall is also null before answering, and only
        // activeCallWasShown tells that moment apart from the end of the call.
        if (activeCallWasShown && activeCall == null) {
            // Marking the call ended first means that reopening the screen for this callId takes
            // the stale path and closes instead of ringing again.
            VaskMessengerNotifications.markIncomingCallHandled(context, callId, "ended")
            VaskMessengerNotifications.cancelIncomingCall(context, callId)
            VaskMessengerRuntimeDiagnosticsStore.mark(context, "incomingCallActivityFinishedOnEnd")
            VaskMessengerRuntimeDiagnosticsStore.mark(context, "incomingCallNotificationClearedOnEnd")
            VaskMessengerRuntimeDiagnosticsStore.mark(context, "incomingCallActivityReopenedAfterEnd", false)
            // Short delay before finishing, after the notification is cleared and the call is
            // marked ended.
            delay(180)
            onFinish()
        }
    }

    // Capture time paired with the seconds the active call had already run at that moment.
    val activeCallDurationBase = remember(activeCall?.startedAt) {
        // Recomputed only when startedAt changes, so the base does not reset on every
        // recomposition.
        val started = activeCall?.startedAt
        if (started == null) {
            0L to 0L
        } else {
            // Wall-clock milliseconds taken once per startedAt value, the same instant the elapsed
            // seconds are measured against.
            val now = System.currentTimeMillis()
            // startedAt must be an ISO-8601 instant; a string that fails to parse gives 0 seconds,
            // and a start time in the future is clamped to 0.
            val seconds = runCatching {
                Duration.between(
                    Instant.from(DateTimeFormatter.ISO_INSTANT.parse(started)),
                    Instant.ofEpochMilli(now),
                ).seconds.coerceAtLeast(0)
            }.getOrDefault(0L)
            // Pair of (capture time in ms, seconds elapsed then). Example: started 90 s ago gives
            // (now, 90); a blank or null start gives (0, 0).
            now to seconds
        }
    }

    // An active call takes priority over both the handled and incoming layouts.
    if (activeCall != null) {
        // The overlay gets the store, the active call and the captured pair; nothing else in this
        // function is drawn while a call is active.
        ActiveCallOverlay(store = store, call = activeCall, timerAnchor = activeCallDurationBase)
        // The peer's remote-control request must be answerable here too, over the lock screen.
        RemoteControlRequestDialog(store)
        return
    }

    // Shows a plain black screen while a stale, already handled call waits to finish, so the
    // ringing UI never flashes.
    if (handledCallState != null) {
        // An empty box with no buttons, so nothing can be answered or declined while the stale
        // call waits for onFinish.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
        )
        return
    }

    // The store's current incoming call is passed as it is, without comparing its id to callId;
    // callId is passed separately for the enabled state and diagnostics.
    IncomingCallLockedSurface(
        store = store,
        call = incomingCall,
        callId = callId,
        context = context,
        isAccepting = isAccepting,
        localErrorRes = localErrorRes,
        onAccept = {
            acceptIncomingCall()
        },
        onDecline = {
            store.declineIncomingCallFromNotification(callId) {
                // Here finish waits for the decline callback, which differs from the intent path
                // that finishes after a delay.
                VaskMessengerNotifications.cancelIncomingCall(context, callId)
                VaskMessengerNotifications.markIncomingCallHandled(context, callId, "declined")
                onFinish()
            }
        },
    )
}

/**
 * Draws the ringing layout from its parameters only; every action goes back to the caller through
 * onAccept and onDecline.
 */
@Composable
private fun IncomingCallLockedSurface(
    store: VaskLocalDataStore,
    call: VaskVoiceCall?,
    callId: String,
    context: Context,
    isAccepting: Boolean,
    localErrorRes: Int?,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    // The profile id decides which side of the call is the remote party for the name and avatar.
    val currentUserId = store.profile.value.id
    // Falls back to the app name while the call is still null, for example before it has loaded.
    val remoteName = call?.remoteDisplayName(currentUserId) ?: "Vask"
    // Null when there is no call, no remote user id or no contact for it, in which case the avatar
    // is drawn from the name and icon alone.
    val remoteAvatarUri = call?.remoteUserId(currentUserId)?.let { store.contactForUserId(it)?.avatarLocalUri }
    val isVideo = call?.isVideo == true

    // Keyed on both ids, so the marks are written again when the call loads and its id goes from
    // null to a value.
    LaunchedEffect(callId, call?.id) {
        VaskMessengerRuntimeDiagnosticsStore.mark(context, "incomingCallActivityShown")
        if (callId.isNotBlank()) {
            VaskMessengerRuntimeDiagnosticsStore.mark(context, "openedIncomingCallScreen")
            VaskMessengerRuntimeDiagnosticsStore.markString(context, "openedCallIdPrefix", callId.take(8))
        }
    }

    // The gradient fills the whole screen, while the padding keeps content clear of the status and
    // navigation bars.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF101827), Color(0xFF05070A))))
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 26.dp, vertical = 30.dp),
    ) {
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            VaskAvatar(
                name = remoteName,
                localUri = remoteAvatarUri,
                size = 116.dp,
                icon = if (isVideo) Icons.Filled.Videocam else Icons.Filled.Call,
            )
            Text(
                text = stringResource(if (isVideo) R.string.incoming_video_call else R.string.incoming_vask_call),
                color = Color.White.copy(alpha = 0.72f),
                fontSize = 17.sp,
            )
            Text(
                text = remoteName,
                color = Color.White,
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            localErrorRes?.let { errorRes ->
                Text(
                    text = stringResource(errorRes),
                    color = VaskColors.destructiveRed,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                )
            }
            // Loading text appears only while no call is present and no error has been set, so an
            // error replaces it.
            if (call == null && localErrorRes == null) {
                Text(
                    text = stringResource(R.string.loading),
                    color = Color.White.copy(alpha = 0.56f),
                    fontSize = 14.sp,
                )
            }
        }

        // Pinned to the bottom with SpaceBetween, so decline sits at the left edge and accept at
        // the right edge.
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(bottom = 28.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IncomingCallRoundAction(
                label = stringResource(R.string.decline),
                color = VaskColors.destructiveRed,
                icon = Icons.Filled.CallEnd,
                onClick = onDecline,
            )
            // Accept is disabled while an accept runs or when callId is blank; decline has no such
            // check and is always enabled.
            IncomingCallRoundAction(
                label = stringResource(if (isAccepting) R.string.loading else R.string.accept),
                color = Color(0xFF22C55E),
                icon = if (isVideo) Icons.Filled.Videocam else Icons.Filled.Call,
                enabled = !isAccepting && callId.isNotBlank(),
                onClick = onAccept,
            )
        }
    }
}

/**
 * A round button with its label below; the label is also the icon's content description for
 * accessibility services.
 */
@Composable
private fun IncomingCallRoundAction(
    label: String,
    color: Color,
    icon: ImageVector,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The fixed 84 dp size with zero content padding keeps the icon centred in a true circle;
        // the clip also bounds the ripple to the circle.
        Button(
            onClick = onClick,
            enabled = enabled,
            modifier = Modifier
                .size(84.dp)
                .clip(CircleShape),
            shape = CircleShape,
            contentPadding = PaddingValues(0.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = color,
                contentColor = Color.White,
                disabledContainerColor = color.copy(alpha = 0.45f),
                disabledContentColor = Color.White.copy(alpha = 0.7f),
            ),
        ) {
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier.size(32.dp),
                tint = Color.White,
            )
        }
        // The visible label repeats the content description, so the two always match.
        Text(
            text = label,
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** The runtime permissions a call of [mediaLabel] ("audio" or "video") needs before it is answered. */
internal fun incomingCallPermissionsFor(mediaLabel: String?): List<String> =
    if (mediaLabel == "video") {
        // Any label other than "video", including null or "audio", needs only the microphone.
        listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    } else {
        listOf(Manifest.permission.RECORD_AUDIO)
    }

/**
 * Live check against the granted permissions, not a cached value.
 */
private fun isPermissionGranted(context: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) == android.content.pm.PackageManager.PERMISSION_GRANTED

/** Answers the ringing call; a failure is shown as [statusMessage]. */
private fun answerIncomingCall(store: VaskLocalDataStore, context: Context, statusMessage: androidx.compose.runtime.MutableState<String?>) {
    // Cleared before the answer starts so that an earlier error does not stay on screen; the
    // callback writes null again on success.
    statusMessage.value = null
    // Unlike acceptIncomingCallFromNotification above, this store call takes no callId.
    store.acceptIncomingCall { errorRes ->
        statusMessage.value = errorRes?.let { context.getString(it) }
    }
}

/**
 * The answer button of the locked call screen: answers at once when the permissions for [label]
 * are held, otherwise remembers the answer in [pendingIntent] and asks only for the missing ones.
 */
internal fun onLaunchClicked(
    store: VaskLocalDataStore,
    context: Context,
    label: String,
    launcher: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    pendingIntent: androidx.compose.runtime.MutableState<String?>,
    statusMessage: androidx.compose.runtime.MutableState<String?>,
) {
    // Example: label "video" with the microphone granted and the camera not gives missing =
    // [CAMERA], so only the camera is requested.
    val missing = incomingCallPermissionsFor(label).filterNot { isPermissionGranted(context, it) }
    if (missing.isEmpty()) {
        // Nothing is pending when the answer goes ahead at once, so a later permission result does
        // not read an old label.
        pendingIntent.value = null
        answerIncomingCall(store, context, statusMessage)
    } else {
        // The label is kept so that onPermissionsResult checks the permissions for the same kind
        // of call that asked for them.
        pendingIntent.value = label
        launcher.launch(missing.toTypedArray())
    }
}

/**
 * The permission result for a pending answer: answers when every needed permission is now held
 * (granted in [results] or earlier), otherwise says which one was refused.
 */
internal fun onPermissionsResult(
    store: VaskLocalDataStore,
    context: Context,
    label: String,
    pendingIntent: androidx.compose.runtime.MutableState<String?>,
    statusMessage: androidx.compose.runtime.MutableState<String?>,
    results: Map<String, Boolean>,
) {
    // Falls back to the label argument when nothing is pending; clearing it here means the pending
    // label is used for one result only.
    val pending = pendingIntent.value ?: label
    pendingIntent.value = null
    // A permission counts as held if this request granted it or it was already granted, since
    // results only lists what was asked for. Example: video with the microphone held and the
    // camera refused gives refused = [CAMERA].
    val refused = incomingCallPermissionsFor(pending).filterNot { results[it] == true || isPermissionGranted(context, it) }
    when {
        // The answer happens only when every needed permission is held; otherwise a status message
        // is set and no answer is attempted.
        refused.isEmpty() -> answerIncomingCall(store, context, statusMessage)
        // The microphone message wins when both were refused, so the camera message appears only
        // when the microphone is held.
        Manifest.permission.RECORD_AUDIO in refused -> statusMessage.value = context.getString(R.string.error_microphone_denied)
        else -> statusMessage.value = context.getString(R.string.camera_permission_needed)
    }
}
