/*
 * Coordinates one-to-one voice and video calls on the device. It turns realtime call events,
 * notification actions and user taps into Compose state: the incoming and active call, a status
 * string resource, local mute, speaker and camera flags, and the remote media flags. It also
 * drives the WebRTC service, the PCM audio service, ringtones and notifications. Repository
 * requests run on short-lived background threads and mostly post their results back through
 * mainHandler. A call rings as incoming or outgoing, becomes active when startForegroundCallAudio
 * fetches ICE config, picks a TURN relay and starts WebRTC, and ends through either
 * cleanupCallLocally or a realtime terminal event. Both endings pass through
 * stopForegroundCallAudio.
 */
package com.lorranex.android.call

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.util.Base64
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lorranex.android.R
import com.lorranex.android.VaskABTestMode
import com.lorranex.android.data.VaskCallRepository
import com.lorranex.android.data.VaskProfile
import com.lorranex.android.data.VaskVoiceCall
import com.lorranex.android.data.VaskVoiceCallStatus
import com.lorranex.android.data.toVoiceCallOrNull
import com.lorranex.android.data.toWebRTCSignalPayloadOrNull
import com.lorranex.android.diagnostics.AndroidCallAudioSnapshot
import com.lorranex.android.diagnostics.AndroidCallTranslatorSnapshot
import com.lorranex.android.diagnostics.AndroidWebRTCSnapshot
import com.lorranex.android.diagnostics.VaskMessengerRuntimeDiagnosticsStore
import com.lorranex.android.network.VaskHttpException
import com.lorranex.android.notifications.VaskMessengerNotifications
import com.lorranex.android.ui.ageMs
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.webrtc.EglBase
import org.webrtc.SurfaceViewRenderer

/**
 * A ringing call whose createdAt lies from 0 to 75,000 ms in the past can still be recovered from
 * history or accepted through lastIncomingRingingCall.
 */
private const val ANDROID_INCOMING_CALL_RECOVERY_WINDOW_MS = 75_000L

/**
 * Period of the background TURN RTT loop: 5 × 60,000 = 300,000 ms.
 */
private const val TURN_RTT_REPORT_INTERVAL_MS = 5 * 60_000L

/**
 * reportTurnRttNow drops any call made within 60,000 ms of the last report it allowed through.
 */
private const val TURN_RTT_REPORT_MIN_GAP_MS = 60_000L

/**
 * tokenProvider returning null is treated as an expired session everywhere; sendRealtime returns
 * false when a frame could not be sent on the realtime socket.
 */
class VaskCallController(
    internal val context: Context,
    private val mainHandler: Handler,
    internal val tokenProvider: () -> String?,
    internal val currentProfile: () -> VaskProfile,
    internal val callRepository: VaskCallRepository,
    internal val webRTCCallService: VaskAndroidWebRTCCallService,
    internal val callAudioService: VaskForegroundCallAudioService,
    private val realtimeConnected: () -> Boolean,
    private val sendRealtime: (String) -> Boolean,
    private val saveAsync: () -> Unit,
    private val myLanguageProvider: () -> String = { "en" },
    private val onTurnRegionSelected: ((String) -> Unit)? = null
) {
    // Call lists loaded by the history controller are passed back into recoverIncomingRingingCall,
    // so a history refresh can restore a ringing call whose realtime event never arrived.
    private val callHistoryController = VaskCallHistoryController(
        mainHandler = mainHandler,
        tokenProvider = tokenProvider,
        callRepository = callRepository,
        onRemoteCallsLoaded = VaskCallControllerCallHistoryControllerClosure(this),
        saveAsync = saveAsync
    )
    private val autoTurn = VaskAndroidAutoTurn(context)
    // Overwritten with the server's flag by every fetchCallIceConfig.
    @Volatile
    var autoDiagnosticsEnabled: Boolean = true
        private set
    // Passes through to autoTurn. A non-empty value pins the relay region that fetchCallIceConfig
    // requests, unless an A/B test region takes precedence.
    var autoTurnDebugForcedRegion: String
        get() = autoTurn.debugForcedRegion
        set(value) { autoTurn.debugForcedRegion = value }
    // Starting translator audio moves the outgoing microphone from WebRTC to PCM capture over the
    // realtime socket and lowers remote audio. Stopping reverses both steps in the opposite order.
    val translatorController = VaskCallTranslatorController(
        mainHandler = mainHandler,
        tokenProvider = tokenProvider,
        currentProfile = currentProfile,
        callRepository = callRepository,
        callAudioService = callAudioService,
        sendRealtime = { sendRealtime(it) },
        onTranslatorAudioStart = { callId ->
            startTranslatorAudioCapture(callId)
            webRTCCallService.duckRemoteAudio()
            webRTCCallService.setTranslatorMicMode(true)
        },
        onTranslatorAudioStop = {
            stopTranslatorAudioCapture()
            webRTCCallService.setTranslatorMicMode(false)
            webRTCCallService.restoreRemoteAudio()
        },
        onTranslatorMicStart = {
            webRTCCallService.setTranslatorMicMode(true)
            webRTCCallService.duckRemoteAudio()
        },
        onTranslatorMicRelease = {
            webRTCCallService.setTranslatorMicMode(false)
            webRTCCallService.restoreRemoteAudio()
        },
        currentSpeakerEnabled = { callSpeakerEnabled.value },
        myLanguageProvider = myLanguageProvider
    )
    // History state is owned by callHistoryController; these getters only expose it.
    val calls: SnapshotStateList<VaskVoiceCall> get() = callHistoryController.calls
    val callsLoading: MutableState<Boolean> get() = callHistoryController.callsLoading
    val callsErrorRes: MutableState<Int?> get() = callHistoryController.callsErrorRes
    // Holds a call only while the local user has a ringing call to answer. Accepting moves it into
    // activeCall, and terminal events set it to null.
    val incomingCall = mutableStateOf<VaskVoiceCall?>(null)
    // Holds the outgoing call while it rings, and the call once it is active; it is null when
    // there is no call.
    val activeCall = mutableStateOf<VaskVoiceCall?>(null)
    // The most recent call passed to upsertCall; it is the last fallback in
    // selectedCallForDiagnostics.
    private val lastKnownCall = mutableStateOf<VaskVoiceCall?>(null)
    // Kept after incomingCall is cleared, so a late answer tap can still resolve the call within
    // the recovery window.
    private val lastIncomingRingingCall = mutableStateOf<VaskVoiceCall?>(null)
    // Captured in stopForegroundCallAudio, so diagnostics can still show the ended call's WebRTC
    // and audio state after both services have stopped.
    private var lastStoppedWebRTCSnapshot: AndroidWebRTCSnapshot? = null
    private var lastStoppedAudioSnapshot: AndroidCallAudioSnapshot? = null
    // String resource for the call status line (ringing, active, declined, ended, failed or
    // session expired); null when idle.
    val callStatusRes = mutableStateOf<Int?>(null)
    val callMuted = mutableStateOf(false)
    val callSpeakerEnabled = mutableStateOf(false)
    // Read from callAudioService; it is refreshed 350 ms after each speaker toggle.
    val callAudioRouteKind = mutableStateOf("earpiece")
    val callCameraEnabled = mutableStateOf(true)
    val remoteCameraEnabled = mutableStateOf(true)
    val remoteMuted = mutableStateOf(false)
    val remoteScreenShareActive = mutableStateOf(false)
    val remoteControlActive = mutableStateOf(false)
    val remoteControlGranted = mutableStateOf(false)
    val pendingRemoteControlRequest = mutableStateOf<String?>(null)
    val pendingScreenShareRequest = mutableStateOf<String?>(null)
    val screenShareRequestDeclined = mutableStateOf(false)
    // Stays null in the code shown here; clear does not reset it.
    val pendingDrawOverlayPrompt = mutableStateOf<String?>(null)
    internal val drawOverlayPromptShown = AtomicBoolean(false)
    val remoteControlLastStatus = mutableStateOf<String?>(null)
    internal val remoteControlCommandSeq = AtomicInteger(0)
    // Lets only one startVoiceCall run at a time; every exit path of that method resets the flag.
    private val callStartInFlight = AtomicBoolean(false)
    internal val pendingRemoteControlAcks = ConcurrentHashMap<Int, Long>()
    // Remote drawing viewer state.
    val drawingActive = mutableStateOf(false)
    val drawingTool = mutableStateOf(VaskDrawTool.PEN)
    val drawingColor = mutableStateOf("#FFD600")
    val drawingWidth = mutableStateOf(3f)
    internal val screenDrawCommandSeq = AtomicInteger(0)
    @Volatile
    var remoteControlScreenWidth: Int = 0
        internal set
    @Volatile
    var remoteControlScreenHeight: Int = 0
        internal set
    @Volatile internal var remoteControlCallId: String? = null
    @Volatile internal var pendingRemoteControlConsentCallId: String? = null
    // True while the translator's PCM capture runs; diagnostics then report the audio routing mode
    // as "pcm_sidecar" instead of "webrtc".
    @Volatile internal var translatorAudioCaptureActive: Boolean = false
    var lastCallError: String? = null
        internal set
    // Name of the last step taken, such as "start.request", "accept.failed.http_404" or
    // "cleanup.local_hangup", kept for diagnostics.
    var lastCallSignalingState: String = "idle"
        private set
    var lastCallActionCallId: String? = null
        private set
    var lastCallActionState: String = "idle"
        private set
    var lastCallActionError: String? = null
        private set
    var lastRealtimeCallEvent: String? = null
        private set
    // Ids of calls that were declined, ended or cleaned up locally; recovery and late accepts skip
    // them. Only clear() empties the set.
    private val suppressedIncomingCallIds = mutableSetOf<String>()
    // Set while a WebRTC start for that call is in flight, so repeated triggers (the accepted
    // event, accept success, polling, an active signal) start it only once.
    @Volatile private var foregroundAudioStartingForCallId: String? = null
    // The pending no-answer runnable for the current incoming call, kept so it can be removed from
    // mainHandler.
    private var incomingRingDeadline: Runnable? = null
    @Volatile private var outgoingCallPollThread: Thread? = null
    // Read by the polling thread after every sleep and fetch, and by the main-thread posts it
    // makes; setting it ends the loop at the next check.
    @Volatile private var outgoingCallPollCancelled = false
    // onCallStarted fires when a non-prewarm WebRTC start succeeds. onCallConcluded receives the
    // call id and a reason such as "remote_ended" or "cleanup_local_hangup".
    var onCallStarted: ((String) -> Unit)? = null
    var onCallConcluded: ((String, String) -> Unit)? = null
    // Number of 409 responses to signal sends in a row; any other outcome resets it to 0.
    @Volatile private var consecutive409Counter: Int = 0
    // Server start time minus the local clock at the moment the call was first seen active. It is
    // computed once per call id in upsertCall.
    @Volatile var serverClockOffsetMs: Long = 0L
    private var serverClockOffsetCallId: String? = null
    // Filled by prefetchIceConfigForIncoming together with the call id it belongs to; a new
    // prefetch first clears both.
    @Volatile private var prefetchedIceConfig: VaskWebRTCCallIceConfig? = null
    @Volatile private var prefetchedIceConfigCallId: String? = null
    // Guards scheduleTurnRttReporting so that only one loop thread is ever started.
    @Volatile private var turnRttReportLoopStarted = false
    @Volatile private var lastTurnRttReportAtMs: Long = 0

    // For the call id already recorded, only the action state changes and the action error is
    // cleared, so the remote camera and mute flags survive. A different id also resets the remote
    // flags and both errors. The remote screen-share flag is always cleared. Local mute and camera
    // are reset unless resetUserMedia is false, which accept paths pass so that choices made while
    // ringing are kept.
    private fun resetPerCallActionDiagnostics(callId: String?, state: String, resetUserMedia: Boolean = true) {
        if (resetUserMedia) {
            callMuted.value = false
            callCameraEnabled.value = true
        }
        remoteScreenShareActive.value = false
        if (callId != null && lastCallActionCallId == callId) {
            lastCallActionState = state
            lastCallActionError = null
            return
        }
        remoteCameraEnabled.value = true
        remoteMuted.value = false
        lastCallActionCallId = callId
        lastCallActionState = state
        lastCallActionError = null
        lastCallError = null
    }

    // Resets history, translator, audio, remote-control, drawing and every call field to idle, and
    // empties suppressedIncomingCallIds. It does not tell the server anything; startVoiceCall
    // sends its own end request before calling it.
    fun clear() {
        callHistoryController.clear()
        stopTranslatorAudioCapture()
        stopForegroundCallAudio()
        translatorController.onCallEnded()
        callMuted.value = false
        callSpeakerEnabled.value = false
        remoteCameraEnabled.value = true
        remoteMuted.value = false
        remoteScreenShareActive.value = false
        remoteControlActive.value = false
        remoteControlGranted.value = false
        pendingRemoteControlRequest.value = null
        VaskRemoteControlAccessibilityService.setSessionActive(false)
        remoteControlCallId = null
        drawingActive.value = false
        VaskDrawingOverlayManager.onCallEnded()
        incomingCall.value = null
        activeCall.value = null
        lastKnownCall.value = null
        lastIncomingRingingCall.value = null
        lastStoppedWebRTCSnapshot = null
        lastStoppedAudioSnapshot = null
        callStatusRes.value = null
        lastCallSignalingState = "idle"
        lastCallError = null
        lastCallActionCallId = null
        lastCallActionState = "idle"
        lastCallActionError = null
        lastRealtimeCallEvent = null
        // Suppressed ids are forgotten here, so a call still ringing on the server can be
        // recovered again after clear.
        suppressedIncomingCallIds.clear()
        cancelOutgoingCallAcceptPolling()
        foregroundAudioStartingForCallId = null
        consecutive409Counter = 0
    }

    fun replaceLocal(localCalls: List<VaskVoiceCall>) {
        callHistoryController.replaceLocal(localCalls)
    }

    fun loadCallsRemote(force: Boolean = false) {
        callHistoryController.loadCallsRemote(force)
    }

    fun seedLastLoadAt(ms: Long) {
        callHistoryController.seedLastLoadAt(ms)
    }

    // Plays a PCM frame only when it belongs to the active call, comes from the other user, and is
    // 16-bit little-endian, 16 kHz mono, the format sendCallAudioChunk produces. Each rejection
    // records a distinct error code and drops the frame.
    fun handleRealtimeCallAudio(payload: JSONObject?) {
        val call = activeCall.value ?: run {
            lastCallError = "incoming_audio_without_active_call"
            return
        }
        if (payload == null) {
            lastCallError = "incoming_audio_missing_payload"
            return
        }
        val callId = payload.optString("callId")
        val fromUserId = payload.optString("fromUserId")
        if (callId != call.id || fromUserId == currentProfile().id) {
            lastCallError = "incoming_audio_wrong_call_or_self"
            return
        }
        if (
            payload.optString("encoding") != "pcm16le" ||
            payload.optInt("sampleRate") != 16_000 ||
            payload.optInt("channels") != 1
        ) {
            lastCallError = "incoming_audio_invalid_format"
            return
        }
        // Malformed Base64 throws inside runCatching and is reported as decode_failed rather than
        // crashing the socket thread.
        val bytes = runCatching { Base64.decode(payload.optString("data"), Base64.NO_WRAP) }
            .getOrNull() ?: run {
            lastCallError = "incoming_audio_decode_failed"
            return
        }
        // The error is cleared only once a frame passes every check, so lastCallError shows the
        // most recent frame's outcome.
        lastCallError = null
        callAudioService.playRemotePcm16(bytes)
    }

    // The event type must equal "call." plus the signal's type; for example eventType "call.offer"
    // requires type "offer". Remote-control and screen-draw signals go to their own handlers
    // without WebRTC payload parsing. Every other type must parse as a WebRTC payload. Parsing
    // happens on the caller's thread, and all state changes are posted to mainHandler. The call
    // snapshot comes from the event itself, falling back to the active call and then the incoming
    // call.
    fun handleRealtimeCallSignal(eventType: String, payload: JSONObject?) {
        val signal = (payload?.optJSONObject("signal") ?: run {
            lastCallError = "android_webrtc_signal_missing_envelope"
            return
        })
        val signalType = signal.optString("type").takeIf { "call.$it" == eventType } ?: run {
            lastCallError = "android_webrtc_signal_type_mismatch"
            return
        }
        // Handle remote_control signals independently of WebRTC payload parsing.
        if (signalType.startsWith("remote_control")) {
            // Receipt is marked before the payload is read, so the breadcrumb appears even when
            // the payload or call is missing.
            webRTCCallService.breadcrumbs.mark("ws_recv.call.$signalType")
            val remoteControlPayload = signal.optJSONObject("payload")
            val callSnapshot = payload.optJSONObject("call")?.toVoiceCallOrNull()
                ?: activeCall.value ?: incomingCall.value ?: run {
                    lastCallError = "android_webrtc_signal_without_call"
                    return
                }
            mainHandler.post {
                upsertCall(callSnapshot)
                lastCallSignalingState = eventType
                handleRemoteControlSignal(signalType, remoteControlPayload, callSnapshot)
            }
            return
        }
        // Handle screen_draw signals (remote drawing overlay).
        if (signalType == "screen_draw") {
            webRTCCallService.breadcrumbs.mark("ws_recv.call.screen_draw")
            val drawPayload = signal.optJSONObject("payload")
            val callSnapshot = payload.optJSONObject("call")?.toVoiceCallOrNull()
                ?: activeCall.value ?: incomingCall.value ?: run {
                    lastCallError = "android_webrtc_signal_without_call"
                    return
                }
            mainHandler.post {
                upsertCall(callSnapshot)
                lastCallSignalingState = eventType
                handleScreenDrawSignal(drawPayload, callSnapshot)
            }
            return
        }
        // Non-control signals without a parsable payload stop here; no call lookup and no state
        // change take place.
        val webRTCPayload = signal.optJSONObject("payload")?.toWebRTCSignalPayloadOrNull() ?: run {
            lastCallError = "android_webrtc_signal_payload_invalid"
            return
        }
        val callSnapshot = payload.optJSONObject("call")?.toVoiceCallOrNull()
            ?: activeCall.value
            ?: incomingCall.value
            ?: run {
                lastCallError = "android_webrtc_signal_without_call"
                return
            }
        mainHandler.post {
            upsertCall(callSnapshot)
            lastCallSignalingState = eventType
            // Each remote flag changes only for its own signal type and only when the payload
            // carries the field, so a video_state without cameraEnabled leaves the flag untouched.
            val cameraEnabled = webRTCPayload.cameraEnabled
            if (signalType == "video_state" && cameraEnabled != null) {
                remoteCameraEnabled.value = cameraEnabled
            }
            val muted = webRTCPayload.muted
            if (signalType == "mute_state" && muted != null) {
                remoteMuted.value = muted
            }
            if (signalType == "screen_share_state") {
                Log.d("VaskSS", "screen_share_state received: screenSharing=${webRTCPayload.screenSharing} eventType=$eventType callStatus=${callSnapshot.status}")
                // Only an explicit true marks remote sharing active; a missing field counts as
                // stopped.
                remoteScreenShareActive.value = webRTCPayload.screenSharing == true
                Log.d("VaskSS", "remoteScreenShareActive set to ${remoteScreenShareActive.value}")
                if (webRTCPayload.screenSharing == false) {
                    webRTCCallService.clearRemoteVideo()
                    // Clean up the remote-control session if the screen sharer stopped sharing.
                    endRemoteControlSession("screen_share_ended")
                    // Dismiss the drawing overlay when the screen sharer stops sharing.
                    drawingActive.value = false
                    VaskDrawingOverlayManager.onCallEnded()
                }
            }
            // The prompt appears only when this device is not already sharing; its value is the
            // remote party's display name.
            if (signalType == "screen_share_request" && webRTCPayload.screenSharing == true && !screenSharingActive()) {
                pendingScreenShareRequest.value = callSnapshot.remoteDisplayName(currentProfile().id)
            }
            if (signalType == "screen_share_response") {
                // Set only by an explicit false, so a missing field also clears an earlier
                // decline.
                screenShareRequestDeclined.value = webRTCPayload.screenSharing == false
            }
            // Any signal carrying an Active call snapshot promotes it to the active call and
            // starts audio; startForegroundCallAudio skips repeats for the same call.
            val shouldAutoTransitionToActive =
                callSnapshot.status == VaskVoiceCallStatus.Active
            if (shouldAutoTransitionToActive) {
                incomingCall.value = null
                activeCall.value = callSnapshot
                callStatusRes.value = R.string.active
                startForegroundCallAudio(callSnapshot)
            }
            // An offer for an incoming voice call that is still ringing here and not yet bound
            // starts WebRTC in prewarm mode, muted and without video, so media setup begins before
            // the user answers. Accepting later calls promotePrewarmedAudio.
            if (
                signalType == "offer" &&
                callSnapshot.status == VaskVoiceCallStatus.Ringing &&
                !callSnapshot.isVideo &&
                callSnapshot.calleeUserId == currentProfile().id &&
                incomingCall.value?.id == callSnapshot.id &&
                webRTCCallService.snapshot().boundCallId != callSnapshot.id
            ) {
                startForegroundCallAudio(callSnapshot, prewarm = true)
            }
            // Handed to the WebRTC service after the UI state updates, inside the same posted
            // block, so negotiation sees the updated call state.
            webRTCCallService.handleRemoteSignal(signalType, webRTCPayload)
        }
    }

    // Records the call and diagnostics for every event type first. Only incoming, accepted,
    // declined, ended and failed events change call state; any other type just updates history.
    fun handleRealtimeCall(eventType: String, call: VaskVoiceCall) {
        upsertCall(call)
        lastCallSignalingState = eventType
        lastRealtimeCallEvent = eventType
        lastCallError = null
        when (eventType) {
            "call.incoming" -> {
                resetPerCallActionDiagnostics(call.id, eventType)
                if (call.isVideo) {
                    // For video calls the front camera preview starts before answering, whichever
                    // side this device is on.
                    webRTCCallService.startCallPreview(front = true)
                }
                // For the callee, a ringing call becomes incomingCall with a 60 s no-answer
                // deadline. If the local user is the caller, the call is shown as outgoing ringing
                // with the ringback tone.
                if (call.calleeUserId == currentProfile().id && call.status == VaskVoiceCallStatus.Ringing) {
                    incomingCall.value = call
                    lastIncomingRingingCall.value = call
                    callStatusRes.value = R.string.ringing
                    startIncomingCallRingDeadline(call)
                } else if (call.callerUserId == currentProfile().id) {
                    activeCall.value = call
                    callStatusRes.value = R.string.ringing
                    VaskCallSoundPlayer.startClassicRingback()
                }
            }
            "call.accepted" -> {
                // Stops both ring timers (the caller's poll and the callee's deadline); the mute
                // choice is kept because resetUserMedia is false.
                cancelOutgoingCallAcceptPolling()
                cancelIncomingCallRingDeadline()
                resetPerCallActionDiagnostics(call.id, eventType, resetUserMedia = false)
                VaskCallSoundPlayer.stopLooping()
                VaskMessengerNotifications.markIncomingCallHandled(context, call.id, "answered")
                VaskMessengerNotifications.cancelIncomingCall(context, call.id)
                incomingCall.value = null
                activeCall.value = call
                callStatusRes.value = R.string.active
                VaskMessengerRuntimeDiagnosticsStore.mark(context, "incomingCallNotificationClearedOnAnswer")
                // Promoting the prewarmed audio enables the mic unless the user muted while
                // ringing.
                webRTCCallService.promotePrewarmedAudio(enableMic = !callMuted.value)
                startForegroundCallAudio(call)
                VaskCallSoundPlayer.playOneShot(context, R.raw.vask_call_connected, 0.38f)
            }
            "call.declined" -> {
                cancelOutgoingCallAcceptPolling()
                // Suppressing the id keeps a later history load from reviving the declined call
                // through recovery.
                suppressedIncomingCallIds.add(call.id)
                VaskCallSoundPlayer.stopLooping()
                VaskCallSoundPlayer.playOneShot(context, R.raw.vask_call_failed, 0.34f)
                translatorController.onCallEnded()
                incomingCall.value = null
                activeCall.value = null
                VaskMessengerNotifications.markIncomingCallHandled(context, call.id, "declined")
                VaskMessengerNotifications.cancelIncomingCall(context, call.id)
                stopForegroundCallAudio()
                callStatusRes.value = R.string.call_declined
                onCallConcluded?.invoke(call.id, "remote_declined")
            }
            "call.ended", "call.failed" -> {
                cancelOutgoingCallAcceptPolling()
                suppressedIncomingCallIds.add(call.id)
                val handledState = VaskMessengerNotifications.incomingCallHandledState(context, call.id)
                // True only when the local user was the callee, the call never started, and this
                // device recorded neither an answer nor a decline. Only then is a missed-call
                // notification shown. A caller hanging up while it rings qualifies; a call this
                // device declined does not.
                val remoteTerminalWhileUnanswered = call.calleeUserId == currentProfile().id &&
                    call.startedAt == null &&
                    handledState != "answered" &&
                    handledState != "declined"
                VaskCallSoundPlayer.stopLooping()
                VaskCallSoundPlayer.playOneShot(
                    context,
                    if (eventType == "call.failed") R.raw.vask_call_failed else R.raw.vask_call_ended,
                    0.34f
                )
                translatorController.onCallEnded()
                incomingCall.value = null
                activeCall.value = null
                // Closes the incoming-call screen in case it is still showing the ended call.
                IncomingCallActivity.finishCurrentInstance()
                VaskMessengerNotifications.markIncomingCallHandled(
                    context,
                    call.id,
                    if (eventType == "call.failed") "failed" else "ended"
                )
                VaskMessengerNotifications.cancelIncomingCall(context, call.id)
                if (remoteTerminalWhileUnanswered) {
                    VaskMessengerNotifications.showMissedCall(
                        context = context,
                        callId = call.id,
                        callerName = call.callerDisplayName ?: call.callerHandle,
                        isVideo = call.isVideo
                    )
                    VaskMessengerRuntimeDiagnosticsStore.mark(context, "missedCallNotificationRequested")
                }
                VaskMessengerRuntimeDiagnosticsStore.mark(context, "incomingCallNotificationClearedOnEnd")
                stopForegroundCallAudio()
                callStatusRes.value = if (eventType == "call.failed") {
                    R.string.call_failed
                } else {
                    R.string.call_ended
                }
                onCallConcluded?.invoke(
                    call.id,
                    if (eventType == "call.failed") "remote_failed" else "remote_ended"
                )
            }
        }
    }

    // Used only when no call is current. It picks the first remote call that rings for the local
    // user, is not suppressed and was created 0 to 75 s ago. A call created 30 s ago qualifies;
    // one created 80 s ago, or with a createdAt in the future (negative age), does not. A
    // recovered call gets no ring deadline and no tone.
    fun recoverIncomingRingingCall(remoteCalls: List<VaskVoiceCall>) {
        if (activeCall.value != null || incomingCall.value != null) {
            return
        }
        val localUserId = currentProfile().id
        // A blank id means no profile is loaded, so no call can be matched to the local user.
        if (localUserId.isBlank()) {
            return
        }
        val now = System.currentTimeMillis()
        val recovered = remoteCalls.firstOrNull { call ->
            if (
                call.calleeUserId != localUserId ||
                call.status != VaskVoiceCallStatus.Ringing ||
                suppressedIncomingCallIds.contains(call.id)
            ) {
                return@firstOrNull false
            }
            val age = ageMs(call.createdAt, now)
            age != null && age in 0L..ANDROID_INCOMING_CALL_RECOVERY_WINDOW_MS
        } ?: return
        incomingCall.value = recovered
        lastIncomingRingingCall.value = recovered
        callStatusRes.value = R.string.ringing
        lastCallSignalingState = "recovery.incoming_ringing"
        lastCallError = null
        resetPerCallActionDiagnostics(recovered.id, "recovery.incoming_ringing")
        upsertCall(recovered)
    }

    // A second start while one is in flight reports call_failed at once and leaves the first
    // request alone. The in-flight flag is cleared on every exit: video disabled, no token, or
    // once the background result has been posted.
    fun startVoiceCall(contactId: String, mediaType: String = "audio", onResult: (Int?) -> Unit) {
        if (!callStartInFlight.compareAndSet(false, true)) {
            lastCallSignalingState = "start.duplicate_ignored"
            lastCallError = "outgoing_call_already_in_flight"
            onResult(R.string.call_failed)
            return
        }
        if (mediaType == "video" && !VaskAndroidVideoCallPolicy.callsEnabled) {
            callStartInFlight.set(false)
            lastCallSignalingState = "start.video_disabled_android_bringup"
            lastCallError = "ANDROID_VIDEO_CALLS_DISABLED_ANDROID_BRINGUP"
            lastCallActionState = "start.video_disabled_android_bringup"
            lastCallActionError = "ANDROID_VIDEO_CALLS_DISABLED_ANDROID_BRINGUP"
            callStatusRes.value = R.string.call_failed
            onResult(R.string.call_failed)
            return
        }
        if (mediaType == "video") {
            webRTCCallService.startCallPreview(front = true)
        }
        // Tear down any stale call state before starting a new call; the previous
        // call is ended on the server without waiting for the result.
        if (incomingCall.value != null || activeCall.value != null || webRTCCallService.snapshot().running) {
            // The stale id prefers the active call. When only WebRTC is still running and neither
            // call is set, clear() runs without a server request.
            val staleCallId = activeCall.value?.id ?: incomingCall.value?.id
            if (staleCallId != null) {
                val staleToken = tokenProvider()
                if (staleToken != null) {
                    Thread {
                        runCatching { callRepository.endCall(staleToken, staleCallId) }
                    }.start()
                }
            }
            clear()
        }
        lastCallSignalingState = "start.request"
        lastCallError = null
        val token = tokenProvider() ?: run {
            callStartInFlight.set(false)
            lastCallSignalingState = "start.session_expired"
            lastCallError = context.getString(R.string.session_expired)
            onResult(R.string.session_expired)
            return
        }
        // The success setup is posted before the result post on the same handler, so
        // onResult(null) runs after activeCall and polling are already set up.
        Thread {
            val failure = runCatching {
                val call = callRepository.startCall(token, contactId, mediaType)
                if (call == null) {
                    R.string.call_failed
                } else {
                    mainHandler.post {
                        resetPerCallActionDiagnostics(call.id, "start.ringing")
                        callMuted.value = false
                        // The speaker starts on for video calls and off for voice calls.
                        callSpeakerEnabled.value = call.isVideo
                        // Prefetch the ICE config as soon as the call exists.
                        prefetchIceConfigForIncoming(call)
                        activeCall.value = call
                        callStatusRes.value = R.string.ringing
                        lastCallSignalingState = "start.ringing"
                        VaskCallSoundPlayer.startClassicRingback()
                        upsertCall(call)
                        startOutgoingCallAcceptPolling(call)
                    }
                    null
                }
            }.getOrElse { R.string.call_failed }
            mainHandler.post {
                callStartInFlight.set(false)
                if (failure != null) {
                    lastCallSignalingState = "start.failed"
                    lastCallError = context.getString(failure)
                }
                onResult(failure)
            }
        }.start()
    }

    fun acceptIncomingCall(onResult: (Int?) -> Unit = {}) {
        lastCallActionState = "accept.tapped"
        lastCallActionError = null
        // The fallback to lastIncomingRingingCall applies only while that call is still Ringing,
        // not suppressed, and created within the last 75 s by the current clock.
        val call = incomingCall.value
            ?: lastIncomingRingingCall.value?.takeIf { candidate ->
                val candidateAge = ageMs(candidate.createdAt)
                candidate.status == VaskVoiceCallStatus.Ringing &&
                    candidate.id !in suppressedIncomingCallIds &&
                    candidateAge != null &&
                    candidateAge in 0..ANDROID_INCOMING_CALL_RECOVERY_WINDOW_MS
            }
            ?: run {
            lastCallSignalingState = "accept.missing_incoming"
            lastCallError = "no_fresh_incoming_call"
            lastCallActionState = "accept.missing_incoming"
            lastCallActionError = lastCallError
            callStatusRes.value = R.string.call_failed
            onResult(R.string.call_failed)
            return
        }
        acceptResolvedIncomingCall(call, onResult)
    }

    // A handled state already recorded for this call (for example answered, declined or ended)
    // makes the tap stale: the notification is removed and onResult gets null without accepting
    // anything. Otherwise cached calls, including the active call, are matched case-insensitively,
    // and only when none matches is the call fetched from the server.
    fun acceptIncomingCallById(callId: String, onResult: (Int?) -> Unit = {}) {
        lastCallActionState = "notification.answer.received"
        lastCallActionError = null
        VaskMessengerRuntimeDiagnosticsStore.mark(context, "answerActionCallIdPresent", callId.isNotBlank())
        val handledState = VaskMessengerNotifications.incomingCallHandledState(context, callId)
        if (handledState != null) {
            lastCallSignalingState = "notification.answer.stale_$handledState"
            lastCallActionState = lastCallSignalingState
            incomingCall.value = null
            VaskMessengerNotifications.cancelIncomingCall(context, callId)
            VaskMessengerRuntimeDiagnosticsStore.mark(context, "staleIncomingCallSuppressed")
            VaskMessengerRuntimeDiagnosticsStore.markString(context, "staleIncomingCallIdPrefix", callId.take(8))
            VaskMessengerRuntimeDiagnosticsStore.markString(context, "incomingCallStateAtOpen", handledState)
            onResult(null)
            return
        }
        val call = listOfNotNull(incomingCall.value, lastIncomingRingingCall.value, activeCall.value)
            .firstOrNull { it.id.equals(callId, ignoreCase = true) }
        if (call != null) {
            acceptResolvedIncomingCall(call, onResult)
            return
        }
        val token = tokenProvider()
        if (token == null) {
            lastCallSignalingState = "notification.answer.session_expired"
            lastCallActionState = lastCallSignalingState
            lastCallActionError = "session_expired"
            onResult(R.string.session_expired)
            return
        }
        lastCallSignalingState = "notification.answer.fetch_call"
        VaskMessengerRuntimeDiagnosticsStore.mark(context, "fetchCallByIdAttempted")
        Thread {
            // A fetch error and a call that is no longer Ringing both give null, and both are
            // reported as call_missing.
            val fetched = runCatching { callRepository.fetchCall(token, callId) }
                .getOrNull()
                ?.takeIf { it.status == VaskVoiceCallStatus.Ringing }
            mainHandler.post {
                if (fetched == null) {
                    VaskMessengerRuntimeDiagnosticsStore.mark(context, "fetchCallByIdSucceeded", false)
                    lastCallSignalingState = "notification.answer.call_missing"
                    lastCallActionState = lastCallSignalingState
                    lastCallActionError = "call_missing_or_not_ringing"
                    onResult(R.string.call_failed)
                } else {
                    VaskMessengerRuntimeDiagnosticsStore.mark(context, "fetchCallByIdSucceeded")
                    incomingCall.value = fetched
                    lastIncomingRingingCall.value = fetched
                    upsertCall(fetched)
                    acceptResolvedIncomingCall(fetched, onResult)
                }
            }
        }.start()
    }

    // Checks the 50 newest calls. A fetch error counts as still ringing, so only a successful list
    // in which the call is not ringing clears the notification and incomingCall. A call older than
    // those 50 also counts as not ringing.
    fun verifyIncomingCallFreshness(callId: String) {
        val token = tokenProvider() ?: return
        Thread {
            val stillRinging = runCatching {
                callRepository.fetchCalls(token, maxItems = 50)
                    .any { it.id.equals(callId, ignoreCase = true) && it.status == VaskVoiceCallStatus.Ringing }
            }.getOrDefault(true)
            if (stillRinging) return@Thread
            mainHandler.post {
                VaskMessengerNotifications.cancelIncomingCall(context, callId)
                if (incomingCall.value?.id.equals(callId, ignoreCase = true)) {
                    incomingCall.value = null
                }
                VaskMessengerRuntimeDiagnosticsStore.mark(context, "staleIncomingCallAutoCleared")
                VaskMessengerRuntimeDiagnosticsStore.markString(context, "staleIncomingCallAutoClearedId", callId.take(8))
            }
        }.start()
    }

    // Runs the same stale check as answering, then shows the incoming screen without accepting.
    // Unlike acceptIncomingCallById it looks the call up among the 50 newest calls, and it clears
    // the notification when the call is missing there.
    fun openIncomingCallById(callId: String, onResult: (Int?) -> Unit = {}) {
        lastCallActionState = "notification.open.received"
        lastCallActionError = null
        VaskMessengerRuntimeDiagnosticsStore.mark(context, "incomingCallTapCallIdPresent", callId.isNotBlank())
        val handledState = VaskMessengerNotifications.incomingCallHandledState(context, callId)
        if (handledState != null) {
            lastCallSignalingState = "notification.open.stale_$handledState"
            lastCallActionState = lastCallSignalingState
            lastCallActionError = null
            incomingCall.value = null
            VaskMessengerNotifications.cancelIncomingCall(context, callId)
            VaskMessengerRuntimeDiagnosticsStore.mark(context, "staleIncomingCallSuppressed")
            VaskMessengerRuntimeDiagnosticsStore.markString(context, "staleIncomingCallIdPrefix", callId.take(8))
            VaskMessengerRuntimeDiagnosticsStore.markString(context, "incomingCallStateAtOpen", handledState)
            onResult(null)
            return
        }
        val cached = listOfNotNull(incomingCall.value, lastIncomingRingingCall.value)
            .firstOrNull { it.id.equals(callId, ignoreCase = true) && it.status == VaskVoiceCallStatus.Ringing }
        // A cached ringing call opens the screen at once, with no network request.
        if (cached != null) {
            incomingCall.value = cached
            lastIncomingRingingCall.value = cached
            upsertCall(cached)
            callStatusRes.value = R.string.ringing
            lastCallSignalingState = "notification.open.incoming_screen"
            VaskMessengerRuntimeDiagnosticsStore.mark(context, "openedIncomingCallScreen")
            VaskMessengerRuntimeDiagnosticsStore.markString(context, "openedCallIdPrefix", cached.id.take(8))
            onResult(null)
            return
        }
        val token = tokenProvider()
        if (token == null) {
            lastCallSignalingState = "notification.open.session_expired"
            lastCallActionState = lastCallSignalingState
            lastCallActionError = "session_expired"
            onResult(R.string.session_expired)
            return
        }
        lastCallSignalingState = "notification.open.fetch_call"
        VaskMessengerRuntimeDiagnosticsStore.mark(context, "fetchCallByIdAttempted")
        Thread {
            val fetched = runCatching {
                callRepository.fetchCalls(token, maxItems = 50)
                    .firstOrNull { it.id.equals(callId, ignoreCase = true) && it.status == VaskVoiceCallStatus.Ringing }
            }.getOrNull()
            mainHandler.post {
                if (fetched == null) {
                    VaskMessengerRuntimeDiagnosticsStore.mark(context, "fetchCallByIdSucceeded", false)
                    lastCallSignalingState = "notification.open.call_missing"
                    lastCallActionState = lastCallSignalingState
                    lastCallActionError = "call_missing_or_not_ringing"
                    VaskMessengerNotifications.cancelIncomingCall(context, callId)
                    onResult(R.string.call_failed)
                } else {
                    VaskMessengerRuntimeDiagnosticsStore.mark(context, "fetchCallByIdSucceeded")
                    VaskMessengerRuntimeDiagnosticsStore.mark(context, "openedIncomingCallScreen")
                    VaskMessengerRuntimeDiagnosticsStore.markString(context, "openedCallIdPrefix", fetched.id.take(8))
                    incomingCall.value = fetched
                    lastIncomingRingingCall.value = fetched
                    upsertCall(fetched)
                    callStatusRes.value = R.string.ringing
                    lastCallSignalingState = "notification.open.incoming_screen"
                    lastCallActionState = lastCallSignalingState
                    lastCallActionError = null
                    onResult(null)
                }
            }
        }.start()
    }

    // Switches the UI to the active call and starts audio on the main thread before the accept
    // request returns. After the request succeeds the same steps repeat with the server's copy,
    // and startForegroundCallAudio skips the duplicate start. On failure only the diagnostic
    // fields and the result report it.
    private fun acceptResolvedIncomingCall(call: VaskVoiceCall, onResult: (Int?) -> Unit) {
        lastCallActionCallId = call.id
        resetPerCallActionDiagnostics(call.id, "accept.tapped", resetUserMedia = false)
        VaskMessengerRuntimeDiagnosticsStore.mark(context, "acceptCallByIdAttempted")
        // When video calls are disabled by policy, the incoming video call is suppressed and
        // declined at once.
        if (call.isVideo && !VaskAndroidVideoCallPolicy.callsEnabled) {
            suppressedIncomingCallIds.add(call.id)
            lastIncomingRingingCall.value = call
            lastCallSignalingState = "accept.video_disabled_android_bringup"
            lastCallError = "ANDROID_VIDEO_CALLS_DISABLED_ANDROID_BRINGUP"
            lastCallActionState = lastCallSignalingState
            lastCallActionError = "ANDROID_VIDEO_CALLS_DISABLED_ANDROID_BRINGUP"
            callStatusRes.value = R.string.call_failed
            declineIncomingCall()
            onResult(R.string.call_failed)
            return
        }
        val token = tokenProvider() ?: run {
            lastCallSignalingState = "accept.session_expired"
            lastCallError = context.getString(R.string.session_expired)
            lastCallActionState = lastCallSignalingState
            lastCallActionError = "session_expired"
            onResult(R.string.session_expired)
            return
        }
        lastCallSignalingState = "accept.request"
        lastCallActionState = lastCallSignalingState
        // The UI switches before the accept request goes out, so answering feels immediate.
        mainHandler.post {
            incomingCall.value = null
            lastIncomingRingingCall.value = call
            callMuted.value = false
            callSpeakerEnabled.value = call.isVideo
            activeCall.value = call
            callStatusRes.value = R.string.active
            VaskCallSoundPlayer.stopLooping()
            cancelIncomingCallRingDeadline()
            VaskMessengerNotifications.markIncomingCallHandled(context, call.id, "answered")
            VaskMessengerNotifications.cancelIncomingCall(context, call.id)
            webRTCCallService.promotePrewarmedAudio(enableMic = !callMuted.value)
            startForegroundCallAudio(call)
        }
        Thread {
            val failure = runCatching {
                lastCallActionState = "accept.request_begin"
                val accepted = callRepository.acceptCall(token, call.id)
                if (accepted == null) {
                    R.string.call_failed
                } else {
                    lastCallActionState = "accept.http_success"
                    mainHandler.post {
                        incomingCall.value = null
                        lastIncomingRingingCall.value = accepted
                        callMuted.value = false
                        callSpeakerEnabled.value = accepted.isVideo
                        activeCall.value = accepted
                        callStatusRes.value = R.string.active
                        lastCallSignalingState = "accept.active"
                        lastCallError = null
                        lastCallActionState = lastCallSignalingState
                        lastCallActionError = null
                        upsertCall(accepted)
                        webRTCCallService.promotePrewarmedAudio(enableMic = !callMuted.value)
                        startForegroundCallAudio(accepted)
                        VaskMessengerRuntimeDiagnosticsStore.mark(context, "callConnectedAfterAnswer")
                        VaskMessengerRuntimeDiagnosticsStore.mark(context, "acceptCallByIdSucceeded")
                        VaskMessengerRuntimeDiagnosticsStore.mark(context, "callScreenOpened")
                        VaskMessengerNotifications.markIncomingCallHandled(context, accepted.id, "answered")
                        VaskMessengerNotifications.cancelIncomingCall(context, accepted.id)
                        VaskMessengerRuntimeDiagnosticsStore.mark(context, "notificationClearedOnAnswer")
                        VaskMessengerRuntimeDiagnosticsStore.mark(context, "incomingCallNotificationClearedOnAnswer")
                    }
                    null
                }
            }.getOrElse { error ->
                val status = (error as? VaskHttpException)?.statusCode
                lastCallSignalingState = if (status == null) {
                    "accept.failed.exception"
                } else {
                    "accept.failed.http_$status"
                }
                val errorText = status?.let { "http_$it" } ?: (error.message ?: error.javaClass.simpleName)
                lastCallError = errorText
                lastCallActionState = lastCallSignalingState
                lastCallActionError = errorText
                R.string.call_failed
            }
            // The final post fills in generic failure text only where the error branch left it
            // blank, then reports the result on the main thread.
            mainHandler.post {
                if (failure != null) {
                    if (!lastCallSignalingState.startsWith("accept.failed")) {
                        lastCallSignalingState = "accept.failed"
                    }
                    if (lastCallError.isNullOrBlank()) {
                        lastCallError = context.getString(failure)
                    }
                    if (lastCallActionError.isNullOrBlank()) {
                        lastCallActionError = lastCallError ?: context.getString(failure)
                    }
                }
                onResult(failure)
            }
        }.start()
    }

    // Does nothing, and does not call onResult, when no incoming call is set.
    fun declineIncomingCall(onResult: (Int?) -> Unit = {}) {
        val call = incomingCall.value ?: return
        declineResolvedIncomingCall(call, onResult)
    }

    // Cached calls are matched case-insensitively. When the server no longer shows the call
    // ringing among the 50 newest, the decline counts as done: the notification is cleared and
    // onResult gets null.
    fun declineIncomingCallById(callId: String, onResult: (Int?) -> Unit = {}) {
        lastCallActionState = "notification.decline.received"
        lastCallActionError = null
        VaskMessengerRuntimeDiagnosticsStore.mark(context, "declineCallByIdAttempted")
        VaskMessengerRuntimeDiagnosticsStore.mark(context, "declineActionCallIdPresent", callId.isNotBlank())
        val call = listOfNotNull(incomingCall.value, lastIncomingRingingCall.value)
            .firstOrNull { it.id.equals(callId, ignoreCase = true) }
        if (call != null) {
            declineResolvedIncomingCall(call, onResult)
            return
        }
        val token = tokenProvider()
        if (token == null) {
            lastCallSignalingState = "notification.decline.session_expired"
            lastCallActionState = lastCallSignalingState
            lastCallActionError = "session_expired"
            onResult(R.string.session_expired)
            return
        }
        lastCallSignalingState = "notification.decline.fetch_call"
        Thread {
            val fetched = runCatching {
                callRepository.fetchCalls(token, maxItems = 50)
                    .firstOrNull { it.id.equals(callId, ignoreCase = true) && it.status == VaskVoiceCallStatus.Ringing }
            }.getOrNull()
            mainHandler.post {
                if (fetched == null) {
                    VaskMessengerNotifications.cancelIncomingCall(context, callId)
                    VaskMessengerRuntimeDiagnosticsStore.mark(context, "notificationClearedOnDecline")
                    lastCallSignalingState = "notification.decline.call_missing"
                    lastCallActionState = lastCallSignalingState
                    lastCallActionError = "call_missing_or_not_ringing"
                    onResult(null)
                } else {
                    incomingCall.value = fetched
                    lastIncomingRingingCall.value = fetched
                    upsertCall(fetched)
                    declineResolvedIncomingCall(fetched, onResult)
                }
            }
        }.start()
    }

    // A second decline of the same call within 5,000 ms is ignored without calling onResult; taps
    // at 0 and 3,000 ms send one request, while a tap at 5,000 ms sends another. The local UI is
    // torn down before the server request, so the screen closes even when there is no token or the
    // request fails.
    private fun declineResolvedIncomingCall(call: VaskVoiceCall, onResult: (Int?) -> Unit) {
        val now = System.currentTimeMillis()
        if (call.id == declineRequestCallId && now - declineRequestAtMs < END_DEDUP_WINDOW_MS) {
            VaskMessengerRuntimeDiagnosticsStore.mark(context, "declineDuplicateTap", true)
            return
        }
        declineRequestCallId = call.id
        declineRequestAtMs = now
        suppressedIncomingCallIds.add(call.id)
        lastCallSignalingState = "decline.request"
        cancelIncomingCallRingDeadline()
        VaskCallSoundPlayer.stopLooping()
        VaskCallSoundPlayer.playOneShot(context, R.raw.vask_call_failed, 0.34f)
        incomingCall.value = null
        IncomingCallActivity.finishCurrentInstance()
        VaskMessengerNotifications.markIncomingCallHandled(context, call.id, "declined")
        VaskMessengerNotifications.cancelIncomingCall(context, call.id)
        VaskMessengerRuntimeDiagnosticsStore.mark(context, "notificationClearedOnDecline")
        callStatusRes.value = R.string.call_declined
        val token = tokenProvider() ?: run {
            lastCallSignalingState = "decline.session_expired"
            lastCallError = context.getString(R.string.session_expired)
            onResult(R.string.session_expired)
            return
        }
        Thread {
            // On success the server's declined copy replaces the history entry, and only onResult
            // is posted to the main thread.
            runCatching { callRepository.declineCall(token, call.id) }
                .onSuccess { declined ->
                    declined?.let { upsertCall(it) }
                    VaskMessengerRuntimeDiagnosticsStore.mark(context, "declineCallByIdSucceeded")
                    lastCallSignalingState = "decline.done"
                    mainHandler.post { onResult(null) }
                }
                .onFailure {
                    mainHandler.post {
                        lastCallSignalingState = "decline.failed"
                        lastCallError = context.getString(R.string.call_failed)
                        onResult(R.string.call_failed)
                    }
                }
        }.start()
    }

    // Uses the same 5,000 ms per-call duplicate window as decline. Local cleanup runs before the
    // server request, so the call ends on this device even when offline; a failed request only
    // reports call_failed.
    fun endActiveCall(onResult: (Int?) -> Unit = {}) {
        VaskMessengerRuntimeDiagnosticsStore.mark(context, "endActiveCallEntered", true)
        val call = activeCall.value ?: run {
            VaskMessengerRuntimeDiagnosticsStore.mark(context, "endActiveCallNoActiveCall", true)
            return
        }
        val now = System.currentTimeMillis()
        if (call.id == endRequestCallId && now - endRequestAtMs < END_DEDUP_WINDOW_MS) {
            VaskMessengerRuntimeDiagnosticsStore.mark(context, "endActiveCallDuplicateTap", true)
            return
        }
        endRequestCallId = call.id
        endRequestAtMs = now
        VaskMessengerRuntimeDiagnosticsStore.markString(context, "endActiveCallId", call.id.take(8))
        lastCallSignalingState = "end.request"
        VaskMessengerRuntimeDiagnosticsStore.mark(context, "endActiveCallRequestSent", true)
        // The cleanup runs before the token check, so an expired session still stops media and
        // closes the screen.
        cleanupCallLocally(call.id, reason = "local_hangup")
        val token = tokenProvider() ?: run {
            VaskMessengerRuntimeDiagnosticsStore.mark(context, "endActiveCallNoToken", true)
            lastCallSignalingState = "end.session_expired"
            lastCallError = context.getString(R.string.session_expired)
            onResult(R.string.session_expired)
            return
        }
        Thread {
            runCatching { callRepository.endCall(token, call.id) }
                .onSuccess { ended ->
                    ended?.let { upsertCall(it) }
                    lastCallSignalingState = "end.done"
                    mainHandler.post {
                        VaskMessengerRuntimeDiagnosticsStore.mark(context, "endActiveCallDone", true)
                        onResult(null)
                    }
                }
                .onFailure {
                    mainHandler.post {
                        lastCallSignalingState = "end.failed"
                        lastCallError = context.getString(R.string.call_failed)
                        VaskMessengerRuntimeDiagnosticsStore.mark(context, "endActiveCallFailed", true)
                        onResult(R.string.call_failed)
                    }
                }
        }.start()
    }

    // The mute applies to both the WebRTC and the PCM path. The remote side is told through
    // mute_state only once the call is Active, so a mute set while ringing stays local.
    fun setCallMuted(muted: Boolean) {
        callMuted.value = muted
        webRTCCallService.setMuted(muted)
        callAudioService.setMuted(muted)
        val call = activeCall.value ?: return
        if (call.status == VaskVoiceCallStatus.Active) {
            sendWebRTCSignal(
                callId = call.id,
                type = "mute_state",
                payload = VaskWebRTCSignalPayload(muted = muted)
            )
        }
    }

    fun setCallSpeakerEnabled(enabled: Boolean) {
        callSpeakerEnabled.value = enabled
        webRTCCallService.setSpeakerEnabled(enabled)
        callAudioService.setSpeakerEnabled(enabled)
        // The route kind is read again after 350 ms, once the audio system has had time to switch
        // outputs.
        mainHandler.postDelayed({ refreshCallAudioRouteKind() }, 350L)
    }

    fun refreshCallAudioRouteKind() {
        callAudioRouteKind.value = callAudioService.audioRouteKind()
    }

    // The route button toggles the speaker; a Bluetooth or wired output keeps priority.
    fun switchAudioRoute(currentKind: String) {
        // Any kind other than "speaker" turns the speaker on; "speaker" turns it off.
        setCallSpeakerEnabled(currentKind != "speaker")
    }

    fun setCallCameraEnabled(enabled: Boolean) {
        callCameraEnabled.value = enabled
        webRTCCallService.setCameraEnabled(enabled)
        val call = activeCall.value ?: return
        // The camera state is signalled only during an active video call; voice calls and ringing
        // calls change it locally only.
        if (call.status == VaskVoiceCallStatus.Active && call.isVideo) {
            sendWebRTCSignal(
                callId = call.id,
                type = "video_state",
                payload = VaskWebRTCSignalPayload(cameraEnabled = enabled)
            )
        }
    }

    fun switchCallCamera() {
        webRTCCallService.switchCamera()
    }

    fun noteScreenShareUiVisible() {
        webRTCCallService.noteScreenShareUiVisible()
    }

    fun isWebRTCReconnecting(): Boolean = webRTCCallService.isReconnecting()

    fun beginScreenSharePermissionPrompt() {
        webRTCCallService.noteScreenSharePermissionPromptBegin()
    }

    fun cancelScreenSharePermission() {
        webRTCCallService.noteScreenSharePermissionDenied("cancelled")
    }

    // Returns without calling onResult when there is no active call. The share starts on a
    // background thread, and the screen_share_state signal goes out only after it succeeds.
    fun startScreenShare(resultCode: Int, data: Intent, onResult: (Int?) -> Unit = {}) {
        val call = activeCall.value ?: run {
            webRTCCallService.noteScreenSharePermissionDenied("no_active_call")
            return
        }
        Thread {
            val result = webRTCCallService.startScreenShare(resultCode, data)
            mainHandler.post {
                result
                    .onSuccess {
                        lastCallSignalingState = "screen_share.started"
                        lastCallError = null
                        lastCallActionState = "screen_share.started"
                        lastCallActionError = null
                        lastCallActionCallId = call.id
                        sendWebRTCSignal(
                            call.id,
                            "screen_share_state",
                            VaskWebRTCSignalPayload(screenSharing = true)
                        )
                        onResult(null)
                    }
                    .onFailure { error ->
                        lastCallSignalingState = "screen_share.failed"
                        lastCallError = error.message ?: error.javaClass.simpleName
                        lastCallActionState = "screen_share.failed"
                        lastCallActionError = lastCallError
                        lastCallActionCallId = call.id
                        webRTCCallService.noteError("ANDROID_SCREEN_SHARE_FAILED:${lastCallError ?: "unknown"}")
                        // A missing active call or peer connection is not reported as a call failure.
                        if (lastCallError?.contains("no_active_call") == true ||
                            lastCallError?.contains("no_peer_connection") == true
                        ) {
                            onResult(null)
                        } else {
                            onResult(R.string.call_failed)
                        }
                    }
            }
        }.start()
    }

    // Sharing stops locally even without an active call; the remote side is told only when there
    // is one.
    fun stopScreenShare() {
        webRTCCallService.stopScreenShare()
        lastCallSignalingState = "screen_share.stopped"
        val call = activeCall.value ?: return
        sendWebRTCSignal(
            call.id,
            "screen_share_state",
            VaskWebRTCSignalPayload(screenSharing = false)
        )
    }

    // Resets the declined flag first, so the peer's next screen_share_response sets it afresh;
    // send failures show up only in diagnostics.
    fun requestPeerScreenShare(call: VaskVoiceCall) {
        val token = tokenProvider() ?: return
        screenShareRequestDeclined.value = false
        Thread {
            runCatching {
                callRepository.sendSignalRaw(
                    token,
                    call.id,
                    "screen_share_request",
                    JSONObject().put("screenSharing", true)
                )
                VaskMessengerRuntimeDiagnosticsStore.mark(context, "screenShareRequestSentOk")
            }.onFailure {
                VaskMessengerRuntimeDiagnosticsStore.mark(context, "screenShareRequestSendFailed")
                lastCallError = "screen_share.request_failed:${it.message}"
            }
        }.start()
    }

    // Clears the prompt before sending; if the response fails to send, the failure is ignored.
    fun respondScreenShareRequest(call: VaskVoiceCall, allow: Boolean) {
        pendingScreenShareRequest.value = null
        val token = tokenProvider() ?: return
        Thread {
            runCatching {
                callRepository.sendSignalRaw(
                    token,
                    call.id,
                    "screen_share_response",
                    JSONObject().put("screenSharing", allow)
                )
            }
        }.start()
    }

    fun bindCallVideoRenderers(
        local: SurfaceViewRenderer?,
        remote: SurfaceViewRenderer?
    ) {
        webRTCCallService.bindRenderers(local, remote)
    }

    fun startIncomingCallPreview(front: Boolean = true): Boolean =
        webRTCCallService.startCallPreview(front)

    val eglBaseContext: EglBase.Context
        get() = webRTCCallService.eglBaseContext

    fun hasRemoteVideo(): Boolean = webRTCCallService.hasRemoteVideo()

    // The mode is WebRTC when its service runs, PCM when capture or playback has started, and idle
    // otherwise. The mic and remote fields combine both paths the same way.
    fun callDebugSummary(): String {
        val webrtc = webRTCCallService.snapshot()
        val pcm = callAudioService.snapshot()
        val mode = when {
            webrtc.running -> "WebRTC"
            pcm.captureStarted || pcm.playbackStarted -> "PCM"
            else -> "idle"
        }
        val mic = if (webrtc.localAudioTrackEnabled || pcm.captureStarted) "on" else "off"
        val remote = if (webrtc.remoteAudioTrackReceived || pcm.incomingFramesCount > 0) {
            "yes"
        } else {
            "no"
        }
        return "Mode: $mode · ICE: ${webrtc.iceConnectionState} · PC: ${webrtc.peerConnectionState} · Mic: $mic · Remote: $remote · PCM out/in: ${pcm.outgoingFramesCount}/${pcm.incomingFramesCount}"
    }

    fun selectedCallForDiagnostics(): VaskVoiceCall? {
        // Lookup order: active call, then incoming call, then the last ringing call, then the last
        // call seen by upsertCall.
        return activeCall.value ?: incomingCall.value ?: lastIncomingRingingCall.value ?: lastKnownCall.value
    }

    // While WebRTC runs, or when no call is selected, the live snapshot is returned. Otherwise the
    // snapshot saved at stop is returned if its bound call id matches the selected call, ignoring
    // case.
    fun audioSnapshotForDiagnostics(selectedCall: VaskVoiceCall?): AndroidCallAudioSnapshot {
        val current = callAudioService.snapshot()
        if (webRTCCallService.snapshot().running || selectedCall == null) return current
        return if (lastStoppedWebRTCSnapshot?.boundCallId.equals(selectedCall.id, true)) {
            lastStoppedAudioSnapshot ?: current
        } else {
            current
        }
    }

    // Uses the same selection rule as audioSnapshotForDiagnostics, applied to the saved WebRTC
    // snapshot.
    fun webRTCSnapshotForDiagnostics(selectedCall: VaskVoiceCall?): AndroidWebRTCSnapshot {
        val current = webRTCCallService.snapshot()
        if (current.running || selectedCall == null) return current
        return if (lastStoppedWebRTCSnapshot?.boundCallId.equals(selectedCall.id, true)) {
            lastStoppedWebRTCSnapshot ?: current
        } else {
            current
        }
    }

    fun translatorSnapshotForDiagnostics(): AndroidCallTranslatorSnapshot =
        AndroidCallTranslatorSnapshot(
            state = translatorController.translatorState.value.name,
            providerId = translatorController.translatorProvider.value,
            defaultProvider = translatorController.defaultProvider.value.ifEmpty { null },
            error = translatorController.translatorError.value,
            requestedByMe = translatorController.translatorRequestedByMe.value,
            incomingRequest = translatorController.incomingTranslatorRequest.value,
            translatedPlaybackActive = callAudioService.isTranslatedPlaybackActive,
            translatedFramesCount = callAudioService.translatedFramesCount,
            audioRoutingMode = if (translatorAudioCaptureActive) "pcm_sidecar" else "webrtc",
            pushToTranslateActive = translatorController.pushToTranslateActive.value,
            utteranceState = translatorController.utteranceState.value,
            recentEvents = translatorController.recentEvents()
        )

    // Skips the start when a start for this call is already in flight or WebRTC is already bound
    // to it. A background thread fetches ICE config, records diagnostics, picks a relay through
    // autoTurn and enforces the relay requirement, then posts the WebRTC start to the main thread.
    // With prewarm set, media starts muted and without video, and the call is not reported as
    // started.
    private fun startForegroundCallAudio(call: VaskVoiceCall, prewarm: Boolean = false) {
        if (foregroundAudioStartingForCallId == call.id) {
            Log.d("VaskCallController", "startForegroundCallAudio skipped (already starting) callId=${call.id.take(8)}")
            return
        }
        if (webRTCCallService.snapshot().boundCallId == call.id) {
            Log.d("VaskCallController", "startForegroundCallAudio skipped (webrtc already bound) callId=${call.id.take(8)}")
            return
        }
        // Marked before the token check, so a trigger arriving meanwhile on the main thread is
        // skipped; every exit path clears the mark.
        foregroundAudioStartingForCallId = call.id
        Log.d("VaskCallController", "startForegroundCallAudio begin callId=${call.id.take(8)}")
        val token = tokenProvider() ?: run {
            foregroundAudioStartingForCallId = null
            callStatusRes.value = R.string.session_expired
            lastCallSignalingState = "webrtc.session_expired"
            lastCallError = context.getString(R.string.session_expired)
            return
        }
        Thread {
            try {
                val iceConfig = fetchCallIceConfig(token, call.id)
                VaskMessengerRuntimeDiagnosticsStore.markString(
                    context,
                    "callIceConfigIceServersCount",
                    iceConfig.iceServers.size.toString()
                )
                VaskMessengerRuntimeDiagnosticsStore.mark(
                    context,
                    "callIceConfigTurnConfigured",
                    iceConfig.turnConfigured
                )
                VaskMessengerRuntimeDiagnosticsStore.markString(
                    context,
                    "callIceConfigTurnHost",
                    iceConfig.selectedTurnHost ?: "null"
                )
                VaskMessengerRuntimeDiagnosticsStore.markString(
                    context,
                    "callIceConfigRelayRegion",
                    iceConfig.relayRegion ?: "null"
                )
                // autoTurn picks the ICE server list and relay region from the fetched config; the
                // region it picks is passed to onTurnRegionSelected when there is one.
                val autoSelection = autoTurn.select(iceConfig)
                // Report the TURN region selected for this call.
                autoSelection.relayRegion?.let { onTurnRegionSelected?.invoke(it) }
                // An active A/B test mode may force relay-only ICE.
                val abMode = VaskABTestMode.current(context)
                val iceServers = autoSelection.iceServers
                // An A/B mode with forceRelay replaces the server's default policy with "relay".
                val defaultPolicy = if (abMode.forceRelay) "relay" else iceConfig.defaultIceTransportPolicy
                VaskMessengerRuntimeDiagnosticsStore.mark(context, "callIceConfigHasTurnUrls", iceServers.any { s -> s.urls.any { it.startsWith("turn:", true) || it.startsWith("turns:", true) } })
                if (abMode.isActive) VaskMessengerRuntimeDiagnosticsStore.markString(context, "callAbTestMode", abMode.rawValue)
                // A relay-only policy needs turnConfigured to be true and at least one turn: or
                // turns: URL among the selected servers. For example, forced relay with only stun:
                // URLs throws call_relay_unavailable, and the catch block reports config_failed.
                if (
                    defaultPolicy == "relay" &&
                    (iceConfig.turnConfigured != true || !iceServers.any { server -> server.urls.any { it.startsWith("turn:", true) || it.startsWith("turns:", true) } })
                ) {
                    VaskMessengerRuntimeDiagnosticsStore.mark(context, "callRelayUnavailable", true)
                    throw IllegalStateException(context.getString(R.string.call_relay_unavailable).toString())
                }
                // This device takes the caller role if the local user placed the call, and the
                // callee role otherwise.
                val role = if (call.callerUserId == currentProfile().id) {
                    VaskAndroidWebRTCCallService.Role.Caller
                } else {
                    VaskAndroidWebRTCCallService.Role.Callee
                }
                val answeredFromBackground = lastCallActionState.startsWith("notification.answer")
                mainHandler.post {
                    webRTCCallService.noteAutoTurnDiagnostics(autoSelection.diagnostics)
                    // Flag calls that were answered from the notification.
                    if (answeredFromBackground) webRTCCallService.noteAnsweredFromBackground(true)
                    val result = webRTCCallService.start(
                        callId = call.id,
                        role = role,
                        iceServers = autoSelection.iceServers,
                        iceTransportPolicy = defaultPolicy,
                        productionRelayRequired = iceConfig.productionRelayRequired,
                        requestedRelayRegion = autoSelection.requestedRelayRegion,
                        relayRegion = autoSelection.relayRegion,
                        selectedTurnHost = autoSelection.selectedTurnHost,
                        muted = if (prewarm) true else callMuted.value,
                        speakerEnabled = callSpeakerEnabled.value,
                        videoEnabled = if (prewarm) false else (call.isVideo && callCameraEnabled.value),
                        prewarm = prewarm,
                        onSignal = { type, payload ->
                            sendWebRTCSignal(call.id, type, payload)
                        }
                    )
                    result
                        .onSuccess {
                            // Once WebRTC carries the audio, the PCM service is stopped.
                            callAudioService.stop()
                            if (!prewarm) {
                                callStatusRes.value = R.string.active
                            }
                            lastCallSignalingState = "webrtc.started"
                            if (!prewarm) {
                                onCallStarted?.invoke(call.id)
                            }
                            lastCallError = null
                            lastCallActionState = "webrtc.started"
                            lastCallActionError = null
                            lastCallActionCallId = call.id
                            // When the peer disconnects, the call screen closes, and endActiveCall
                            // runs only if this call is still the active one; a disconnect from an
                            // older call is only recorded.
                            webRTCCallService.onPeerDisconnected = {
                                VaskMessengerRuntimeDiagnosticsStore.mark(context, "webrtcOnPeerDisconnectedFired", true)
                                VaskMessengerRuntimeDiagnosticsStore.markString(context, "webrtcPeerDisconnectActiveCallId", activeCall.value?.id?.take(8) ?: "null")
                                VaskMessengerRuntimeDiagnosticsStore.markString(context, "webrtcPeerDisconnectCallId", call.id.take(8))
                                mainHandler.post {
                                    VaskMessengerRuntimeDiagnosticsStore.mark(context, "webrtcPeerDisconnectOnMainThread", true)
                                    // Close the call screen immediately.
                                    IncomingCallActivity.finishCurrentInstance()
                                    val activeId = activeCall.value?.id
                                    val matchesActive = activeId == call.id
                                    VaskMessengerRuntimeDiagnosticsStore.mark(context, "webrtcPeerDisconnectIdMatch", matchesActive)
                                    if (matchesActive) {
                                        VaskMessengerRuntimeDiagnosticsStore.mark(context, "webrtcPeerDisconnectCallingEndActive", true)
                                        endActiveCall()
                                    } else {
                                        VaskMessengerRuntimeDiagnosticsStore.mark(context, "webrtcPeerDisconnectSkippedEndActive", true)
                                        VaskMessengerRuntimeDiagnosticsStore.markString(context, "webrtcPeerDisconnectActiveIdMismatch", "${activeId?.take(8) ?: "null"} != ${call.id.take(8)}")
                                    }
                                }
                            }
                        }
                        .onFailure { error ->
                            lastCallSignalingState = "webrtc.failed"
                            lastCallError = error.message ?: error.javaClass.simpleName
                            lastCallActionState = "webrtc.failed"
                            lastCallActionError = lastCallError
                            webRTCCallService.noteError(lastCallError ?: "ANDROID_WEBRTC_START_FAILED")
                            callStatusRes.value = R.string.call_failed
                        }
                }
                // Posted after the start post on the same handler, so the in-flight mark clears
                // only once the start has run.
                mainHandler.post { foregroundAudioStartingForCallId = null }
                Unit
            } catch (error: Throwable) {
                mainHandler.post {
                    foregroundAudioStartingForCallId = null
                    lastCallSignalingState = "webrtc.config_failed"
                    lastCallError = error.message ?: "ANDROID_WEBRTC_CONFIG_FAILED"
                    lastCallActionState = "webrtc.config_failed"
                    lastCallActionError = lastCallError
                    webRTCCallService.noteError(lastCallError ?: "ANDROID_WEBRTC_CONFIG_FAILED")
                    callStatusRes.value = R.string.call_failed
                }
                Unit
            }
        }.start()
    }

    // Sends microphone audio as PCM chunks through sendCallAudioChunk and reports the outcome in
    // the status and diagnostics.
    private fun startPCMCallAudioFallback(call: VaskVoiceCall) {
        callAudioService.start(
            callId = call.id,
            muted = callMuted.value,
            speakerEnabled = callSpeakerEnabled.value,
            onAudioChunk = { callId, sequence, data ->
                sendCallAudioChunk(callId, sequence, data)
            }
        )
            .onSuccess {
                callStatusRes.value = R.string.active
                lastCallSignalingState = "pcm_fallback.started"
                lastCallError = null
            }
            .onFailure { error ->
                callStatusRes.value = R.string.call_failed
                lastCallSignalingState = "pcm_fallback.failed"
                lastCallError = error.message ?: error.javaClass.simpleName
            }
    }

    // Order matters here. Both snapshots are taken before the services stop, and autoTurn learns
    // from the raw WebRTC snapshot first, so its cache update sees the finished call's stats. The
    // disconnect handler is cleared before stop, so a disconnect reported while stopping does not
    // call endActiveCall.
    private fun stopForegroundCallAudio() {
        stopTranslatorAudioCapture()
        VaskCallSoundPlayer.stopLooping()
        lastStoppedAudioSnapshot = callAudioService.snapshot()
        // Feed the finished call into AutoTURN before stopping WebRTC, then keep a
        // snapshot extended with the AutoTURN diagnostics.
        val rawWebRTCSnapshot = webRTCCallService.snapshot()
        autoTurn.updateAfterCall(rawWebRTCSnapshot)
        val autoSnapshot = autoTurn.diagnostics()
        webRTCCallService.noteAutoTurnDiagnostics(autoSnapshot)
        lastStoppedWebRTCSnapshot = rawWebRTCSnapshot.copy(
            androidAutoTurnEnabled = autoSnapshot.enabled,
            androidAutoTurnUseCache = autoSnapshot.useCache,
            androidTurnCacheRegion = autoSnapshot.cacheRegion,
            androidTurnFallbackRegion = autoSnapshot.fallbackRegion,
            androidTurnSelectionSource = autoSnapshot.selectionSource,
            androidAutoTurnUsedCache = autoSnapshot.usedCache,
            androidSelectedRelayRegion = autoSnapshot.selectedRegion,
            selectedCandidateProtocol = rawWebRTCSnapshot.selectedCandidateProtocol,
            androidTurnCacheUpdated = autoSnapshot.cacheUpdated,
            androidTurnCacheInvalidated = autoSnapshot.cacheInvalidated,
            androidTurnSelectionError = autoSnapshot.selectionError,
            androidAutoTurnRttUsMs = autoSnapshot.rttUsMs,
            androidAutoTurnRttEuMs = autoSnapshot.rttEuMs
        )
        // Cleared first so a disconnect callback from the old session cannot end a later call.
        webRTCCallService.onPeerDisconnected = null
        webRTCCallService.stop()
        callAudioService.stop()
        foregroundAudioStartingForCallId = null
    }

    // Fetches the ICE config for the call in the background.
    private fun prefetchIceConfigForIncoming(call: VaskVoiceCall) {
        // The previous prefetch is cleared first so a config for another call is not left behind.
        // A failed fetch leaves both fields null.
        prefetchedIceConfig = null
        prefetchedIceConfigCallId = null
        val token = tokenProvider() ?: return
        Thread {
            runCatching {
                prefetchedIceConfig = fetchCallIceConfig(token, callId = call.id)
                prefetchedIceConfigCallId = call.id
                Log.d("VaskCallController", "early_setup: config prefetched for callId=${call.id.take(8)}")
            }
        }.start()
    }

    // Requests the A/B test region, else the debug-forced region if non-empty, else "auto". It
    // updates autoDiagnosticsEnabled as a side effect and passes repository exceptions on to the
    // caller.
    internal fun fetchCallIceConfig(token: String, callId: String? = null): VaskWebRTCCallIceConfig {
        // An A/B override or the debug-forced region pins the relay region; otherwise "auto".
        val relayRegion = VaskABTestMode.current(context).relayRegion
            ?: autoTurn.debugForcedRegion.takeIf { it.isNotEmpty() }
        val config = callRepository.fetchIceConfig(token, mode = relayRegion ?: "auto", callId = callId)
        autoDiagnosticsEnabled = config.autoDiagnosticsEnabled
        return config
    }

    // Pins the active call's relay to the given region using freshly fetched credentials.
    fun switchCallRelayRegion(region: String) {
        val call = activeCall.value ?: return
        val token = tokenProvider() ?: return
        Thread {
            runCatching {
                val config = callRepository.fetchIceConfig(token, mode = region, callId = call.id)
                // The server's region wins when it is non-blank; otherwise the requested region is
                // used. Asking for region X when the response has a blank relayRegion pins X.
                val effectiveRegion = config.relayRegion?.takeIf { it.isNotBlank() } ?: region
                webRTCCallService.noteRelayRegion(effectiveRegion)
                webRTCCallService.applyPinnedRegion(effectiveRegion, config.iceServers, true)
            }.onFailure { error ->
                lastCallError = "relay_switch:${error.message}"
            }
        }.start()
    }

    // Reports the TURN RTT now and then every five minutes; reportTurnRttNow()
    // sends at most once per minute.
    fun scheduleTurnRttReporting() {
        // Each call tries an immediate report, subject to the one-minute gap; the loop thread is
        // created only on the first call.
        reportTurnRttNow()
        if (turnRttReportLoopStarted) return
        turnRttReportLoopStarted = true
        // A daemon thread, so it does not keep the process alive. It stops only when interrupted,
        // and nothing in this class interrupts it.
        Thread {
            while (true) {
                try {
                    Thread.sleep(TURN_RTT_REPORT_INTERVAL_MS)
                } catch (_: InterruptedException) {
                    return@Thread
                }
                reportTurnRttNow()
            }
        }.apply { isDaemon = true }.start()
    }

    private fun reportTurnRttNow() {
        val now = System.currentTimeMillis()
        // The timestamp is taken before the token check and the probe, so a missing token or
        // failed report still uses up the minute. Calls at 0 s and 30 s send one report; a call at
        // 61 s sends another.
        if (now - lastTurnRttReportAtMs < TURN_RTT_REPORT_MIN_GAP_MS) return
        lastTurnRttReportAtMs = now
        val token = tokenProvider() ?: return
        Thread {
            try {
                val rtt = autoTurn.probeKnownHostsRtt()
                callRepository.reportTurnRtt(token, rtt)
                Log.d("VaskCallController", "turn RTT report sent: $rtt")
            } catch (e: Throwable) {
                Log.w("VaskCallController", "turn RTT report failed: ${e.message}")
            }
        }.start()
    }

    // Does nothing when neither an incoming nor an active call is set, so repeated cleanups for
    // one call are harmless. It is the shared local teardown for hangup, both no-answer timeouts,
    // poll results, server verification and stale-call 409s. It suppresses the id, stops timers
    // and ringtones, marks the notification ended, stops media, and reports "cleanup_" plus the
    // reason.
    private fun cleanupCallLocally(callId: String, reason: String) {
        if (activeCall.value == null && incomingCall.value == null) return
        suppressedIncomingCallIds.add(callId)
        cancelOutgoingCallAcceptPolling()
        cancelIncomingCallRingDeadline()
        VaskCallSoundPlayer.stopLooping()
        VaskCallSoundPlayer.playOneShot(context, R.raw.vask_call_ended, 0.34f)
        translatorController.onCallEnded()
        incomingCall.value = null
        activeCall.value = null
        IncomingCallActivity.finishCurrentInstance()
        VaskMessengerNotifications.markIncomingCallHandled(context, callId, "ended")
        VaskMessengerNotifications.cancelIncomingCall(context, callId)
        VaskMessengerRuntimeDiagnosticsStore.mark(context, "cleanupCallLocally:$reason")
        stopForegroundCallAudio()
        callStatusRes.value = R.string.call_ended
        lastCallSignalingState = "cleanup.$reason"
        // A cleanup resets the 409 streak, so the next call starts counting from zero.
        consecutive409Counter = 0
        onCallConcluded?.invoke(callId, "cleanup_$reason")
    }

    /**
     * Fetches the authoritative call state from the server and cleans the call up
     * locally if the server reports it as ended, missed, declined or failed.
     */
    fun verifyActiveCallWithServer() {
        val currentCall = activeCall.value ?: return
        val token = tokenProvider() ?: return
        Thread {
            val serverCall = runCatching { callRepository.fetchCall(token, currentCall.id) }.getOrNull()
            // A failed fetch changes nothing and keeps the call.
            if (serverCall == null) return@Thread
            val terminalStatuses = setOf("ended", "missed", "declined", "failed")
            // The enum name is lowercased for the comparison, so Missed becomes "missed".
            val serverStatus = serverCall.status.name.lowercase()
            if (serverStatus in terminalStatuses) {
                mainHandler.post {
                    cleanupCallLocally(currentCall.id, reason = "reconnect_verify.$serverStatus")
                }
            }
        }.start()
    }

    // Sends the signal on a background thread without waiting. A 409 triggers cleanup on the first
    // failure and on the third and later in a row, but not on the second, so 409, 409, 409 gives
    // cleanup, nothing, cleanup. Any success or other error resets the streak.
    private fun sendWebRTCSignal(
        callId: String,
        type: String,
        payload: VaskWebRTCSignalPayload
    ) {
        val token = tokenProvider() ?: run {
            lastCallError = "android_webrtc_signal_session_expired"
            return
        }
        Thread {
            runCatching { callRepository.sendSignal(token, callId, type, payload) }
                .onSuccess { consecutive409Counter = 0 }
                .onFailure { error ->
                    val status = (error as? VaskHttpException)?.statusCode
                    lastCallSignalingState = "webrtc.signal_send_failed"
                    val errorText = status?.let { "http_$it" }
                        ?: (error.message ?: error.javaClass.simpleName)
                    lastCallError = errorText
                    webRTCCallService.noteError(
                        "ANDROID_WEBRTC_SIGNAL_SEND_FAILED:$errorText"
                    )
                    when {
                        status == 409 -> {
                            consecutive409Counter++
                            webRTCCallService.noteError("signal_send.call_not_active_409")
                            val shouldCleanup = consecutive409Counter == 1 || consecutive409Counter >= 3
                            if (shouldCleanup) {
                                mainHandler.post {
                                    cleanupCallLocally(callId, reason = "signal_send.409_stale_call")
                                }
                            }
                        }
                        else -> consecutive409Counter = 0
                    }
                }
        }.start()
    }

    // Uses the diagnostic snapshot for the selected call; any exception counts as not sharing.
    internal fun screenSharingActive(): Boolean =
        runCatching { webRTCSnapshotForDiagnostics(selectedCallForDiagnostics()).screenSharing }.getOrDefault(false)

    // Drops a frame when the socket is down, when it is not for the active call, or when it is
    // empty. The envelope uses the same encoding, sample rate and channel count that
    // handleRealtimeCallAudio requires on receipt.
    internal fun sendCallAudioChunk(callId: String, sequence: Long, data: ByteArray) {
        if (!realtimeConnected()) {
            lastCallError = "websocket_not_connected"
            return
        }
        val call = activeCall.value
        if (call?.id != callId || data.isEmpty()) {
            lastCallError = "audio_frame_not_active_or_empty"
            return
        }
        val envelope = JSONObject()
            .put("eventType", "call.audio.chunk")
            .put(
                "payload",
                JSONObject()
                    .put("callId", callId)
                    .put("sequence", sequence)
                    .put("encoding", "pcm16le")
                    .put("sampleRate", 16_000)
                    .put("channels", 1)
                    .put("data", Base64.encodeToString(data, Base64.NO_WRAP))
            )
            .toString()
        val sent = sendRealtime(envelope)
        if (!sent) {
            lastCallError = "websocket_send_failed"
        }
    }

    // Computes the clock offset once per call id, on the first Active copy that has startedAt. A
    // server start at 1,000,000 ms seen locally at 1,002,500 ms gives -2,500. An unparseable
    // startedAt gives 0 and leaves the offset unchanged, but the id is still recorded, so it is
    // not tried again.
    private fun upsertCall(call: VaskVoiceCall) {
        val callJson = call.startedAt
        if (call.status == VaskVoiceCallStatus.Active && callJson != null && serverClockOffsetCallId != call.id) {
            serverClockOffsetCallId = call.id
            val serverStartMs = runCatching { Instant.parse(callJson).toEpochMilli() }.getOrDefault(0L)
            if (serverStartMs > 0L) {
                serverClockOffsetMs = serverStartMs - System.currentTimeMillis()
            }
        }
        lastKnownCall.value = call
        callHistoryController.upsertCall(call)
    }

    // Polls every 2 s while the outgoing call still rings here. Active switches to the active call
    // and starts audio; a terminal status cleans up locally; anything else counts toward the 60 s
    // limit, checked after each poll, after which the call ends as unanswered. The main-thread
    // posts check cancellation again because a realtime event may have handled the call meanwhile.
    private fun startOutgoingCallAcceptPolling(call: VaskVoiceCall) {
        cancelOutgoingCallAcceptPolling()
        outgoingCallPollCancelled = false
        val startMs = System.currentTimeMillis()
        outgoingCallPollThread = Thread {
            while (!outgoingCallPollCancelled) {
                try {
                    Thread.sleep(2000)
                } catch (_: InterruptedException) {
                    break
                }
                if (outgoingCallPollCancelled) break
                // The loop ends without a token, or once the local call is gone, has changed, or
                // is no longer ringing.
                val token = tokenProvider() ?: break
                val current = activeCall.value
                if (current == null || current.id != call.id || current.status != VaskVoiceCallStatus.Ringing) break
                // A failed fetch gives null and falls to the timeout branch, so network errors
                // still count toward the 60 s limit.
                val fetched = runCatching { callRepository.fetchCall(token, call.id) }.getOrNull()
                if (outgoingCallPollCancelled) break
                when (fetched?.status) {
                    VaskVoiceCallStatus.Active -> {
                        mainHandler.post {
                            if (outgoingCallPollCancelled) return@post
                            val s = activeCall.value
                            if (s != null && s.id == call.id && s.status == VaskVoiceCallStatus.Ringing) {
                                cancelOutgoingCallAcceptPolling()
                                VaskCallSoundPlayer.stopLooping()
                                VaskCallSoundPlayer.playOneShot(context, R.raw.vask_call_connected, 0.38f)
                                activeCall.value = fetched
                                callStatusRes.value = R.string.active
                                lastCallSignalingState = "poll.accepted"
                                upsertCall(fetched)
                                startForegroundCallAudio(fetched)
                            }
                        }
                        break
                    }
                    VaskVoiceCallStatus.Declined, VaskVoiceCallStatus.Ended,
                    VaskVoiceCallStatus.Failed, VaskVoiceCallStatus.Missed -> {
                        val reason = fetched.status.name.lowercase()
                        mainHandler.post {
                            if (outgoingCallPollCancelled) return@post
                            cleanupCallLocally(call.id, "poll_$reason")
                        }
                        break
                    }
                    else -> {
                        val elapsed = System.currentTimeMillis() - startMs
                        if (elapsed >= OUTGOING_RING_TIMEOUT_MS) {
                            mainHandler.post { endUnansweredOutgoingCall(call) }
                            break
                        }
                    }
                }
            }
        }
        outgoingCallPollThread!!.start()
    }

    // Acts only while this call is still active. The server end request runs without waiting, and
    // local cleanup happens whatever it returns.
    private fun endUnansweredOutgoingCall(call: VaskVoiceCall) {
        val current = activeCall.value
        if (current?.id != call.id) return
        cancelOutgoingCallAcceptPolling()
        val token = tokenProvider()
        if (token != null) {
            Thread {
                runCatching { callRepository.endCall(token, call.id) }
                    .onFailure { error -> Log.w("VaskCallController", "no-answer end failed: ${error.message}") }
            }.start()
        }
        lastCallSignalingState = "poll.no_answer_timeout"
        cleanupCallLocally(call.id, reason = "no_answer")
    }

    // The flag plus the interrupt wakes a sleeping poll thread; a fetch already running finishes
    // first, and the flag check after it ends the loop.
    private fun cancelOutgoingCallAcceptPolling() {
        outgoingCallPollCancelled = true
        outgoingCallPollThread?.interrupt()
        outgoingCallPollThread = null
    }

    // After 60 s on the main thread, if the same call is still incoming, it is ended on the server
    // and cleaned up locally. The deadline is removed on accept, decline, the accepted event and
    // any local cleanup.
    private fun startIncomingCallRingDeadline(call: VaskVoiceCall) {
        cancelIncomingCallRingDeadline()
        val deadline = Runnable {
            incomingRingDeadline = null
            val current = incomingCall.value
            if (current?.id != call.id) return@Runnable
            lastCallSignalingState = "incoming.no_answer_timeout"
            val token = tokenProvider()
            if (token != null) {
                Thread {
                    runCatching { callRepository.endCall(token, call.id) }
                        .onFailure { error -> Log.w("VaskCallController", "incoming no-answer end failed: ${error.message}") }
                }.start()
            }
            cleanupCallLocally(call.id, reason = "incoming_no_answer")
        }
        incomingRingDeadline = deadline
        mainHandler.postDelayed(deadline, INCOMING_RING_TIMEOUT_MS)
    }

    private fun cancelIncomingCallRingDeadline() {
        incomingRingDeadline?.let { mainHandler.removeCallbacks(it) }
        incomingRingDeadline = null
    }

    // While the translator runs, the microphone goes out as PCM frames over the realtime socket
    // (the WebRTC microphone is off), gated by push-to-translate in the audio service.
    private fun startTranslatorAudioCapture(callId: String) {
        // The flag is set only when capture actually starts, so a failed start can be retried on
        // the next translator start.
        if (translatorAudioCaptureActive) return
        callAudioService.start(
            callId = callId,
            muted = false,
            speakerEnabled = callSpeakerEnabled.value,
            onAudioChunk = { id, sequence, data -> sendCallAudioChunk(id, sequence, data) }
        )
            .onSuccess { translatorAudioCaptureActive = true }
            .onFailure { error -> lastCallError = "translator_capture_failed:${error.message ?: error.javaClass.simpleName}" }
    }

    private fun stopTranslatorAudioCapture() {
        if (!translatorAudioCaptureActive) return
        // The flag is cleared before the service stops, so re-entering this method does nothing.
        translatorAudioCaptureActive = false
        callAudioService.stop()
    }

    // Last end and decline request per call, used for the 5,000 ms duplicate window. clear() does
    // not reset them.
    private var endRequestCallId: String? = null
    private var endRequestAtMs: Long = 0L
    private var declineRequestCallId: String? = null
    private var declineRequestAtMs: Long = 0L

    private companion object {
        const val OUTGOING_RING_TIMEOUT_MS = 60_000L
        const val INCOMING_RING_TIMEOUT_MS = 60_000L
        const val END_DEDUP_WINDOW_MS = 5_000L
    }
}
