/*
 * Builds the Calls tab: a merged, newest-first history of 1:1 calls and group rooms, a row for
 * each kind, a short time formatter, and the flows that call someone back or join a running room.
 * buildCallsHistory wraps store.calls and the group controller's room history in CallsHistoryItem,
 * so both kinds share a key and a sort time. CallsScreen loads both on entry and lists them in a
 * LazyColumn. A call-back tap stores a request that an effect checks against the microphone and
 * camera permissions, asking for any that are missing before startVoiceCall runs. Joining a room
 * opens its screen first and cancels that navigation if the join reports an error.
 */
package com.lorranex.android.call

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallMade
import androidx.compose.material.icons.filled.CallMissed
import androidx.compose.material.icons.filled.CallReceived
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.lorranex.android.R
import com.lorranex.android.data.VaskContact
import com.lorranex.android.data.VaskGroupCall
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskRoomHistoryEntry
import com.lorranex.android.data.VaskVoiceCall
import com.lorranex.android.data.VaskVoiceCallStatus
import com.lorranex.android.ui.Screen
import com.lorranex.android.ui.VaskAvatar
import com.lorranex.android.ui.VaskColors
import com.lorranex.android.ui.VaskTab
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** One row of the call history: a 1:1 call, or a group call or ad-hoc room. */
sealed class CallsHistoryItem {
    /** Stable list key, unique across both kinds. */
    abstract val key: String

    /** When the entry happened, in epoch ms, for ordering (newest first). */
    abstract val sortTimeMs: Long

    /**
     * Sorting uses the start time, else the creation time, else 0. A call that was never answered
     * has no start time, so it sorts by when it was created.
     */
    data class Direct(val call: VaskVoiceCall) : CallsHistoryItem() {
        override val key: String get() = "call:" + call.id
        override val sortTimeMs: Long get() = epochMsOf(call.startedAt) ?: epochMsOf(call.createdAt) ?: 0L
    }

    data class Room(val entry: VaskRoomHistoryEntry) : CallsHistoryItem() {
        /**
         * The "call:" and "room:" prefixes keep keys unique even when a 1:1 call and a room share
         * an id.
         */
        override val key: String get() = "room:" + entry.call.id
        /**
         * Rooms use only the start time. A room without one gets 0, sorts last and shows no time.
         */
        override val sortTimeMs: Long get() = epochMsOf(entry.call.startedAt) ?: 0L
    }
}

/**
 * Null, blank or text that Instant.parse rejects all give null, so no row fails on a bad
 * timestamp.
 */
private fun epochMsOf(iso: String?): Long? =
    iso?.takeIf { it.isNotBlank() }?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }

/**
 * A call this user missed: one that rang here and ended unanswered. An unanswered call this user
 * placed is not missed for them (it shows as "No answer").
 */
fun VaskVoiceCall.isMissedFor(currentUserId: String?): Boolean =
    status == VaskVoiceCallStatus.Missed && callerUserId != currentUserId

/**
 * The Calls tab's rows: 1:1 calls and group rooms, newest first. The "missed" filter keeps only
 * the 1:1 calls this user missed.
 */
fun buildCallsHistory(
    calls: List<VaskVoiceCall>,
    rooms: List<VaskRoomHistoryEntry>,
    currentUserId: String?,
    filter: String,
): List<CallsHistoryItem> {
    // Repeated ids are dropped, keeping the first occurrence.
    val direct = calls.distinctBy { it.id }.map { CallsHistoryItem.Direct(it) }
    // The missed filter removes rooms entirely. Any other filter value shows everything.
    val all: List<CallsHistoryItem> = if (filter == "missed") {
        direct.filter { it.call.isMissedFor(currentUserId) }
    } else {
        direct + rooms.distinctBy { it.call.id }.map { CallsHistoryItem.Room(it) }
    }
    // sortedByDescending is stable, so entries with the same time keep their order: 1:1 calls
    // before rooms.
    return all.sortedByDescending { it.sortTimeMs }
}

/** Short time of a history row: the time today, the weekday this week, the date before that. */
internal fun callHistoryTimeText(epochMs: Long, nowMs: Long = System.currentTimeMillis()): String {
    // Zero or negative times give an empty string, and callers then leave the time out.
    if (epochMs <= 0L) return ""
    val zone = ZoneId.systemDefault()
    val time = Instant.ofEpochMilli(epochMs).atZone(zone)
    // Today is taken in the same zone as the entry, so both sides of the comparison agree on what
    // the day is.
    val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
    val date: LocalDate = time.toLocalDate()
    val pattern = when {
        date == today -> "HH:mm"
        // A day from 1 to 6 days back shows the weekday and time; 7 or more days back shows the
        // date. Later dates also match here and show the weekday.
        date.isAfter(today.minusDays(7)) -> "EEE HH:mm"
        else -> "d MMM"
    }
    // Month and weekday names follow the device locale.
    return time.format(DateTimeFormatter.ofPattern(pattern, Locale.getDefault()))
}

/** The card around one history row. */
@Composable
internal fun VaskCallHistoryCard(content: @Composable ColumnScope.() -> Unit) {
    // The outer padding spaces the cards apart. The clip and background are applied next, and the
    // inner padding comes last so the content sits inside the card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(VaskColors.cardBackground)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        content = content,
    )
}

/**
 * One 1:1 call: the other person, the direction (a missed call in red), kind, time and length,
 * and a button that calls them back the same way. Tapping the row opens the contact.
 */
@Composable
internal fun CallHistoryRow(
    call: VaskVoiceCall,
    currentUserId: String?,
    avatarUri: String?,
    displayName: String,
    onOpen: () -> Unit,
    onCallBack: () -> Unit,
) {
    val missed = call.isMissedFor(currentUserId)
    val outgoing = call.callerUserId == currentUserId
    // Missed takes priority, so an incoming missed call shows the missed icon. An outgoing call
    // uses the outgoing icon whatever its status.
    val directionIcon = when {
        missed -> Icons.Filled.CallMissed
        outgoing -> Icons.Filled.CallMade
        else -> Icons.Filled.CallReceived
    }
    // The order matters. An incoming Missed call reads "Missed call", while an outgoing Missed
    // call skips the first branch and reads "No answer". Declined wording depends on who placed
    // the call.
    val directionText = when {
        missed -> "Missed call"
        outgoing && call.status == VaskVoiceCallStatus.Missed -> "No answer"
        call.status == VaskVoiceCallStatus.Declined -> if (outgoing) "Declined" else "Declined by you"
        call.status == VaskVoiceCallStatus.Failed -> "Failed"
        call.status == VaskVoiceCallStatus.Active -> "Ongoing"
        call.status == VaskVoiceCallStatus.Ringing -> "Ringing"
        outgoing -> "Outgoing"
        else -> "Incoming"
    }
    // A length is shown only when both the start and end parse. The millisecond difference is
    // divided by 1000, so 90500 ms becomes 90 seconds.
    val duration = epochMsOf(call.startedAt)?.let { start ->
        epochMsOf(call.endedAt)?.let { end -> formatCallDuration((end - start) / 1000L) }
    }
    // The shown time is the same value that orders the list, so rows read in time order.
    val time = callHistoryTimeText(CallsHistoryItem.Direct(call).sortTimeMs)
    // Missing parts are dropped before joining, so no separator is doubled.
    val subtitle = listOfNotNull(
        directionText,
        if (call.isVideo) "video" else null,
        time.takeIf { it.isNotBlank() },
        duration,
    ).joinToString(" · ")

    // A tap on the row opens the contact. The call-back button handles its own taps separately.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("callHistoryRow:" + call.id)
            .clickable(onClick = onOpen),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        VaskAvatar(displayName, avatarUri, 44.dp)
        Column(modifier = Modifier.weight(1f)) {
            Text(
                displayName,
                color = if (missed) VaskColors.destructiveRed else VaskColors.primaryText,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Icon(
                    directionIcon,
                    contentDescription = null,
                    tint = if (missed) VaskColors.destructiveRed else VaskColors.secondaryText,
                    modifier = Modifier.size(14.dp),
                )
                Text(
                    subtitle,
                    color = if (missed) VaskColors.destructiveRed else VaskColors.secondaryText,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        IconButton(onClick = onCallBack) {
            Icon(
                if (call.isVideo) Icons.Filled.Videocam else Icons.Filled.Call,
                contentDescription = "Call back " + displayName,
                tint = VaskColors.accentBlue,
            )
        }
    }
}

/** Display name of a group-call participant, preferring the saved contact's name. */
private fun roomParticipantName(userId: String?, fallback: String?, contactsByUserId: Map<String, VaskContact>): String? =
    userId?.let { contactsByUserId[it]?.displayName?.takeIf { name -> name.isNotBlank() } }
        ?: fallback?.takeIf { it.isNotBlank() }

/**
 * One group call or ad-hoc room: its title (the group's, or the other participants' names),
 * how many took part and when; a room still running offers [onJoin].
 */
@Composable
internal fun RoomHistoryRow(
    entry: VaskRoomHistoryEntry,
    contactsByUserId: Map<String, VaskContact>,
    currentUserId: String?,
    onJoin: (() -> Unit)?,
) {
    val call: VaskGroupCall = entry.call
    // The current user is excluded. Each name comes from the saved contact, else the participant's
    // own name; unnamed participants are skipped and repeated names removed.
    val others = call.participants
        .filter { it.userId != currentUserId }
        .mapNotNull { roomParticipantName(it.userId, it.user?.displayName, contactsByUserId) }
        .distinct()
    // The title falls back from the group's title, to the other participants' names, to "Group
    // call".
    val title = entry.groupTitle?.takeIf { it.isNotBlank() }
        ?: others.takeIf { it.isNotEmpty() }?.joinToString(", ")
        ?: "Group call"
    // Distinct user ids are counted, including the current user's, and participants without an id
    // are ignored.
    val people = call.participants.mapNotNull { it.userId }.distinct().size
    val subtitle = listOfNotNull(
        if (call.isActive) "Ongoing" else "Group call",
        if (call.mediaType == "video") "video" else null,
        if (people > 0) "$people people" else null,
        callHistoryTimeText(CallsHistoryItem.Room(entry).sortTimeMs).takeIf { it.isNotBlank() },
    ).joinToString(" · ")

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("roomHistoryRow:" + call.id),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        VaskAvatar(title, null, 44.dp, Icons.Filled.Groups)
        Column(modifier = Modifier.weight(1f)) {
            Text(
                title,
                color = VaskColors.primaryText,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A running room's subtitle is drawn in the fixed green also used by the Join button.
            Text(
                subtitle,
                color = if (call.isActive) Color(0xFF22C55E) else VaskColors.secondaryText,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The Join button appears only when the caller passes onJoin.
        if (onJoin != null) {
            Button(
                onClick = onJoin,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF22C55E), contentColor = Color.White),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
            ) { Text(stringResource(R.string.join)) }
        }
    }
}

/**
 * Joins a room that is still running, from the Calls tab: the call screen is opened at once (by
 * the group chat id, or for an ad-hoc room by the call id) and closed again if the join fails.
 */
internal fun joinOngoingRoom(store: VaskLocalDataStore, callId: String) {
    val controller = store.groupCallController
    // An ongoing call already joined just comes back to the front.
    controller.activeCall?.takeIf { it.id == callId && controller.isInRoom(store.profile.value.id) }?.let { active ->
        controller.expandRoom()
        // A room the user is already in is brought back to the front by its group chat id, or by
        // its call id when it has none.
        store.requestOpenGroupCallFromNotification(active.groupChatId ?: active.id)
        return
    }
    // The room is looked up in the history, then in the running ad-hoc rooms. A room found in
    // neither is treated as ad-hoc.
    val known = controller.roomHistory.firstOrNull { it.call.id == callId }?.call
        ?: controller.ongoingAdhocCalls.firstOrNull { it.id == callId }
    val groupChatId = known?.groupChatId
    val navKey = groupChatId ?: callId
    // An ad-hoc room is marked before navigating, since its navigation key is its own call id.
    if (groupChatId == null) store.markAdhocRoom(callId)
    // Navigation happens before the join completes, so the call screen shows at once.
    store.requestOpenGroupCallFromNotification(navKey)
    // Only an error is acted on: the opened screen is cancelled and a join error is shown on the
    // Calls tab. A successful join leaves the screen open.
    val onDone: (VaskGroupCall?, String?) -> Unit = { _, error ->
        if (error != null) {
            store.requestCancelRoomNavigation(navKey)
            store.callsErrorRes.value = R.string.failed_to_join_group_call
        }
    }
    if (groupChatId == null) {
        controller.joinAdhocCall(callId, onDone)
    } else {
        controller.joinCall(groupChatId, callId, onDone)
    }
}

/**
 * The microphone is always required and the camera only for video. Only permissions not yet
 * granted are returned, so an empty list means the call may proceed.
 */
private fun callPermissionsMissing(context: android.content.Context, video: Boolean): List<String> =
    buildList {
        add(Manifest.permission.RECORD_AUDIO)
        if (video) add(Manifest.permission.CAMERA)
    }.filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }

/**
 * The Calls tab: the call history (1:1 calls and group rooms) with the all / missed filter. A
 * missed call shows in red; a row's call button calls the person back the same way (audio or
 * video), a running room can be joined, and tapping a 1:1 row opens the contact.
 */
@Composable
fun CallsScreen(
    store: VaskLocalDataStore,
    onNavigate: (Screen) -> Unit,
    onTabSelected: (VaskTab) -> Unit,
) {
    val context = LocalContext.current
    // The filter holds "all" or "missed" and is passed straight to buildCallsHistory.
    val filter = remember { mutableStateOf("all") }
    // (contact id, name, video): set by a row's call-back button, consumed below.
    val callBackContact = remember { mutableStateOf<Triple<String, String, Boolean>?>(null) }
    val callError = remember { mutableStateOf<String?>(null) }
    val currentUserId = store.profile.value.id

    // This runs once on entry and refreshes 1:1 calls and rooms. Contacts are loaded only when
    // none are in memory.
    LaunchedEffect(Unit) {
        store.loadCallsRemote()
        store.groupCallController.refreshRoomHistory()
        if (store.contacts.isEmpty()) store.loadContactsRemote()
    }

    // placeCall clears any earlier error, maps the flag to "video" or "audio", and turns a
    // returned string resource into the message shown.
    fun placeCall(request: Triple<String, String, Boolean>) {
        callError.value = null
        store.startVoiceCall(request.first, if (request.third) "video" else "audio") { errorRes ->
            if (errorRes != null) callError.value = context.getString(errorRes)
        }
    }

    // The result map is ignored and the permissions are checked again. A missing microphone is
    // reported before a missing camera.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { _ ->
        val request = callBackContact.value ?: return@rememberLauncherForActivityResult
        callBackContact.value = null
        val missing = callPermissionsMissing(context, request.third)
        when {
            missing.isEmpty() -> placeCall(request)
            Manifest.permission.RECORD_AUDIO in missing -> callError.value = context.getString(R.string.error_microphone_denied)
            else -> callError.value = context.getString(R.string.camera_permission_needed)
        }
    }

    // The effect restarts whenever the request changes. When it is cleared to null it restarts
    // too, but returns at once.
    LaunchedEffect(callBackContact.value) {
        val request = callBackContact.value ?: return@LaunchedEffect
        val missing = callPermissionsMissing(context, request.third)
        // With everything already granted, the request is cleared and the call placed without
        // asking.
        if (missing.isEmpty()) {
            callBackContact.value = null
            placeCall(request)
        } else {
            // The request stays set until the permission result arrives.
            permissionLauncher.launch(missing.toTypedArray())
        }
    }

    // Contacts without a target user id are skipped. If two contacts share a user id, toMap keeps
    // the later one.
    val contactsByUserId: Map<String, VaskContact> = store.contacts
        .mapNotNull { contact -> contact.targetUserId?.let { it to contact } }
        .toMap()
    // The history is rebuilt on every recomposition from the store's current lists and the
    // selected filter.
    val historyItems = buildCallsHistory(
        calls = store.calls.toList(),
        rooms = store.groupCallController.roomHistory.toList(),
        currentUserId = currentUserId,
        filter = filter.value,
    )
    val loading = store.callsLoading.value
    val errorRes = store.callsErrorRes.value
    // A key comes from the history item, falling back to the index for anything else.
    val itemKey: (Int, Any?) -> Any = { index, item -> (item as? CallsHistoryItem)?.key ?: index }
    val rowContent = VaskCallScreensCallsScreenLambdaLambdaLambdaInlinedItemsIndexedDefaultClosure54x53x52x3(
        historyItems,
        currentUserId,
        contactsByUserId,
        historyItems,
        store,
        onNavigate,
        callBackContact,
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(VaskColors.background)
            .testTag("callsScreen"),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, end = 16.dp, top = 14.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.calls),
                color = VaskColors.primaryText,
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            // A small spinner shows in the header while the call list loads, even when rows are
            // already shown.
            if (loading) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
            }
            // A new call starts from a contact.
            IconButton(
                onClick = { onNavigate(Screen.Contacts) },
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(VaskColors.cardBackground),
            ) {
                Icon(Icons.Filled.Call, contentDescription = "New call", tint = VaskColors.accentBlue)
            }
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp),
        ) {
            item(key = "header") { VaskCallScreensCallsScreenClosure2x1x1x3(filter)(this) }
            callError.value?.let { message ->
                item(key = "callError") {
                    Text(
                        message,
                        color = VaskColors.destructiveRed,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(vertical = 6.dp),
                    )
                }
            }
            // A load error replaces the list with a card when nothing is shown, and appears inline
            // above the rows otherwise.
            if (errorRes != null) {
                if (historyItems.isEmpty()) {
                    item(key = "errorCard") { VaskCallScreensCallsScreenClosure2x1x1x5(store)(this) }
                } else {
                    item(key = "errorInline") { VaskCallScreensCallsScreenClosure2x1x1x4x1(errorRes)(this) }
                }
            }
            // The empty state appears only without an error. It shows a spinner while loading, and
            // otherwise a message that follows the filter.
            if (historyItems.isEmpty() && errorRes == null) {
                item(key = "empty") {
                    Box(Modifier.fillMaxWidth().padding(vertical = 48.dp), contentAlignment = Alignment.Center) {
                        if (loading) {
                            CircularProgressIndicator()
                        } else {
                            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                Text(
                                    if (filter.value == "missed") "No missed calls" else "No calls yet",
                                    color = VaskColors.secondaryText,
                                    fontSize = 16.sp,
                                )
                                TextButton(onClick = { onTabSelected(VaskTab.Chats) }) { Text("Open chats") }
                            }
                        }
                    }
                }
            }
            // One item per history entry, keyed and typed from historyItems so rows keep their
            // identity when the list reorders.
            items(
                count = historyItems.size,
                key = VaskCallScreensCallsScreenLambdaLambdaLambdaInlinedItemsIndexedDefaultClosure54x53x52x1(itemKey, historyItems),
                contentType = VaskCallScreensCallsScreenLambdaLambdaLambdaInlinedItemsIndexedDefaultClosure54x53x52x2(historyItems),
                itemContent = { index -> rowContent(this, index) },
            )
            // Room for the floating tab bar over the bottom of the root screens.
            item(key = "bottomSpace") { Spacer(Modifier.height(112.dp)) }
        }
    }
}
