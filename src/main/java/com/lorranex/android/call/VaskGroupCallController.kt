/*
 * Runs group and ad hoc calls for the UI. Each action reads a token, does its repository request
 * on a new background thread, and posts state changes and callbacks back through mainHandler.
 * Joining takes two steps. The HTTP join returns the call, media connection details and optional
 * server time, and then connectLiveKit blocks another thread until the media join reports a
 * result. A successful join calls enterActiveCall, which starts the foreground service and a
 * partial wake lock. Leave, end and an inactive "group.call.ended" event for the current call undo
 * this through exitActiveCall.
 */
package com.lorranex.android.call

import android.content.Context
import android.os.Handler
import android.os.PowerManager
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateListOf
import com.lorranex.android.R
import com.lorranex.android.data.VaskGroupCall
import com.lorranex.android.data.VaskGroupCallJoinResult
import com.lorranex.android.data.VaskGroupChatRepository
import com.lorranex.android.data.VaskRoomHistoryEntry
import com.lorranex.android.data.toGroupCallOrNull
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * When tokenProvider returns null, behaviour differs per action. startCall, joinCall,
 * joinAdhocCall, inviteToCall and endCall return without ever calling onDone, startAdhocCall
 * reports "Not signed in", and both leave methods invoke onDone at once.
 */
class VaskGroupCallController(
    private val context: Context,
    private val mainHandler: Handler,
    private val tokenProvider: () -> String?,
    private val groupRepository: VaskGroupChatRepository,
) {
    /**
     * Replaced by join results, invite results, endCall's returned call and realtime events
     * carrying the same id. After a successful endCall it still holds the ended call while
     * activeGroupId is null.
     */
    var activeCall by mutableStateOf<VaskGroupCall?>(null)
        private set

    /**
     * Holds the group id for group calls, but the call id itself for ad hoc calls. That value is
     * what enterActiveCall hands to the foreground service.
     */
    var activeGroupId by mutableStateOf<String?>(null)
        private set

    /**
     * Set only by joinCall and joinAdhocCall, from the start of the HTTP join until the media
     * connection reports or the HTTP join fails. The startCall path never changes it.
     */
    var isJoining by mutableStateOf(false)
        private set

    var errorMessage by mutableStateOf<String?>(null)
        private set

    /**
     * Active calls with no groupChatId taken from room history, minus the current call. It is
     * rebuilt whole on each refresh and pruned by ended events.
     */
    val ongoingAdhocCalls = mutableStateListOf<VaskGroupCall>()

    val roomHistory = mutableStateListOf<VaskRoomHistoryEntry>()

    /** Room overlay hidden but call stays active. */
    var roomMinimized by mutableStateOf(false)
        private set

    val liveKit = VaskLiveKitService(context)

    fun minimizeRoom() {
        roomMinimized = true
    }

    fun expandRoom() {
        roomMinimized = false
    }

    /**
     * Does nothing without a token. A failed fetch is only logged, so both lists keep their
     * previous contents. On success both lists are replaced together on the main thread.
     */
    fun refreshRoomHistory() {
        val token = tokenProvider() ?: return
        Thread {
            runCatching { groupRepository.fetchRoomHistory(token) }
                .onSuccess { entries ->
                    mainHandler.post {
                        roomHistory.clear()
                        roomHistory.addAll(entries)
                        ongoingAdhocCalls.clear()
                        // activeCall is read when the posted block runs, not when the fetch
                        // started. So the exclusion uses whatever call is current at that moment.
                        ongoingAdhocCalls.addAll(
                            entries
                                .map { it.call }
                                .filter { it.groupChatId == null && it.isActive && it.id != activeCall?.id },
                        )
                    }
                }
                .onFailure { error ->
                    Log.w("VaskGroupCall", "refreshRoomHistory failed: ${error.message}")
                }
        }.start()
    }

    /**
     * False when there is no call or no user id. Otherwise it checks only activeParticipants, so a
     * user present in the call under another field does not count.
     */
    fun isInRoom(myUserId: String?): Boolean {
        val call = activeCall ?: return false
        if (myUserId == null) return false
        return call.activeParticipants.any { it.userId == myUserId }
    }

    /**
     * Loops the ringback tone while the call is created and then joined through joinRoom. The tone
     * stops on every path that reaches onDone. enterActiveCall runs only when the join reported no
     * error. onDone falls back to the created call when the join returned none.
     */
    fun startCall(groupId: String, mediaType: String = "audio", onDone: (VaskGroupCall?, String?) -> Unit) {
        val token = tokenProvider() ?: return
        mainHandler.post {
            VaskCallSoundPlayer.startLooping(context, R.raw.vask_call_ringback)
        }
        Thread {
            runCatching {
                val call = groupRepository.startGroupCall(token, groupId, mediaType)
                mainHandler.post {
                    activeCall = call
                    activeGroupId = groupId
                    // The error here can come from the HTTP join or from the media connection,
                    // because joinRoom forwards connectLiveKit's callback unchanged.
                    joinRoom(groupId, call.id) { joinedCall, error ->
                        VaskCallSoundPlayer.stopLooping()
                        if (error == null) {
                            enterActiveCall()
                        }
                        onDone(joinedCall ?: call, error)
                    }
                }
            }.onFailure { error ->
                mainHandler.post {
                    VaskCallSoundPlayer.stopLooping()
                    onDone(null, error.message ?: "Could not start the call")
                }
            }
        }.start()
    }

    /**
     * Unlike startCall, this callback does not call enterActiveCall itself, because joinAdhocCall
     * already does so on success. The foreground service and wake lock are therefore started once.
     */
    fun startAdhocCall(memberUserIds: List<String>, mediaType: String = "audio", onDone: (VaskGroupCall?, String?) -> Unit) {
        val token = tokenProvider() ?: run {
            onDone(null, "Not signed in")
            return
        }
        mainHandler.post {
            VaskCallSoundPlayer.startLooping(context, R.raw.vask_call_ringback)
        }
        Thread {
            runCatching {
                val call = groupRepository.startAdhocGroupCall(token, memberUserIds, mediaType)
                mainHandler.post {
                    activeCall = call
                    // Ad hoc calls have no group, so the call id stands in as the group key here
                    // and in joinAdhocCall.
                    activeGroupId = call.id
                    joinAdhocCall(call.id) { joinedCall, error ->
                        VaskCallSoundPlayer.stopLooping()
                        onDone(joinedCall ?: call, error)
                    }
                }
            }.onFailure { error ->
                mainHandler.post {
                    VaskCallSoundPlayer.stopLooping()
                    onDone(null, error.message ?: "Could not start the call")
                }
            }
        }.start()
    }

    /**
     * The same flow as joinAdhocCall but addressed by group and call. activeCall and activeGroupId
     * are set before the media connection finishes, so they already show the call while isJoining
     * is still true.
     */
    fun joinCall(groupId: String, callId: String, onDone: (VaskGroupCall?, String?) -> Unit) {
        val token = tokenProvider()
        Log.d("VaskGroupCall", "joinCall: group=$groupId call=$callId tokenNull=${token == null}")
        if (token == null) return
        isJoining = true
        Thread {
            runCatching {
                Log.d("VaskGroupCall", "joinCall: HTTP join start")
                val result = groupRepository.joinGroupCall(token, groupId, callId)
                Log.d("VaskGroupCall", "joinCall: HTTP join ok livekitUrl=${result.livekit.url} startedAt=${result.call.startedAt}")
                result.serverTimeMs?.let {
                    // The offset is server time minus local time. For example, a server time of
                    // 1_000_500 against a local 1_000_000 gives +500 ms. When the server sends no
                    // time, the previous offset is kept.
                    serverClockOffsetMs = it - System.currentTimeMillis()
                    Log.d("VaskGroupCall", "joinCall: serverClockOffsetMs=$serverClockOffsetMs")
                }
                mainHandler.post {
                    activeCall = result.call
                    activeGroupId = groupId
                    // The call passed back by connectLiveKit is ignored, and onDone always gets
                    // the call from the HTTP join result.
                    connectLiveKit(result) { _, error ->
                        isJoining = false
                        if (error == null) {
                            enterActiveCall()
                        }
                        onDone(result.call, error)
                    }
                }
            }.onFailure { error ->
                Log.e("VaskGroupCall", "joinCall: HTTP join failed", error)
                isJoining = false
                mainHandler.post { onDone(null, error.message ?: "Could not join the call") }
            }
        }.start()
    }

    fun joinAdhocCall(callId: String, onDone: (VaskGroupCall?, String?) -> Unit) {
        val token = tokenProvider()
        Log.d("VaskGroupCall", "joinAdhocCall: call=$callId tokenNull=${token == null}")
        if (token == null) return
        isJoining = true
        Thread {
            runCatching {
                val result = groupRepository.joinAdhocGroupCall(token, callId)
                Log.d("VaskGroupCall", "joinAdhocCall: HTTP join ok livekitUrl=${result.livekit.url}")
                result.serverTimeMs?.let { serverClockOffsetMs = it - System.currentTimeMillis() }
                mainHandler.post {
                    activeCall = result.call
                    activeGroupId = callId
                    connectLiveKit(result) { _, error ->
                        isJoining = false
                        if (error == null) {
                            enterActiveCall()
                        }
                        onDone(result.call, error)
                    }
                }
            }.onFailure { error ->
                Log.e("VaskGroupCall", "joinAdhocCall: HTTP join failed", error)
                isJoining = false
                mainHandler.post { onDone(null, error.message ?: "Could not join the call") }
            }
        }.start()
    }

    /**
     * activeCall is replaced with the server's returned call even when callId is not the current
     * call's id. onDone(null) means success, and a string means failure.
     */
    fun inviteToCall(callId: String, memberUserIds: List<String>, onDone: (String?) -> Unit) {
        val token = tokenProvider() ?: return
        Thread {
            runCatching {
                groupRepository.inviteToAdhocCall(token, callId, memberUserIds)
            }.onSuccess { call ->
                mainHandler.post {
                    activeCall = call
                    onDone(null)
                }
            }.onFailure { error ->
                Log.e("VaskGroupCall", "inviteToCall failed", error)
                mainHandler.post { onDone(error.message ?: "Could not invite") }
            }
        }.start()
    }

    /**
     * The media session is left first, blocking this worker thread, before the server is told.
     * Local state is cleared the same way whether that request succeeds or fails, so the user is
     * always out of the call locally.
     */
    fun leaveAdhocCall(callId: String, onDone: (() -> Unit)? = null) {
        val token = tokenProvider() ?: run {
            onDone?.invoke()
            return
        }
        Thread {
            liveKitLeave()
            runCatching { groupRepository.leaveAdhocGroupCall(token, callId) }
                .onSuccess {
                    mainHandler.post {
                        exitActiveCall()
                        activeCall = null
                        activeGroupId = null
                        onDone?.invoke()
                    }
                }
                .onFailure {
                    mainHandler.post {
                        exitActiveCall()
                        activeCall = null
                        activeGroupId = null
                        onDone?.invoke()
                    }
                }
            // This starts its own fetch thread. Its results usually post after the clearing block,
            // when activeCall is already null, so the call just left can reappear in
            // ongoingAdhocCalls if it is still active.
            refreshRoomHistory()
        }.start()
    }

    /**
     * The group counterpart of leaveAdhocCall, with the same ordering and the same unconditional
     * local cleanup.
     */
    fun leaveCall(groupId: String, callId: String, onDone: (() -> Unit)? = null) {
        val token = tokenProvider() ?: run {
            onDone?.invoke()
            return
        }
        Thread {
            liveKitLeave()
            runCatching { groupRepository.leaveGroupCall(token, groupId, callId) }
                .onSuccess {
                    mainHandler.post {
                        exitActiveCall()
                        activeCall = null
                        activeGroupId = null
                        onDone?.invoke()
                    }
                }
                .onFailure {
                    mainHandler.post {
                        exitActiveCall()
                        activeCall = null
                        activeGroupId = null
                        onDone?.invoke()
                    }
                }
            refreshRoomHistory()
        }.start()
    }

    /**
     * On success activeCall keeps the ended call returned by the server rather than null. On
     * failure everything is cleared as in leave. Unlike the leave methods, room history is not
     * refreshed.
     */
    fun endCall(groupId: String, callId: String, onDone: (() -> Unit)? = null) {
        val token = tokenProvider() ?: return
        Thread {
            liveKitLeave()
            runCatching { groupRepository.endGroupCall(token, groupId, callId) }
                .onSuccess { call ->
                    mainHandler.post {
                        exitActiveCall()
                        activeCall = call
                        activeGroupId = null
                        onDone?.invoke()
                    }
                }
                .onFailure {
                    mainHandler.post {
                        exitActiveCall()
                        activeCall = null
                        activeGroupId = null
                        onDone?.invoke()
                    }
                }
        }.start()
    }

    /**
     * Events without a parseable "call" object are dropped. Unknown event types are ignored once
     * parsing succeeds.
     */
    fun applyRealtimeEvent(eventType: String, payload: JSONObject?) {
        val callJson = payload?.optJSONObject("call") ?: return
        val call = callJson.toGroupCallOrNull() ?: return
        when (eventType) {
            "group.call.started" -> {
                // A started event adopts the call only when none is active, and it does not call
                // enterActiveCall. Adopting a call this way starts no service or wake lock.
                if (activeCall == null) {
                    activeCall = call
                    activeGroupId = call.groupChatId ?: call.id
                }
                refreshRoomHistory()
            }
            "group.call.participant.joined",
            "group.call.participant.left",
            -> {
                if (activeCall?.id == call.id) {
                    activeCall = call
                }
            }
            "group.call.ended" -> {
                // Only ad hoc calls that are no longer active leave ongoingAdhocCalls. A group
                // call's ended event never touches that list.
                if (call.groupChatId == null && !call.isActive) {
                    ongoingAdhocCalls.removeAll { it.id == call.id }
                }
                // Only the current call is replaced; once inactive it tears down the foreground
                // service and wake lock.
                if (activeCall?.id == call.id) {
                    activeCall = call
                    if (!call.isActive) {
                        exitActiveCall()
                    }
                }
            }
        }
    }

    fun setMuted(muted: Boolean) {
        liveKit.setMicrophoneMuted(muted)
    }

    /**
     * The toggle runs on the calling thread, and onDone is deferred to the main thread after it.
     */
    fun toggleCamera(onDone: (() -> Unit)? = null) {
        liveKit.toggleCamera()
        mainHandler.post { onDone?.invoke() }
    }

    /**
     * Used only by startCall. It refreshes activeCall and the clock offset but leaves
     * activeGroupId as startCall set it, and it does not touch isJoining.
     */
    private fun joinRoom(groupId: String, callId: String, onDone: (VaskGroupCall?, String?) -> Unit) {
        val token = tokenProvider() ?: return
        Thread {
            runCatching {
                val result = groupRepository.joinGroupCall(token, groupId, callId)
                result.serverTimeMs?.let { serverClockOffsetMs = it - System.currentTimeMillis() }
                mainHandler.post {
                    activeCall = result.call
                    connectLiveKit(result, onDone)
                }
            }.onFailure { error ->
                mainHandler.post { onDone(null, error.message ?: "Could not join the room") }
            }
        }.start()
    }

    /**
     * Server minus local milliseconds, taken from the latest join that carried server time. It
     * stays 0 until then and is written from worker threads.
     */
    var serverClockOffsetMs by mutableStateOf(0L)
        private set

    private var wakeLock: android.os.PowerManager.WakeLock? = null

    /**
     * Posts again, so it runs after the current main-thread callback. It reads activeGroupId and
     * activeCall at that time. A failure to start the foreground service is swallowed, and the
     * wake lock is still acquired.
     */
    private fun enterActiveCall() {
        mainHandler.post {
            Log.d("VaskGroupCall", "enterActiveCall: starting FGS + wake lock")
            runCatching { VaskCallForegroundService.start(context, activeGroupId, activeCall?.id, null) }
            acquireGroupWakeLock()
        }
    }

    /**
     * Runs on whichever thread calls it; every shown caller is on the main thread. It also clears
     * roomMinimized, so the next call opens expanded.
     */
    private fun exitActiveCall() {
        Log.d("VaskGroupCall", "exitActiveCall: stopping FGS + wake lock")
        runCatching { VaskCallForegroundService.stop(context) }
        releaseGroupWakeLock()
        roomMinimized = false
    }

    /**
     * Any earlier lock is released first, so repeated enters never stack, and the lock is not
     * reference counted. The timeout is 2 × 60 × 60 × 1000 = 7,200,000 ms, so the lock lapses
     * after two hours even if the call continues.
     */
    private fun acquireGroupWakeLock() {
        runCatching {
            releaseGroupWakeLock()
            val pm = context.getSystemService(Context.POWER_SERVICE) as android.os.PowerManager
            wakeLock = pm.newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, "Vask:GroupCall").apply {
                setReferenceCounted(false)
                acquire(2 * 60 * 60 * 1000L)
            }
        }
    }

    /**
     * wakeLock is nulled even when release throws, so a later acquire always starts fresh.
     */
    private fun releaseGroupWakeLock() {
        runCatching {
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
            }
        }
        wakeLock = null
    }

    /**
     * Runs on its own thread because runBlocking blocks until VaskGroupCallLiveKitJoin finishes.
     * Only a result of exactly true counts as connected. Any other result, including null, is
     * reported as a timeout. A thrown error is reported with its message.
     */
    private fun connectLiveKit(result: VaskGroupCallJoinResult, onDone: (VaskGroupCall?, String?) -> Unit) {
        Thread {
            runCatching {
                Log.d("VaskGroupCall", "connectLiveKit: entering withTimeout, url=${result.livekit.url}")
                val ok = runBlocking(
                    block = VaskGroupCallLiveKitJoin(this@VaskGroupCallController, result),
                )
                Log.d("VaskGroupCall", "connectLiveKit: finished connected=$ok")
                if (ok == true) {
                    mainHandler.post { onDone(result.call, null) }
                } else {
                    mainHandler.post { onDone(result.call, "LiveKit connection timed out") }
                }
            }.onFailure { error ->
                Log.e("VaskGroupCall", "connectLiveKit: failed", error)
                mainHandler.post {
                    onDone(result.call, error.message ?: "Media connection failed")
                }
            }
        }.start()
    }

    /**
     * Blocks the calling thread until the media session has been left, and swallows any failure.
     * Callers therefore run it on their worker thread before contacting the server.
     */
    private fun liveKitLeave() {
        runCatching { runBlocking { liveKit.leave() } }
    }
}
