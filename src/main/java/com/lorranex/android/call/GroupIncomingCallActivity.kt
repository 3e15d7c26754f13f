/*
 * Shows a full-screen, lock-screen prompt for an incoming group call and turns the user's choice
 * into one of two outcomes: a silenced, closed invitation, or a join handed off to MainActivity.
 * applyIntent parses each launching or new intent into four Compose state fields, and setContent
 * rebuilds GroupIncomingCallContent whenever they change. The join() in GroupIncomingCallContent
 * stops the alert, cancels the notification, records a navigation request, brings MainActivity
 * forward and closes the prompt. Only after that does it start the join through the store's group
 * call controller. A companion reference to the live instance lets other code close the prompt.
 */
package com.lorranex.android.call

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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

import com.lorranex.android.MainActivity
import com.lorranex.android.R
import com.lorranex.android.data.VaskGroupCall
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.reconnectRealtime
import com.lorranex.android.diagnostics.VaskMessengerRuntimeDiagnosticsStore
import com.lorranex.android.notifications.VaskMessengerNotifications
import com.lorranex.android.ui.VaskAvatar
import com.lorranex.android.ui.VaskColors
import com.lorranex.android.ui.VaskTheme

/**
 * The incoming group-call prompt, shown over the lock screen like [IncomingCallActivity].
 *
 * Actions: `vask.action.OPEN_GROUP_CALL` shows the prompt, `vask.action.ANSWER_GROUP_CALL` joins at
 * once, `vask.action.DECLINE_GROUP_CALL` silences the invitation and closes. Extras:
 * `vask.extra.GROUP_CHAT_ID` (blank for an ad-hoc room), `vask.extra.CALL_ID`,
 * `vask.extra.MEDIA_TYPE` ("audio" when absent).
 */
class GroupIncomingCallActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before applyIntent or setContent run, so the composition can always
     * read it.
     */
    private lateinit var store: VaskLocalDataStore
    /**
     * Held as Compose state, so writes from applyIntent, including those made through onNewIntent,
     * recompose the setContent block. The defaults apply only until the first successful
     * applyIntent, which replaces all four fields together.
     */
    private val currentAction = mutableStateOf(ACTION_OPEN)
    private val currentGroupChatId = mutableStateOf("")
    private val currentCallId = mutableStateOf("")
    private val currentMediaType = mutableStateOf("audio")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recorded first, so finishCurrentInstance can close this screen even if a later step fails.
        currentInstance = this
        VaskMessengerRuntimeDiagnosticsStore.mark(applicationContext, "groupIncomingCallActivityOnCreate")
        configureLockedCallWindow()
        store = VaskLocalDataStore.getInstance(applicationContext)
        store.reconnectRealtime()
        // When applyIntent has already finished the activity, content is never set, so no prompt
        // is drawn.
        if (!applyIntent(intent)) return

        setContent {
            VaskTheme(appearanceMode = store.appearanceMode.value, themeStyle = store.themeStyle.value) {
                // Keyed on the call and action, so a new invitation (onNewIntent) starts from a fresh
                // prompt instead of inheriting the previous one's joining state.
                key(currentCallId.value, currentAction.value) {
                    GroupIncomingCallContent(
                        store = store,
                        groupChatId = currentGroupChatId.value,
                        callId = currentCallId.value,
                        callKind = currentMediaType.value,
                        autoJoin = currentAction.value == ACTION_ANSWER,
                        onFinish = { finishAndRemoveTask() },
                    )
                }
            }
        }
    }

    /**
     * Reuses this instance for a later invitation, and setIntent keeps getIntent in step with it.
     * The result of applyIntent is ignored because a decline or a missing call id already finishes
     * the activity inside that call.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        applyIntent(intent)
    }

    private fun configureLockedCallWindow() {
        // API 27 and later offer activity methods for showing over the keyguard and waking the
        // screen, while older releases only have window flags. Keep-screen-on is added on every
        // release.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Reads the intent into the screen's state. Returns false when the intent closed the screen
     * (a decline, or no call id to show).
     */
    private fun applyIntent(intent: Intent?): Boolean {
        // A null intent or action counts as OPEN, and missing extras become empty strings, so
        // later checks only test for blank. Example: a MEDIA_TYPE that is absent or "  " gives
        // "audio", while "video" is kept.
        val action = intent?.action ?: ACTION_OPEN
        val callId = intent?.getStringExtra(EXTRA_CALL_ID).orEmpty()
        val groupChatId = intent?.getStringExtra(EXTRA_GROUP_CHAT_ID).orEmpty()
        val mediaType = intent?.getStringExtra(EXTRA_MEDIA_TYPE)?.takeIf { it.isNotBlank() } ?: "audio"
        // The safe cast leaves the manager null if the service is not a KeyguardManager, and the
        // diagnostic then records false, as for an unlocked device.
        val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        VaskMessengerRuntimeDiagnosticsStore.mark(
            applicationContext,
            "groupIncomingCallShownWhileLocked",
            keyguardManager?.isKeyguardLocked == true,
        )
        if (action == ACTION_DECLINE) {
            // A group invitation has no server-side decline: silence it locally and close.
            VaskIncomingCallAlertPlayer.stop(applicationContext)
            if (callId.isNotBlank()) VaskMessengerNotifications.cancelGroupIncomingCall(applicationContext, callId)
            finishAndRemoveTask()
            return false
        }
        // Checked after the decline branch, so a decline without a call id still stops the alert
        // before closing.
        if (callId.isBlank()) {
            Log.w("VaskGroupCall", "GroupIncomingCallActivity: no call id in $action")
            finishAndRemoveTask()
            return false
        }
        // Nothing is written unless both checks passed, so a rejected intent leaves the previous
        // call's values in place.
        currentAction.value = action
        currentGroupChatId.value = groupChatId
        currentCallId.value = callId
        currentMediaType.value = mediaType
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the shared reference only if it still points here, so a newer instance that
        // registered before this one's destruction keeps its entry.
        if (currentInstance === this) currentInstance = null
    }

    companion object {
        const val ACTION_OPEN = "vask.action.OPEN_GROUP_CALL"
        const val ACTION_ANSWER = "vask.action.ANSWER_GROUP_CALL"
        const val ACTION_DECLINE = "vask.action.DECLINE_GROUP_CALL"
        const val EXTRA_GROUP_CHAT_ID = "vask.extra.GROUP_CHAT_ID"
        const val EXTRA_CALL_ID = "vask.extra.CALL_ID"
        const val EXTRA_MEDIA_TYPE = "vask.extra.MEDIA_TYPE"

        /**
         * Volatile, so a read on any thread sees the latest write from onCreate or onDestroy. The
         * private setter keeps every write inside the activity.
         */
        @Volatile
        var currentInstance: GroupIncomingCallActivity? = null
            private set

        /** Closes the prompt if one is showing; harmless when none is. */
        fun finishCurrentInstance() {
            // Reads a local copy first, so a concurrent onDestroy clearing the field cannot null
            // the reference between the check and the calls.
            val activity = currentInstance ?: return
            VaskIncomingCallAlertPlayer.stop(activity.applicationContext)
            activity.finishAndRemoveTask()
        }
    }
}

/**
 * Draws the prompt and owns the join flow, keeping its joining and error state in remember, which
 * the caller's key resets for each new call or action. It closes through onFinish on decline, on
 * join, and when the known room's active call ends.
 */
@Composable
internal fun GroupIncomingCallContent(
    store: VaskLocalDataStore,
    groupChatId: String,
    callId: String,
    callKind: String,
    autoJoin: Boolean,
    onFinish: () -> Unit
) {
    val context = LocalContext.current
    // Stops join() from running twice, for example when autoJoin fires and the user also taps
    // Join. While true, it swaps the Join label for a loading one.
    val isJoining = remember { mutableStateOf(false) }
    val joinError = remember { mutableStateOf<String?>(null) }
    val isAdhocRoom = groupChatId.isBlank()
    // The lookup tries store.groups and then the group chat controller's list. If neither has the
    // room, the title falls back to "Group call" and the active-call effect below never closes the
    // prompt.
    val room = store.groups.firstOrNull { it.id == groupChatId }
        ?: store.groupChatController.groups.firstOrNull { it.id == groupChatId }
    // Only the exact string "video" selects video styling; any other value renders as a voice
    // call.
    val isVideo = callKind == "video"
    val title = room?.title ?: "Group call"

    fun join() {
        if (isJoining.value) return
        isJoining.value = true
        joinError.value = null
        Log.d(
            "VaskGroupCall",
            "join(): group=$groupChatId call=$callId autoJoin=$autoJoin adhoc=$isAdhocRoom"
        )
        // The ringing and the notification end first, so they stop even if navigation or the join
        // fails later.
        VaskIncomingCallAlertPlayer.stop(context)
        VaskMessengerNotifications.cancelGroupIncomingCall(context, callId)
        // Ad-hoc call (blank chat id): navigation is keyed by the call id.
        val navKey = if (isAdhocRoom) callId else groupChatId

        if (isAdhocRoom) {
            store.markAdhocRoom(callId)
        }
        // The request is stored before MainActivity starts, so it is already present when that
        // activity comes forward. Example: group "g1" with call "c9" requests "g1", while a blank
        // group with call "c9" requests "c9".
        store.requestOpenGroupCallFromNotification(navKey)
        try {
            // NEW_TASK with CLEAR_TOP and SINGLE_TOP reuses an existing MainActivity instead of
            // stacking another copy. A failure here is only logged, and the prompt still closes
            // and the join still starts.
            context.startActivity(
                Intent(context, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                }
            )
        } catch (e: Throwable) {
            Log.w("VaskGroupCall", "join(): bring MainActivity failed: ${e.message}")
        }
        // The prompt closes before any join result arrives, so finishJoin reports failure through
        // the store rather than through this screen.
        onFinish()

        // Passed to the controller as a function reference, it resets the joining flag whatever
        // the outcome. A null error means success and needs no further step.
        fun finishJoin(joinedRoom: VaskGroupCall?, error: String?) {
            isJoining.value = false
            if (error != null) {
                // Join failed: undo the navigation requested above and report the error.
                store.requestCancelRoomNavigation(navKey)
                store.callsErrorRes.value = R.string.failed_to_join_group_call
            }
        }

        if (isAdhocRoom) {
            store.groupCallController.joinAdhocCall(callId, ::finishJoin)
        } else {
            store.groupCallController.joinCall(groupChatId, callId, ::finishJoin)
        }
    }

    // Join right away instead of waiting on the Join button when opened with autoJoin.
    LaunchedEffect(autoJoin) {
        if (autoJoin) join()
    }

    // Close the prompt once the known group no longer has an active call.
    LaunchedEffect(room?.activeCall?.id) {
        // Keyed on the active call's id, so the effect reruns when that id changes or becomes
        // null. A room that was never found is not treated as an ended call.
        if (room != null && room.activeCall == null) {
            VaskIncomingCallAlertPlayer.stop(context)
            onFinish()
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF101827), Color(0xFF05070A))))
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 26.dp, vertical = 30.dp)
    ) {
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            VaskAvatar(
                name = title,
                localUri = null,
                size = 116.dp,
                icon = if (isVideo) Icons.Filled.Videocam else Icons.Filled.Call
            )
            Text(
                stringResource(if (isVideo) R.string.incoming_video_call else R.string.incoming_vask_call),
                color = Color.White.copy(alpha = 0.72f),
                fontSize = 17.sp
            )
            Text(
                title,
                color = Color.White,
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            joinError.value?.let { error ->
                Text(
                    error,
                    color = VaskColors.destructiveRed,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center
                )
            }
        }

        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(bottom = 28.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Mirrors ACTION_DECLINE in the activity: it stops the alert, cancels the notification
            // when there is a call id, and closes without calling the group call controller.
            IncomingCallRoundAction(
                label = stringResource(R.string.decline),
                color = VaskColors.destructiveRed,
                icon = Icons.Filled.CallEnd,
                onClick = {
                    VaskIncomingCallAlertPlayer.stop(context)
                    if (callId.isNotBlank()) VaskMessengerNotifications.cancelGroupIncomingCall(context, callId)
                    onFinish()
                }
            )
            IncomingCallRoundAction(
                label = stringResource(if (isJoining.value) R.string.loading else R.string.join),
                color = Color(0xFF22C55E),
                icon = if (isVideo) Icons.Filled.Videocam else Icons.Filled.Call,
                enabled = !isJoining.value && callId.isNotBlank(),
                onClick = ::join
            )
        }
    }
}

/**
 * Renders one labelled round call button: an 84 dp circle with a 32 dp white icon and the label as
 * both its content description and its caption. When disabled, it keeps its hue at 45% opacity,
 * with the icon at 70%.
 */
@Composable
private fun IncomingCallRoundAction(
    label: String,
    color: Color,
    icon: ImageVector,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Button(
            onClick = onClick,
            enabled = enabled,
            shape = CircleShape,
            modifier = Modifier
                .size(84.dp)
                .clip(CircleShape),
            contentPadding = PaddingValues(0.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = color,
                contentColor = Color.White,
                disabledContainerColor = color.copy(alpha = 0.45f),
                disabledContentColor = Color.White.copy(alpha = 0.70f)
            )
        ) {
            Icon(icon, contentDescription = label, modifier = Modifier.size(32.dp), tint = Color.White)
        }
        Text(label, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}
