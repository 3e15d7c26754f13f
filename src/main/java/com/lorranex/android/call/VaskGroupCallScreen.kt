/*
 * Renders a full-screen group call and the participant tiles inside it. Room state (participants,
 * connection, mic, camera, screen share) is read from callController.liveKit on each composition,
 * while screen-local UI state lives in remembered MutableStates that the menus, the invite dialog
 * and the diagnostics callback share. On entry the room is expanded in the controller. The close
 * button minimizes it, while the leave button ends the call and reports completion through
 * onLeftRoom on the main looper. ParticipantTile draws one grid cell: either a video renderer
 * bound to a track or an avatar, plus a name badge and a speaking border.
 */
package com.lorranex.android.call

import android.app.Activity
import android.content.Context
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Monitor
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.StopScreenShare
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource
import com.lorranex.android.R
import com.lorranex.android.data.VaskGroupChat
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.ensureRoomParticipantAvatars
import com.lorranex.android.data.submitDiagnosticsReport
import com.lorranex.android.diagnostics.VaskMessengerRuntimeDiagnosticsStore
import com.lorranex.android.ui.VaskColors
import com.lorranex.android.ui.VaskDiagnosticsCategory
import com.lorranex.android.ui.VaskAvatar
import com.lorranex.android.ui.VaskAvatarFill
import io.livekit.android.room.track.VideoTrack
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import livekit.org.webrtc.EglBase

/**
 * Lays out, top to bottom, a header, a participant grid that takes the leftover height, a control
 * row, an optional status line and the invite dialog. Only the dialog's own buttons and the
 * diagnostics callback change reportMessage; the rest of the state is driven by taps.
 */
@Composable
fun VaskGroupCallScreen(
    store: VaskLocalDataStore,
    group: VaskGroupChat,
    callController: VaskGroupCallController,
    onLeftRoom: () -> Unit,
) {
    // These are read once per composition pass, so the header count, the grid and the control
    // icons all use the same snapshot of the room during a frame.
    val room = callController.liveKit
    val remoteParticipants = room.remoteParticipants
    val connectionState = room.connectionState
    // Guards the leave button against a double tap while the leave is in flight.
    val leaving = remember { mutableStateOf(false) }
    // The overflow menu and the region submenu are separate flags, so dismissing the overflow menu
    // has to clear both, or the submenu would reappear expanded when the menu next opens.
    val overflowMenuExpanded = remember { mutableStateOf(false) }
    // While true, the diagnostics entry is disabled and shows its in-progress label, until the
    // submit callback resets it.
    val reportInProgress = remember { mutableStateOf(false) }
    // A single status line shared by the diagnostics report and the invite confirm button; null
    // hides the text entirely.
    val reportMessage = remember { mutableStateOf<String?>(null) }
    val regionMenuExpanded = remember { mutableStateOf(false) }
    // Ad-hoc rooms get an "Invite" menu entry that picks contacts to add to the live room.
    val showInviteSheet = remember { mutableStateOf(false) }
    // Holds targetUserId values of the contacts ticked in the invite dialog; it is reset to empty
    // each time the dialog is opened from the menu.
    val inviteSelected = remember { mutableStateOf<Set<String>>(emptySet()) }
    // While true, both outside taps and Cancel are ignored, so the dialog cannot close in the
    // middle of an invite.
    val inviteInProgress = remember { mutableStateOf(false) }
    // Elapsed call time in seconds, derived from the call's startedAt.
    val elapsedSeconds = remember { mutableStateOf(0) }
    // Main-looper handler used to close the screen once leaving completes.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    val context = androidx.compose.ui.platform.LocalContext.current
    // Coroutines launched here are cancelled when this screen leaves composition, which also stops
    // any screen-share start or stop block that is still running.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val mediaProjectionManager = remember { context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager }
    // Only a RESULT_OK result that carries data starts sharing; if the user declines the system
    // consent dialog, nothing happens and the button stays in its idle state.
    val screenShareLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            // The launched block is built from room and the consent result, and it runs on the
            // composition-scoped coroutine.
            scope.launch(block = VaskGroupCallScreenVaskGroupCallScreenScreenShareLauncherClosure1x1x1(room, result))
        }
    }

    // statusBarsPadding keeps the header clear of the system status bar when the screen is drawn
    // edge to edge.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding(),
    ) {
        // Showing the room fullscreen expands it in the controller.
        androidx.compose.runtime.LaunchedEffect(Unit) {
            // Keyed on Unit, so this runs once each time the screen enters composition; the close
            // button's minimizeRoom is the counterpart when the screen is dismissed.
            callController.expandRoom()
        }

        // Refresh participant avatars whenever the roster changes.
        val contact = callController.activeCall
        // Used only as an effect key, so the avatar refresh restarts whenever the participant list
        // compares unequal to the previous one.
        val participantsSnapshot = contact?.participants
        androidx.compose.runtime.LaunchedEffect(participantsSnapshot) {
            // This reads activeCall again when the effect runs instead of using the captured
            // contact, so it acts on the latest call object.
            store.ensureRoomParticipantAvatars(callController.activeCall)
        }

        // Keep the screen on for the whole call and let the call show over the
        // lock screen and turn the screen on.
        val view = androidx.compose.ui.platform.LocalView.current
        // When the context is not an Activity, host is null and the lock-screen flags are skipped,
        // but keepScreenOn still applies.
        val host = context as? Activity
        // Keyed on Unit, so the flags are set once per entry into composition; they are reverted
        // only by the dispose handler returned at the end.
        androidx.compose.runtime.DisposableEffect(Unit) {
            view.keepScreenOn = true
            // setShowWhenLocked/setTurnScreenOn are Activity APIs gated to API 27.
            if (host != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                // Each call is wrapped on its own, so a failure in one does not stop the other or
                // break the effect.
                runCatching { host.setShowWhenLocked(true) }
                runCatching { host.setTurnScreenOn(true) }
            }
            // The last expression has to be the dispose result; it is built from the view, the
            // host and the effect scope so the flags can be undone when the screen leaves
            // composition.
            VaskGroupCallScreenVaskGroupCallScreenLambdaLambdaLambdaInlinedOnDisposeClosure77x36x35x1(view, host, this)
        }

        // Keyed on the call id, so switching calls restarts the ticker, and leaving composition
        // cancels the otherwise endless loop.
        androidx.compose.runtime.LaunchedEffect(callController.activeCall?.id) {
            // Once per second, derive elapsed time from the call's startedAt corrected by the
            // server clock offset. If startedAt is missing or unparseable, show 0.
            while (true) {
                // A missing startedAt becomes an empty string, which Instant.parse rejects;
                // runCatching turns that into null, and the timer then shows 0.
                val started = runCatching { Instant.parse(callController.activeCall?.startedAt ?: "") }.getOrNull()
                // Adding serverClockOffsetMs moves the device clock onto the server's timeline,
                // the one startedAt was stamped on.
                val nowMs = System.currentTimeMillis() + callController.serverClockOffsetMs
                // For example, startedAt at 10:00:00Z with a corrected now of 10:01:05.5Z gives
                // 65500 ms, and integer division by 1000 yields 65. A start time ahead of the
                // corrected clock clamps to 0 instead of going negative.
                elapsedSeconds.value = started?.let { ((nowMs - it.toEpochMilli()) / 1000).coerceAtLeast(0L).toInt() } ?: 0
                delay(1000L)
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title column all the width that the timer and the two icon
            // buttons leave over, so a long title is cut off with an ellipsis rather than pushing
            // them off screen.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    group.title,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium,
                )
                // Any connectionState other than the exact string "connected" shows the connecting
                // label. The count adds 1 for the local user, so 3 remote participants read "4 in
                // the call".
                Text(
                    when (connectionState) {
                        "connected" -> "${remoteParticipants.size + 1} in the call"
                        else -> "Connecting…"
                    },
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // elapsedSeconds is split into h/m/s for display.
            val total = elapsedSeconds.value
            val hours = total / 3600
            val minutes = (total % 3600) / 60
            val seconds = total % 60
            // The hours field appears only from one hour on. For example, 3725 s becomes 1:02:05,
            // while 65 s becomes 01:05.
            val timeText = if (hours > 0) "%d:%02d:%02d".format(hours, minutes, seconds) else "%02d:%02d".format(minutes, seconds)
            Text(
                timeText,
                color = MaterialTheme.colorScheme.secondary,
                fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Close does not leave the call: it minimizes the room in the controller and then lets
            // the caller navigate away, so media keeps running.
            IconButton(onClick = { callController.minimizeRoom(); onLeftRoom() }) {
                Icon(Icons.Filled.Close, contentDescription = null)
            }
            // The Box gives the DropdownMenu an anchor, so the menu opens at the overflow button.
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(onClick = { overflowMenuExpanded.value = true }) {
                    Icon(Icons.Filled.MoreVert, contentDescription = null)
                }
                DropdownMenu(
                    expanded = overflowMenuExpanded.value,
                    onDismissRequest = {
                        overflowMenuExpanded.value = false
                        regionMenuExpanded.value = false
                    },
                ) {
                    // Invite is shown when the active call has no groupChatId, which is also the
                    // case when there is no active call at all.
                    if (callController.activeCall?.groupChatId == null) {
                        DropdownMenuItem(
                            text = { Text("Invite") },
                            onClick = {
                                overflowMenuExpanded.value = false
                                // Open the picker and refresh contacts.
                                showInviteSheet.value = true
                                inviteSelected.value = emptySet()
                                store.loadContactsRemote()
                            },
                            leadingIcon = { Icon(Icons.Filled.PersonAdd, contentDescription = null) },
                        )
                    }
                    // Pick the relay region for this call's media.
                    DropdownMenuItem(
                        text = { Text("Region") },
                        onClick = { regionMenuExpanded.value = !regionMenuExpanded.value },
                        leadingIcon = { Icon(Icons.Filled.Public, contentDescription = null) },
                    )
                    // The region choices are added as extra items inside the same dropdown,
                    // directly under the Region entry, instead of in a separate popup.
                    if (regionMenuExpanded.value) {
                        // The call's own region takes precedence, and the relay service's current
                        // region is used only when the call has none.
                        val currentRegion = callController.activeCall?.region
                            ?: store.callController.webRTCCallService.currentRelayRegion
                        // Each pair maps a region code sent to switchCallRelayRegion to the string
                        // resource used as its label.
                        val options = listOf(
                            "ru" to R.string.server_region_ru,
                            "eu" to R.string.server_region_eu,
                            "us" to R.string.server_region_us,
                        )
                        for ((region, labelRes) in options) {
                            // If currentRegion is null or matches none of the three codes, no
                            // option is marked as selected.
                            val selected = region == currentRegion
                            // Picking a region closes both menu levels before the switch is
                            // requested.
                            DropdownMenuItem(
                                text = { VaskGroupCallScreenVaskGroupCallScreenClosure1x5x3x3x3x1(labelRes, selected)() },
                                onClick = {
                                    overflowMenuExpanded.value = false
                                    regionMenuExpanded.value = false
                                    store.callController.switchCallRelayRegion(region)
                                },
                                leadingIcon = { VaskGroupCallScreenVaskGroupCallScreenClosure1x5x3x3x3x3(selected)() },
                            )
                        }
                    }
                    // Before submitting, the current connection state and remote participant count
                    // are recorded into the runtime diagnostics store, so the report reflects this
                    // room. The callback then clears the in-progress flag and sets the status
                    // line.
                    DropdownMenuItem(
                        text = { VaskGroupCallScreenVaskGroupCallScreenClosure1x5x3x3x4(reportInProgress)() },
                        enabled = !reportInProgress.value,
                        onClick = {
                            overflowMenuExpanded.value = false
                            reportInProgress.value = true
                            reportMessage.value = null
                            VaskMessengerRuntimeDiagnosticsStore.markString(context, "liveKitConnectionState", room.connectionState)
                            VaskMessengerRuntimeDiagnosticsStore.markString(context, "liveKitRemoteParticipants", room.remoteParticipants.size.toString())
                            store.submitDiagnosticsReport(VaskDiagnosticsCategory.Call, "group call report") { reportId, messageRes ->
                                reportInProgress.value = false
                                // A report id takes precedence over an error resource, and when
                                // neither is given, a generic failure message is shown.
                                reportMessage.value = when {
                                    // Only the first 8 characters of the id are shown; for
                                    // example, "abcdef1234567" displays as "abcdef12".
                                    reportId != null -> "Diagnostics report sent: ${reportId.take(8)}"
                                    messageRes != null -> context.getString(messageRes) ?: "Failed to send diagnostics report"
                                    else -> "Failed to send diagnostics report"
                                }
                            }
                        },
                        leadingIcon = { Icon(Icons.Filled.BugReport, contentDescription = null) },
                    )
                }
            }
        }

        // totalCount includes the local tile. A single tile gets one full-width column, 2 to 4
        // tiles get two columns, and 5 or more get as many columns as fit at a minimum of 140dp
        // each.
        val totalCount = remoteParticipants.size + 1
        val columns = when {
            totalCount <= 1 -> GridCells.Fixed(1)
            totalCount <= 4 -> GridCells.Fixed(2)
            else -> GridCells.Adaptive(minSize = 140.dp)
        }
        // weight(1f) lets the grid fill the height between the header and the controls, scrolling
        // when the tiles do not fit.
        LazyVerticalGrid(
            columns = columns,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The local tile is always first and uses the fixed key "local"; lazy grid keys must
            // be unique, so a remote identity equal to "local" would clash with it.
            item(key = "local") { VaskGroupCallScreenVaskGroupCallScreenClosure1x6x1x1(room, store)(this) }
            // The remote tile content is built once per grid content pass from the participant
            // list, the store and the room, and is then invoked for each index.
            val remoteTile = VaskGroupCallScreenVaskGroupCallScreenLambdaLambdaLambdaInlinedItemsDefaultClosure77x56x55x5(remoteParticipants, store, room)
            // Keying tiles by identity keeps each tile's state, including its video renderer,
            // attached to the same participant when the list reorders. Duplicate identities would
            // make the lazy grid throw.
            val participantKey = { participant: VaskLiveKitService.RemoteParticipantState -> participant.identity }
            items(
                count = remoteParticipants.size,
                key = VaskGroupCallScreenVaskGroupCallScreenLambdaLambdaLambdaInlinedItemsDefaultClosure77x56x55x2(participantKey, remoteParticipants),
                contentType = VaskGroupCallScreenVaskGroupCallScreenLambdaLambdaLambdaInlinedItemsDefaultClosure77x56x55x4(
                    VaskGroupCallScreenVaskGroupCallScreenLambdaLambdaLambdaInlinedItemsDefaultClosure77x56x55x1,
                    remoteParticipants,
                ),
                itemContent = { index -> remoteTile(this, index) },
            )
        }

        // Audio/video/screen-share controls + hang up.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(28.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The tap flips the room's mute flag directly, and both the background and the icon
            // are derived from room.isMuted, so they follow whatever state the room reports next.
            IconButton(
                onClick = { room.setMicrophoneMuted(!room.isMuted) },
                modifier = Modifier
                    .size(54.dp)
                    .background(
                        if (room.isMuted) MaterialTheme.colorScheme.errorContainer
                        else MaterialTheme.colorScheme.surfaceVariant,
                        CircleShape,
                    ),
            ) {
                Icon(
                    imageVector = if (room.isMuted) Icons.Filled.MicOff else Icons.Filled.Mic,
                    contentDescription = "Mute",
                    tint = if (room.isMuted) MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.onSurface,
                )
            }
            // Unlike mute, the camera toggle goes through the controller; the button's look still
            // comes from room.isCameraOn.
            IconButton(
                onClick = { callController.toggleCamera() },
                modifier = Modifier
                    .size(54.dp)
                    .background(
                        if (room.isCameraOn) MaterialTheme.colorScheme.surfaceVariant
                        else MaterialTheme.colorScheme.errorContainer,
                        CircleShape,
                    ),
            ) {
                Icon(
                    imageVector = if (room.isCameraOn) Icons.Filled.Videocam else Icons.Filled.VideocamOff,
                    contentDescription = "Camera",
                    tint = if (room.isCameraOn) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onErrorContainer,
                )
            }
            // When sharing is active, the tap launches a stop block. Otherwise it asks for consent
            // first, and sharing starts only in the launcher callback.
            IconButton(
                onClick = {
                    if (room.isScreenSharing) {
                        // This block is built from room alone and runs on the composition scope.
                        scope.launch(block = VaskGroupCallScreenVaskGroupCallScreenClosure1x7x5x1x1(room))
                    } else {
                        // Ask for screen capture consent with the system dialog.
                        screenShareLauncher.launch(mediaProjectionManager.createScreenCaptureIntent())
                    }
                },
                modifier = Modifier
                    .size(54.dp)
                    .background(
                        if (room.isScreenSharing) Color(0xFF22C55E)
                        else MaterialTheme.colorScheme.surfaceVariant,
                        CircleShape,
                    ),
            ) {
                // The icon and tint swap together with the background, so the sharing state is
                // visible even without the fixed-color fill.
                Icon(
                    imageVector = if (room.isScreenSharing) Icons.Filled.StopScreenShare else Icons.Filled.Monitor,
                    contentDescription = "Share screen",
                    tint = if (room.isScreenSharing) Color.White else MaterialTheme.colorScheme.onSurface,
                )
            }
            // The leaving flag is set before any work, so a second tap returns early until the
            // posted completion clears it.
            IconButton(
                onClick = {
                    if (leaving.value) return@IconButton
                    // Leave the call, then close the screen on the main thread once
                    // the leave completes (or right away when there is no call to leave).
                    leaving.value = true
                    val callToLeave = callController.activeCall
                    val chatId = callController.activeGroupId
                    if (callToLeave != null && chatId != null) {
                        // Posting to the main looper keeps the state write and onLeftRoom on the
                        // main thread, whichever thread runs the leave callback.
                        val goAway = {
                            mainHandler.post { leaving.value = false; onLeftRoom() }
                        }
                        // A call with no groupChatId is left through the ad-hoc path by call id
                        // alone; group calls also pass the active group id.
                        if (callToLeave.groupChatId == null) {
                            callController.leaveAdhocCall(callToLeave.id) { goAway() }
                        } else {
                            callController.leaveCall(chatId, callToLeave.id) { goAway() }
                        }
                    } else {
                        // With no call or no group id, there is nothing to leave, but completion
                        // is still posted so the flag resets and the screen closes the same way.
                        mainHandler.post { leaving.value = false; onLeftRoom() }
                    }
                },
                modifier = Modifier
                    .size(60.dp)
                    .background(Color(0xFFD32F2F), CircleShape),
            ) {
                Icon(Icons.Filled.CallEnd, contentDescription = "Leave")
            }
        }

        // The message stays visible until a new report clears it or something sets a new value;
        // there is no timeout.
        reportMessage.value?.let {
            Text(
                it,
                modifier = Modifier.padding(bottom = 6.dp),
                color = VaskColors.accentBlue,
                style = MaterialTheme.typography.labelMedium,
            )
        }

        // The candidate list is rebuilt on every composition, so contacts loaded by
        // loadContactsRemote, or people who join the call, update the dialog while it is open.
        if (showInviteSheet.value) {
            // Contacts already on the call can't be invited again; the rest of the
            // callable contacts are candidates.
            val onCallIds = callController.activeCall?.participants
                ?.mapNotNull { it.userId }
                ?.toSet()
                ?: emptySet()
            // Contacts without a targetUserId are dropped, and so are those already on the call.
            // The rest are sorted by displayName using plain string order, which is
            // case-sensitive.
            val candidates = store.callableContacts
                .filter { contact -> contact.targetUserId != null && contact.targetUserId !in onCallIds }
                .sortedBy { it.displayName }
            // Both dismissal paths check inviteInProgress, while the confirm button, built with
            // the shared state holders, controls the in-progress flag and the final message.
            AlertDialog(
                onDismissRequest = { if (!inviteInProgress.value) showInviteSheet.value = false },
                title = { Text("Invite") },
                text = {
                    if (candidates.isEmpty()) {
                        // This text also appears while contacts are still loading, since the list
                        // is empty until the store is filled.
                        Text(stringResource(R.string.no_contacts_yet), color = VaskColors.secondaryText)
                    } else {
                        // The height is capped at 360dp, and the list scrolls beyond that, so a
                        // long contact list cannot push the dialog buttons off screen.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = 360.dp)
                                .verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            for (contact in candidates) {
                                // Given the filter above, every candidate has a non-null
                                // targetUserId, so this yields the id used for selection.
                                val targetId = contact.targetUserId ?: continue
                                // chosen is computed at composition time, and the click handler
                                // toggles based on that value. Each tap triggers a recomposition
                                // that recomputes it.
                                val chosen = targetId in inviteSelected.value
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(12.dp))
                                        .clickable {
                                            // Building a new set instead of changing the existing
                                            // one is what lets the MutableState notice the change
                                            // and redraw the checkmarks.
                                            inviteSelected.value = if (chosen) inviteSelected.value - targetId
                                            else inviteSelected.value + targetId
                                        }
                                        .padding(vertical = 8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // A small round avatar here, unlike the full-tile avatar used
                                    // in the call grid.
                                    VaskAvatar(contact.displayName, contact.avatarLocalUri, size = 40.dp)
                                    Spacer(Modifier.size(12.dp))
                                    Text(contact.displayName, modifier = Modifier.weight(1f), color = VaskColors.primaryText)
                                    Icon(
                                        imageVector = if (chosen) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                                        contentDescription = null,
                                        tint = if (chosen) VaskColors.accentBlue else VaskColors.secondaryText,
                                    )
                                }
                            }
                        }
                    }
                },
                confirmButton = { VaskGroupCallScreenVaskGroupCallScreenClosure1x10(
                      callController,
                      context,
                      inviteSelected,
                      inviteInProgress,
                      showInviteSheet,
                      reportMessage,
                  )() },
                dismissButton = {
                    TextButton(
                        onClick = { if (!inviteInProgress.value) showInviteSheet.value = false },
                    ) { Text("Cancel") }
                },
            )
        }
    }
}

/**
 * Draws one 4:3 tile. A non-null videoTrack is rendered through a TextureViewRenderer sharing
 * eglBaseContext; otherwise the avatar fills the tile. A bottom-left badge shows the name and a
 * mute icon, and a border is drawn while isSpeaking.
 */
@Composable
internal fun ParticipantTile(
    displayName: String,
    videoTrack: VideoTrack?,
    isMuted: Boolean = false,
    isSpeaking: Boolean = false,
    eglBaseContext: EglBase.Context? = null,
    avatarLocalUri: String? = null,
) {
    val track = videoTrack
    val isActive = isSpeaking
    val eglContext = eglBaseContext
    // aspectRatio fixes the height from the grid cell's width, so all tiles in a row line up.
    Box(
        modifier = Modifier
            .aspectRatio(4f / 3f)
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(14.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // The video feed, or the avatar when there is no track, covers the whole
        // tile. Mic-muted is shown by the icon overlaid below.
        if (track != null) {
            // Keyed on the track, so a new track (camera turned on, or a share) gets a renderer of
            // its own instead of the one bound to the previous track.
            androidx.compose.runtime.key(track) {
                // The factory runs once per key(track) scope. It initializes the renderer with the
                // shared EGL context, which may be null, and then binds it to the track. onRelease
                // reverses both steps, each guarded so that a failure in one still lets the other
                // run.
                androidx.compose.ui.viewinterop.AndroidView(
                    factory = { ctx ->
                        val renderer = io.livekit.android.renderer.TextureViewRenderer(ctx)
                        renderer.init(eglContext, null, EglBase.CONFIG_RGBA, livekit.org.webrtc.GlRectDrawer())
                        track.addRenderer(renderer)
                        renderer
                    },
                    modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(14.dp)),
                    onRelease = { renderer ->
                        // Unbind then release the renderer when the view is removed.
                        runCatching { track.removeRenderer(renderer) }
                        runCatching { renderer.release() }
                    },
                )
            }
        } else {
            // No video: fill the tile with the avatar.
            VaskAvatarFill(
                displayName = displayName,
                avatarLocalUri = avatarLocalUri,
                modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(14.dp)),
            )
        }
        // The translucent background keeps the white name and icon readable over bright video.
        Row(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(6.dp)
                .background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(8.dp))
                .padding(horizontal = 8.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The mute icon is shown only when muted; unmuted tiles show the name alone.
            if (isMuted) {
                Icon(
                    imageVector = Icons.Filled.MicOff,
                    contentDescription = "Muted",
                    modifier = Modifier.size(12.dp),
                    tint = Color.White,
                )
            }
            Text(
                text = displayName,
                color = Color.White,
                maxLines = 1,
                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // The border is drawn last, as a sibling that matches the parent's size, so it sits on top
        // of the video or avatar and follows the tile's rounded corners.
        if (isActive) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .border(3.dp, Color(0xFF22C55E), RoundedCornerShape(14.dp)),
            )
        }
    }
}
