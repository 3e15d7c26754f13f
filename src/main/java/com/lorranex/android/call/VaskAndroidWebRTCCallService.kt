/*
 * Runs one WebRTC call at a time. start() tears down any earlier call, resets per-call state, sets
 * up audio routing and focus, a foreground service and a wake lock, and builds a unified-plan peer
 * connection. It then adds local audio (and camera video when policy allows), replays queued
 * remote signals, and creates an offer when acting as caller. The peer connection observer writes
 * signaling, ICE and connection states into volatile fields, forwards local ICE candidates through
 * onSignal, captures remote tracks, and schedules ICE restarts or the onPeerDisconnected callback.
 * Camera work runs on one background thread and is checked against an epoch counter that stop()
 * bumps, so stale results are dropped. stop() latches the call outcome, cancels timers, disposes
 * media and snapshots traffic counters.
 */
package com.lorranex.android.call

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log

import androidx.core.content.ContextCompat

import com.lorranex.android.diagnostics.VaskMessengerRuntimeDiagnosticsStore

import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RendererCommon
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Holds all state for the current call in fields that start() resets and stop() clears. The
 * Context is used for system services, permission checks, the call foreground service and the
 * diagnostics store.
 */
class VaskAndroidWebRTCCallService(internal val context: Context) {
    /**
     * Caller makes the first offer at the end of start(), while Callee only waits for a remote
     * offer. deriveCurrentCallOutcome maps these values onto VaskSignalingCore.CallRole.
     */
    enum class Role { Caller, Callee }

    internal val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    internal val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    /**
     * acquireCallWakeLock() is called during start() and releaseWakeLock() during stop().
     */
    internal var wakeLock: PowerManager.WakeLock? = null
    /**
     * The main-looper handler runs the checkpoint timers, the disconnect grace timer, focus
     * re-requests and late video attach. It also removes those callbacks again in stop().
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One EGL context per service instance, shared by the video encoder and decoder factories, the
     * camera SurfaceTextureHelper and every renderer init. It lives across calls.
     */
    internal val eglBase = EglBase.create()
    val breadcrumbs = VaskWebRTCBreadcrumbRecorder(context)
    /**
     * Created lazily by ensureFactory() and reused by later calls, since stop() never disposes it.
     * It is volatile so the unlocked fast path in ensureFactory() sees a fully built instance.
     */
    @Volatile private var factory: PeerConnectionFactory? = null
    private val factoryLock = Any()
    /**
     * Non-null only between the peer connection creation in start() and stop(). Together with
     * activeCallId it decides whether start() may reuse the current call.
     */
    @Volatile internal var peerConnection: PeerConnection? = null
    internal var localAudioTrack: AudioTrack? = null
    private var audioSource: AudioSource? = null
    /**
     * The local camera objects are written on the camera thread and read on the main thread, hence
     * volatile. They are only valid while trackEpoch equals cameraEpoch.
     */
    @Volatile internal var localVideoTrack: VideoTrack? = null
    @Volatile private var videoSource: VideoSource? = null
    @Volatile private var cameraCapturer: CameraVideoCapturer? = null
    @Volatile private var surfaceTextureHelper: SurfaceTextureHelper? = null
    internal var localRenderer: SurfaceViewRenderer? = null
    internal var remoteRenderer: SurfaceViewRenderer? = null
    /**
     * Set inside start()'s reset block and cleared by stop(). The focus listener counts a call as
     * active only when this and peerConnection are both non-null.
     */
    @Volatile internal var activeCallId: String? = null
    internal var activeRole: Role? = null
    internal var onSignal: ((String, VaskWebRTCSignalPayload) -> Unit)? = null
    /**
     * Remote signals waiting for a peer connection. start() keeps them across its own stop() call
     * so that signals received before the call starts are replayed by flushPendingRemoteSignals().
     */
    internal val pendingRemoteSignals = mutableListOf<Pair<String, VaskWebRTCSignalPayload>>()
    /**
     * The four state strings hold lowercase WebRTC enum names as reported by the observer. start()
     * sets them to stable/new and stop() sets them to closed.
     */
    @Volatile internal var signalingState: String = "stable"
    @Volatile internal var iceGatheringState: String = "new"
    @Volatile internal var iceConnectionState: String = "new"
    @Volatile internal var peerConnectionState: String = "new"
    /**
     * Stamped when the peer connection reports connecting and zeroed on connected, as well as in
     * start() and stop().
     */
    @Volatile private var connectingSinceMs: Long = 0L
    @Volatile internal var remoteAudioTrackReceived = false
    @Volatile internal var remoteDescriptionApplied = false
    /**
     * Counts applied remote answers. In onLocalVideoTrackReady, a zero here with answerSent false
     * means no SDP exchange has finished yet, so video attach is deferred.
     */
    @Volatile internal var appliedRemoteAnswerCount = 0
    /**
     * Set by stop() only when a call was active and cleared by start(). A late camera enable or
     * late video attach does nothing once this is true.
     */
    @Volatile internal var callEnded = false
    internal var iceRestartAttempts = 0
    /**
     * An ICE FAILED state after a prior connection schedules a restart only while
     * iceRestartAttempts is below this limit. Once the limit is reached, the peer-disconnect grace
     * also shrinks to 6 seconds.
     */
    internal val ICE_RESTART_MAX_ATTEMPTS = 3
    @Volatile internal var reconnecting = false
    /**
     * True after the first ICE CONNECTED of this call. DISCONNECTED and FAILED react with restarts
     * or the disconnect callback only when this is set, so failures before the first connection
     * are handled differently.
     */
    @Volatile internal var wasIceConnected = false
    internal var iceRestartScheduled = false
    @Volatile internal var initialIceCheckScheduled = false
    internal var initialIceCheckRunnable: Runnable? = null
    internal var iceRestartRunnable: Runnable? = null
    internal val ICE_RESTART_DELAY_MS = 5_000L
    internal val ICE_INITIAL_CHECK_DELAY_MS = 12_000L
    /**
     * Delay between a DISCONNECTED peer state and onPeerDisconnected. It is used unless restarts
     * are exhausted and no reconnect is running; a return to CONNECTED within the delay cancels
     * the callback.
     */
    private val PEER_DISCONNECT_RESTART_GRACE_MS = 15_000L
    private var peerDisconnectGraceRunnable: Runnable? = null
    /**
     * One-shot diagnostic timers posted by start() at 5, 10 and 15 seconds. They are kept so
     * stop() can remove them, and the 15-second watchdog is also removed on CONNECTED.
     */
    private var checkpoint5sRunnable: Runnable? = null
    private var checkpoint10sRunnable: Runnable? = null
    private var connectionWatchdogRunnable: Runnable? = null
    /**
     * The base for the elapsed milliseconds in breadcrumbs. It also starts the 5-second self-steal
     * window in the focus listener when no self steal has been recorded yet.
     */
    internal var callStartTimeMs: Long = 0L
    @Volatile internal var videoEnabled = false
    @Volatile internal var remoteVideoTrackReceived = false
    @Volatile internal var firstRemoteFrameReceived = false
    @Volatile internal var remoteOfferHasVideo = false
    @Volatile internal var videoTrackAddedToPeer = false
    /**
     * Set when onLocalVideoTrackReady had to defer. onSignalingChange retries the attach on the
     * next STABLE state while it is set.
     */
    private var videoAttachWaitStable = false

    /**
     * These three latches are cleared by start() before each new call.
     */
    @Volatile internal var videoTrackAddedAtOffer: Boolean? = null
    @Volatile internal var answerVideoSectionsLatch: String? = null
    @Volatile internal var videoTransceiverDirsAtAnswerLatch: String? = null
    @Volatile internal var screenShareAutoSpeakerEnabled = false
    @Volatile internal var selectedCandidateType: String? = null
    @Volatile internal var selectedCandidateProtocol: String? = null
    /**
     * Round-trip time bookkeeping. The sum divided by the sample count gives a mean; all five are
     * reset in start().
     */
    @Volatile internal var rttMsCurrent: Double? = null
    @Volatile internal var rttMinMs: Double? = null
    @Volatile internal var rttMaxMs: Double? = null
    @Volatile internal var rttSumMs = 0.0
    @Volatile internal var rttSampleCount = 0L
    @Volatile internal var audioJitterMs: Double? = null
    /**
     * The traffic counters stay null until a stats sample fills them. stop() copies ten of them
     * into lastCallStatsSnapshot and then nulls them again.
     */
    @Volatile internal var audioPacketsLost: Long? = null
    @Volatile internal var outboundAudioPacketsSent: Long? = null
    @Volatile internal var inboundAudioPacketsReceived: Long? = null
    @Volatile internal var outboundAudioBytesSent: Long? = null
    @Volatile internal var inboundAudioBytesReceived: Long? = null
    @Volatile internal var outboundVideoPacketsSent: Long? = null
    @Volatile internal var inboundVideoPacketsReceived: Long? = null
    @Volatile internal var outboundVideoBytesSent: Long? = null
    @Volatile internal var inboundVideoBytesReceived: Long? = null
    @Volatile internal var outboundVideoFramesEncoded: Long? = null
    @Volatile internal var inboundVideoFramesDecoded: Long? = null
    @Volatile internal var remoteVideoTimeoutFired = false
    @Volatile internal var screenShareOutboundFramesEncoded: Long? = null
    @Volatile internal var screenShareOutboundPacketsSent: Long? = null
    @Volatile internal var screenShareOutboundBytesSent: Long? = null
    @Volatile internal var statsPollCount: Long = 0L

    /**
     * Rewritten by every stop() from the counters held at that moment. This includes the stop()
     * that start() runs before building a new call.
     */
    @Volatile var lastCallStatsSnapshot: LastCallStats? = null

    internal var statsPollRunnable: Runnable? = null
    val eglBaseContext: EglBase.Context get() = eglBase.eglBaseContext
    /**
     * Invoked when the disconnect grace expires, when the connection reaches CLOSED, and when ICE
     * fails after an earlier connection with no restarts left.
     */
    var onPeerDisconnected: (() -> Unit)? = null

    @Volatile internal var audioFocusGranted = false
    /**
     * Captured from onAddStream or onTrack. setRemoteAudioMuted, duckRemoteAudio and
     * restoreRemoteAudio do nothing while it is null.
     */
    private var remoteAudioTrack: AudioTrack? = null
    /**
     * The reacquire counters throttle focus re-requests. All of them except lastSelfStealAtMs are
     * reset when focus is restored.
     */
    @Volatile internal var audioFocusReacquireAttempts: Int = 0
    @Volatile internal var lastAudioFocusReacquireAtMs: Long = 0L
    @Volatile internal var lastSelfStealAtMs: Long = 0L
    @Volatile internal var selfStealReacquireCount: Int = 0
    internal var audioFocusRequest: AudioFocusRequest? = null
    /**
     * Translates platform focus codes into VaskSignalingCore events and lets
     * decideAudioFocusReaction choose the reaction. Unknown codes are only recorded in a
     * breadcrumb and the log, as unknown_<code>.
     */
    internal val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        val elapsed = System.currentTimeMillis() - callStartTimeMs
        val event = when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN                -> VaskSignalingCore.AudioFocusEvent.GAIN
            AudioManager.AUDIOFOCUS_LOSS                -> VaskSignalingCore.AudioFocusEvent.LOSS
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT      -> VaskSignalingCore.AudioFocusEvent.LOSS_TRANSIENT
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> VaskSignalingCore.AudioFocusEvent.LOSS_TRANSIENT_CAN_DUCK
            else                                        -> null
        }
        val eventName = event?.name?.lowercase() ?: "unknown_$focusChange"
        breadcrumbs.mark("audio_focus.${eventName}_at_${elapsed}ms")
        Log.d("VaskWebRTC", "audioFocusChange=$focusChange ($eventName)")
        if (event == null) return@OnAudioFocusChangeListener
        // Outside a call, isInCall is false and so isSelfSteal is also false.
        val isInCall = activeCallId != null && peerConnection != null
        val now = System.currentTimeMillis()
        // The self-steal window opens at the last recorded self steal, or at call start when there
        // is none, and lasts 5 seconds. Example: a call started at t=0 losing focus at t=3000
        // counts as a self steal; at t=7000 with no earlier self steal it does not.
        val selfWindowStart = if (lastSelfStealAtMs > 0L) lastSelfStealAtMs else callStartTimeMs
        val isSelfSteal = isInCall && (now < (selfWindowStart + 5_000L))
        // The reaction depends on the event, the in-call flag, the external reacquire attempts so
        // far and the self-steal flag.
        val reaction = VaskSignalingCore.decideAudioFocusReaction(
            event,
            isInCall,
            audioFocusReacquireAttempts,
            5,
            isSelfSteal,
        )
        when (reaction) {
            VaskSignalingCore.AudioFocusReaction.RESTORE_AUDIO -> {
                // Regaining focus also re-enables the local audio track, even if it had been
                // muted.
                audioFocusGranted = true
                // Focus regained: reset the reacquire backoff counters.
                audioFocusReacquireAttempts = 0
                selfStealReacquireCount = 0
                lastAudioFocusReacquireAtMs = 0L
                localAudioTrack?.setEnabled(true)
            }
            VaskSignalingCore.AudioFocusReaction.REACQUIRE_KEEP_AUDIO -> {
                // The mic track is turned back on before the throttle check, so it is enabled even
                // when the re-request itself is skipped.
                localAudioTrack?.setEnabled(true)
                // This elapsed shadows the outer one and measures time since the last re-request.
                // It is huge while lastAudioFocusReacquireAtMs is 0, so the first re-request
                // passes.
                val elapsed = now - lastAudioFocusReacquireAtMs
                // Re-requests closer than 1000 ms apart are dropped, and self steals stop after 8.
                // Example: last re-request at 10_000 and a new loss at 10_600 gives elapsed 600,
                // so nothing is re-requested.
                if (elapsed < 1_000L || (isSelfSteal && selfStealReacquireCount >= 8)) return@OnAudioFocusChangeListener
                // Only count external steals toward the bail attempts.
                if (!isSelfSteal) audioFocusReacquireAttempts++
                if (isSelfSteal) {
                    // A self steal moves the window start, so a steady stream of self steals keeps
                    // extending it in 5-second steps until the count of 8 is reached.
                    lastSelfStealAtMs = now
                    selfStealReacquireCount++
                }
                lastAudioFocusReacquireAtMs = now
                breadcrumbs.mark(if (isSelfSteal) "audio_focus.reacquire_self_$audioFocusReacquireAttempts" else "audio_focus.reacquire_$audioFocusReacquireAttempts")
                Log.w("VaskWebRTC", "AudioFocus lost mid-call — re-requesting (self=$isSelfSteal attempt $audioFocusReacquireAttempts selfSteals=$selfStealReacquireCount)")
                // The focus request is posted to the main looper rather than made inside the
                // listener.
                mainHandler.post { requestCallAudioFocus(true) }
            }
            VaskSignalingCore.AudioFocusReaction.KEEP_AUDIO -> {
                // Temporary loss marks focus as not granted but leaves the local track and the
                // peer connection untouched.
                audioFocusGranted = false
                Log.w("VaskWebRTC", "AudioFocus lost temporarily — holding track")
            }
            VaskSignalingCore.AudioFocusReaction.DUCK_KEEP_AUDIO -> {}
            VaskSignalingCore.AudioFocusReaction.RELEASE -> {
                audioFocusGranted = false
                // Permanent loss only records lastError; the call and its tracks keep running.
                lastError = "AUDIO_FOCUS_LOST"
                Log.w("VaskWebRTC", "AudioFocus lost permanently")
            }
        }
    }

    /**
     * A single daemon thread runs every camera init and the camera half of stop(). Because tasks
     * run in queue order, a disposal queued by stop() finishes before any init queued after it.
     */
    private val cameraExecutor = Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "vask-camera-init").apply { isDaemon = true } }

    /**
     * Bumped by stop(). Camera work carries the epoch it started under and throws its result away
     * once this value has moved on.
     */
    private val cameraEpoch = AtomicInteger(0)

    /**
     * The epoch under which localVideoTrack was built, or -1 when there is none. A track counts as
     * usable only while this equals cameraEpoch.
     */
    @Volatile private var trackEpoch: Int = -1

    /**
     * The epoch of the camera init that is queued or running, or -1 when idle. startCallPreview
     * uses compare-and-set on it so one epoch queues at most one init.
     */
    private val cameraInitEpoch = AtomicInteger(-1)

    /**
     * An identity-based set, so each renderer object is initialised once no matter how its equals
     * behaves. Entries are never removed.
     */
    private val initializedRenderers: MutableSet<SurfaceViewRenderer> =
        Collections.newSetFromMap(IdentityHashMap())

    @Volatile internal var screenSharing = false
    @Volatile internal var screenSharePermissionState: String = "not_started"
    @Volatile internal var screenShareProjectionStarted = false
    internal var screenVideoTrack: VideoTrack? = null
    internal var screenVideoSource: VideoSource? = null
    internal var screenSurfaceTextureHelper: SurfaceTextureHelper? = null
    internal var screenCapturer: ScreenCapturerAndroid? = null
    internal var screenVideoSender: RtpSender? = null
    internal var screenVideoTransceiver: RtpTransceiver? = null
    internal var remoteScreenTransceiver: RtpTransceiver? = null
    internal var remoteVideoTrack: VideoTrack? = null
    /**
     * The remote frame counters are written by the monitor sink on each frame and reset whenever a
     * new remote video track arrives.
     */
    @Volatile internal var remoteFrameCount: Long = 0L
    @Volatile internal var remoteLastFrameAtMs: Long = 0L
    internal var remoteFrameMonitorSink: VideoSink? = null
    internal var remoteFrameStallCount: Int = 0
    internal var remoteFrameRecoveryAttempts: Int = 0

    @Volatile internal var screenShareFrameCount: Long = 0L
    @Volatile internal var screenShareFirstFrameAtMs: Long? = null
    @Volatile internal var screenShareLastFrameAtMs: Long? = null
    @Volatile internal var screenShareLastError: String? = null
    /**
     * The speakerphone flag and audio mode seen before screen sharing began.
     */
    internal var screenSharePreviousSpeakerphoneOn: Boolean = false
    internal var screenSharePreviousAudioMode: Int = AudioManager.MODE_NORMAL
    @Volatile internal var screenShareAudioRouteBefore: String? = null
    @Volatile internal var screenShareAudioRouteDuring: String? = null
    @Volatile internal var screenShareAudioRouteAfter: String? = null
    @Volatile internal var screenShareAudioRouteUserChangedDuringShare: Boolean = false
    @Volatile internal var screenShareAudioRouteRestoreResult: String = "not_needed"
    @Volatile internal var screenShareForegroundServiceStarted: Boolean = false
    @Volatile internal var screenShareForegroundServiceType: String = "none"
    @Volatile internal var screenShareForegroundServiceError: String? = null

    @Volatile internal var screenShareProjectionErrorCode: String? = null

    @Volatile internal var lastCallOutcomeWire: String? = null

    @Volatile internal var lastCallOutcomeReasonWire: String? = null

    /**
     * Every local candidate sent through onSignal is also kept here. The list is cleared in both
     * start() and stop().
     */
    internal val localIceCandidatePayloads = mutableListOf<VaskWebRTCSignalPayload>()
    internal val offerResendRunnables = mutableListOf<Runnable>()
    internal var lastLocalOfferPayload: VaskWebRTCSignalPayload? = null

    @Volatile
    internal var answerSent = false
    /**
     * Reset to false in stop() together with answerSent.
     */
    internal val answerInFlight = AtomicBoolean(false)

    /**
     * Sampled from PowerManager in start() after the wake lock is taken; it is only logged.
     */
    @Volatile private var dozeModeActiveDuringAnswer: Boolean? = null

    @Volatile private var answeredFromBackground: Boolean = false

    /** Non-null while a prewarmed call runs with playout and recording suppressed,
     *  until promotePrewarmedAudio() enables them. */
    @Volatile internal var prewarmCallId: String? = null
    /**
     * Reset in stop() alongside prewarmCallId.
     */
    @Volatile internal var audioRecordingEscalated = false
    @Volatile internal var currentRelayRegion: String? = null

    /** Reset at the beginning of start(). */
    @Volatile
    internal var regionPinRecreateInProgress: Boolean = false

    /**
     * Returns success for an idempotent reuse or a completed setup. If setup throws inside
     * runCatching, the message lands in lastError, stop() runs and the failure is returned. The
     * prewarm flag creates the connection with playout and recording off until
     * promotePrewarmedAudio().
     */
    fun start(callId: String, role: Role, iceServers: List<VaskWebRTCIceServer>, iceTransportPolicy: String, productionRelayRequired: Boolean, requestedRelayRegion: String?, relayRegion: String?, selectedTurnHost: String?, muted: Boolean, speakerEnabled: Boolean, videoEnabled: Boolean, prewarm: Boolean = false, onSignal: (type: String, payload: VaskWebRTCSignalPayload) -> Unit): Result<Unit> {
        // Video counts only if requested and allowed by policy. Example: videoEnabled=true with
        // negotiation disabled gives false here, and fallbackReason later records the negotiation
        // reason.
        val effectiveVideo = videoEnabled && VaskAndroidVideoCallPolicy.webRtcVideoNegotiationEnabled
        breadcrumbs.mark("start.request video=$videoEnabled effective=$effectiveVideo")
        val startCallTimeMs = System.currentTimeMillis()
        // Set before the reuse check, so even an idempotent restart moves the elapsed base and the
        // focus self-steal window.
        callStartTimeMs = startCallTimeMs
        currentRelayRegion = relayRegion
        regionPinRecreateInProgress = false

        // A repeat start for the same call with a live connection asks decideStart.
        // REUSE_IDEMPOTENT only refreshes the callback, mute, speaker and camera; any other
        // decision falls through to a full rebuild.
        if (activeCallId == callId && peerConnection != null) {
            val currentSignalingState = peerConnection?.signalingState()?.toString()?.lowercase() ?: "closed"
            val currentIceState = peerConnection?.iceConnectionState()?.toString()?.lowercase() ?: "closed"
            val audioTrackAlive = localAudioTrack != null
            breadcrumbs.mark("start.reuse_check sig=$currentSignalingState ice=$currentIceState audioAlive=$audioTrackAlive")
            when (VaskSignalingCore.decideStart(true, true, currentSignalingState, currentIceState)) {
                VaskSignalingCore.CallStartDecision.REUSE_IDEMPOTENT -> {
                    breadcrumbs.mark("start.skip_idempotent sig=$currentSignalingState ice=$currentIceState")
                    this.onSignal = onSignal
                    setMuted(muted)
                    setSpeakerEnabled(speakerEnabled)
                    setCameraEnabled(effectiveVideo)
                    localAudioTrack?.setEnabled(!muted)
                    return Result.success(Unit)
                }
                else -> {
                    breadcrumbs.mark("start.force_recreate sig=$currentSignalingState ice=$currentIceState audioAlive=$audioTrackAlive")
                }
            }
        }
        // Only a breadcrumb; the actual cleanup of the previous call is done by the stop() below.
        if (peerConnection != null && activeCallId != callId) {
            breadcrumbs.mark("start.new_call_cleanup old=${activeCallId?.take(8) ?: "null"} new=${callId.take(8)}")
        }
        breadcrumbs.mark("start.stop_previous.begin")
        // stop() clears pendingRemoteSignals, so the queue is copied first and put back
        // afterwards. Remote signals that arrived before this start() therefore survive for the
        // flush later on.
        val callerCandidatesBeforeStop = pendingRemoteSignals.toList()
        val callerCandidatesCount = callerCandidatesBeforeStop.size
        stop()
        pendingRemoteSignals.clear()
        pendingRemoteSignals.addAll(callerCandidatesBeforeStop)
        breadcrumbs.beginCall(callId, VaskAndroidVideoCallPolicy.mode.name.lowercase())
        // These video latches are reset outside runCatching, right after stop(), so they are clear
        // even if setup later fails.
        videoTrackAddedToPeer = false
        videoTrackAddedAtOffer = null
        answerVideoSectionsLatch = null
        videoTransceiverDirsAtAnswerLatch = null
        if (callerCandidatesCount > 0) breadcrumbs.mark("start.queued_signals_restored count=$callerCandidatesCount")
        // Every step from here on runs inside runCatching, so any exception ends up in onFailure,
        // which records lastError and stops the call.
        return runCatching {
            breadcrumbs.mark("start.state_reset.begin")
            activeCallId = callId
            activeRole = role
            this.onSignal = onSignal
            this.iceTransportPolicy = iceTransportPolicy
            this.productionRelayRequired = productionRelayRequired
            this.requestedRelayRegion = requestedRelayRegion
            this.relayRegion = relayRegion
            this.selectedTurnHost = selectedTurnHost
            this.videoEnabled = effectiveVideo
            signalingState = "stable"
            iceGatheringState = "new"
            iceConnectionState = "new"
            peerConnectionState = "new"
            connectingSinceMs = 0L
            remoteAudioTrackReceived = false
            remoteDescriptionApplied = false
            appliedRemoteAnswerCount = 0
            callEnded = false
            iceRestartAttempts = 0
            reconnecting = false
            // Cancels a pending ICE restart from an earlier call before the new peer connection
            // exists.
            cancelIceRestart()
            lastCallOutcomeWire = null
            lastCallOutcomeReasonWire = null
            remoteVideoTrackReceived = false
            firstRemoteFrameReceived = false
            selectedCandidateType = null
            selectedCandidateProtocol = null
            rttMsCurrent = null
            rttMinMs = null
            rttMaxMs = null
            rttSumMs = 0.0
            rttSampleCount = 0L
            audioJitterMs = null
            audioPacketsLost = null
            outboundAudioPacketsSent = null
            inboundAudioPacketsReceived = null
            outboundAudioBytesSent = null
            inboundAudioBytesReceived = null
            outboundVideoPacketsSent = null
            inboundVideoPacketsReceived = null
            outboundVideoBytesSent = null
            inboundVideoBytesReceived = null
            outboundVideoFramesEncoded = null
            inboundVideoFramesDecoded = null
            statsPollCount = 0L
            screenSharing = false
            screenSharePermissionState = "not_started"
            screenShareProjectionStarted = false
            screenShareFrameCount = 0L
            screenShareFirstFrameAtMs = null
            screenShareLastFrameAtMs = null
            screenShareOutboundFramesEncoded = null
            screenShareOutboundPacketsSent = null
            screenShareOutboundBytesSent = null
            screenShareAudioRouteBefore = null
            screenShareAudioRouteDuring = null
            screenShareAudioRouteAfter = null
            screenShareAutoSpeakerEnabled = false
            screenShareAudioRouteUserChangedDuringShare = false
            screenShareAudioRouteRestoreResult = "not_needed"
            screenShareLastError = null
            fallbackReason = null
            lastError = null
            lastLocalOfferPayload = null
            localIceCandidatePayloads.clear()
            // Clears any offer resend timers left from an earlier offer.
            cancelOfferResendWatchdog()
            breadcrumbs.mark("audio_route.configure.begin speaker=$speakerEnabled")
            // The audio route is set up before focus is requested.
            configureAudioRoute(speakerEnabled)
            breadcrumbs.mark("audio_route.configure.end")
            breadcrumbs.mark("audio_focus.request.begin")
            val focusStartMs = System.currentTimeMillis()
            // Blocks this thread until requestCallAudioFocus returns; audioFocusGranted reflects
            // its outcome in the logs below.
            requestCallAudioFocus()
            val focusDelayMs = System.currentTimeMillis() - focusStartMs
            breadcrumbs.mark("audio_focus.request.end granted=$audioFocusGranted")
            Log.d("VaskWebRTC", "audioFocusRequestResult=${if (audioFocusGranted) "granted" else "denied"}")
            Log.d("VaskWebRTC", "audioFocusRequestDelayMs=$focusDelayMs")
            breadcrumbs.mark("call_fgs.start.begin")
            // The foreground service is started on a separate thread and any exception is
            // swallowed. start() does not wait for it.
            val fgsThread = Thread {
                runCatching { VaskCallForegroundService.start(context) }
            }
            fgsThread.start()
            breadcrumbs.mark("call_fgs.start.end")
            breadcrumbs.mark("wakelock.acquire.begin")
            acquireCallWakeLock()
            breadcrumbs.mark("wakelock.acquire.end")
            dozeModeActiveDuringAnswer = powerManager.isDeviceIdleMode
            Log.d("VaskWebRTC", "dozeModeActiveDuringAnswer=$dozeModeActiveDuringAnswer")
            Log.d("VaskWebRTC", "incomingCallServiceIsForeground=false")
            breadcrumbs.mark("factory.ensure.begin")
            val peerFactory = ensureFactory()
            breadcrumbs.mark("factory.ensure.end")
            breadcrumbs.mark("ice_servers.build.begin count=${iceServers.size}")
            // Each URL of a server becomes its own IceServer carrying that server's credentials.
            // Example: two servers with three URLs and one URL give four entries.
            val rtcIceServers = iceServers.flatMap { server ->
                server.urls.map { url ->
                    PeerConnection.IceServer.builder(url).setUsername(server.username ?: "").setPassword(server.credential ?: "").createIceServer()
                }
            }
            breadcrumbs.mark("ice_servers.build.end count=${rtcIceServers.size}")
            val rtcConfig = PeerConnection.RTCConfiguration(rtcIceServers).apply {
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                // Only the exact string relay limits ICE to relay candidates; any other value
                // allows all candidate types.
                iceTransportsType = if (iceTransportPolicy == "relay") PeerConnection.IceTransportsType.RELAY else PeerConnection.IceTransportsType.ALL
            }
            breadcrumbs.mark("peer_connection.create.begin role=${role.name.lowercase()} ice_restart=true")
            // A null result from the factory throws, which sends start() into onFailure and
            // stop().
            val pc = peerFactory.createPeerConnection(rtcConfig, observer()) ?: throw IllegalStateException("Vask WebRTC peer connection was not created")
            breadcrumbs.mark("peer_connection.create.end role=${role.name.lowercase()}")
            peerConnection = pc
            if (prewarm) {
                // Prewarm: bring up signaling/ICE but suppress playout and recording
                // until promotePrewarmedAudio() enables both.
                pc.setAudioPlayout(false)
                pc.setAudioRecording(false)
                prewarmCallId = callId
                breadcrumbs.mark("prewarm.pc_created audio_suppressed=true")
            } else {
                pc.setAudioPlayout(true)
                pc.setAudioRecording(true)
            }
            // The 5- and 10-second checkpoints only record the peer and ICE states at those
            // moments.
            mainHandler.postDelayed(Runnable {
                val peerState = peerConnection?.connectionState()
                val iceState = peerConnection?.iceConnectionState()
                breadcrumbs.mark("checkpoint_5s_peer_${peerState?.name?.lowercase() ?: "null"}_ice_${iceState?.name?.lowercase() ?: "null"}")
            }.also { checkpoint5sRunnable = it }, 5_000L)
            mainHandler.postDelayed(Runnable {
                val peerState = peerConnection?.connectionState()
                val iceState = peerConnection?.iceConnectionState()
                breadcrumbs.mark("checkpoint_10s_peer_${peerState?.name?.lowercase() ?: "null"}_ice_${iceState?.name?.lowercase() ?: "null"}")
            }.also { checkpoint10sRunnable = it }, 10_000L)
            // The 15-second watchdog only leaves a breadcrumb when the peer is not yet CONNECTED.
            // onConnectionChange removes it as soon as the connection succeeds.
            mainHandler.postDelayed(Runnable {
                val peerState = peerConnection?.connectionState()
                if (peerState != PeerConnection.PeerConnectionState.CONNECTED) {
                    breadcrumbs.mark("connection_watchdog.timeout_15s_state_${peerState?.name?.lowercase() ?: "unknown"}")
                }
            }.also { connectionWatchdogRunnable = it }, 15_000L)
            breadcrumbs.mark("stats.start.begin")
            // Stats polling starts before any track is added, so early samples may have no audio
            // counters.
            startStatsPolling()
            breadcrumbs.mark("stats.start.end")
            breadcrumbs.mark("audio_source.create.begin")
            audioSource = peerFactory.createAudioSource(MediaConstraints())
            // The track starts enabled unless muted. In prewarm mode the peer-level recording
            // switch still keeps audio from being captured.
            localAudioTrack = peerFactory.createAudioTrack("vask-audio-$callId", audioSource).apply { setEnabled(!muted) }
            breadcrumbs.mark("audio_track.add.begin")
            // Audio and camera video use the same stream id built from the call id, so the remote
            // side sees them in one stream.
            pc.addTrack(localAudioTrack, listOf("vask-call-$callId"))
            breadcrumbs.mark("audio_track.add.end enabled=${localAudioTrack?.enabled()} callId=${callId.take(8)}")
            Log.d("VaskWebRTC", "webRtcAudioTrackState=initialized audioUnmuteAfterAnswer=${!muted}")
            if (effectiveVideo && VaskAndroidVideoCallPolicy.localVideoCaptureEnabled) {
                breadcrumbs.mark("video.local_capture.start.begin")

                // An existing preview track is reused only if it belongs to the current camera
                // epoch. Otherwise the preview is started asynchronously and
                // onLocalVideoTrackReady attaches it once the camera thread finishes.
                if (localVideoTrack != null && trackEpoch == cameraEpoch.get()) {
                    localVideoTrack?.let { pc.addTrack(it, listOf("vask-call-$callId")) }
                    videoTrackAddedToPeer = true
                    breadcrumbs.mark("video.preview.track_reused")
                } else {
                    startCallPreview(front = true)
                    breadcrumbs.mark("video.local_capture.deferred")
                }
                breadcrumbs.mark("video.local_capture.start.end")
            } else if (videoEnabled && !VaskAndroidVideoCallPolicy.webRtcVideoNegotiationEnabled) {
                fallbackReason = "ANDROID_WEBRTC_VIDEO_NEGOTIATION_DISABLED_ANDROID_VIDEO_BRINGUP"
                breadcrumbs.mark("video.negotiation.skipped")
            } else if (effectiveVideo) {
                fallbackReason = "ANDROID_LOCAL_VIDEO_CAPTURE_DISABLED_ANDROID_VIDEO_BRINGUP"
                breadcrumbs.mark("video.local_capture.skipped")
            }
            breadcrumbs.mark("remote_signals.flush.begin count=${pendingRemoteSignals.size}")
            // Queued remote signals are replayed after the local tracks are in place and before
            // any offer is made.
            flushPendingRemoteSignals()
            breadcrumbs.mark("remote_signals.flush.end")
            val afterAcceptedAtMs = System.currentTimeMillis() - callStartTimeMs
            breadcrumbs.mark("start.after_accepted_at_${afterAcceptedAtMs}ms")
            // Only the caller creates an offer here; the callee's answer depends on a remote offer
            // arriving through the signal path.
            if (role == Role.Caller) {
                breadcrumbs.mark("offer.create.request_at_${System.currentTimeMillis() - callStartTimeMs}ms")
                createOffer()
            } else {
                breadcrumbs.mark("callee.wait_for_offer")
            }
        }.onFailure { error ->
            lastError = error.message ?: error.javaClass.simpleName
            breadcrumbs.mark("start.failed:${lastError ?: "unknown"}")
            stop()
        }
    }

    fun noteAnsweredFromBackground(value: Boolean) {
        // Recorded and logged only.
        answeredFromBackground = value
        Log.d("VaskWebRTC", "incomingCallAnsweredFromBackground=$value")
    }

    /** Enables playout and recording for a prewarmed call. Idempotent: the first
     *  promotion clears the prewarm marker. enableMic=false leaves the local
     *  audio track as it is. */
    fun promotePrewarmedAudio(enableMic: Boolean = true) {
        val callId = prewarmCallId ?: return
        peerConnection?.setAudioPlayout(true)
        peerConnection?.setAudioRecording(true)
        // With enableMic true the mic track is switched on even if start() was called with
        // muted=true.
        if (enableMic) localAudioTrack?.setEnabled(true)
        prewarmCallId = null
        breadcrumbs.mark("prewarm.promoted call=${callId.take(8)} mic=$enableMic")
    }

    /** Tears down a prewarmed call that was never promoted. No-op unless prewarm is armed. */
    fun teardownPrewarm() {
        if (prewarmCallId == null) return
        breadcrumbs.mark("prewarm.teardown_unaccepted")
        stop()
    }

    fun stop() {
        // The prewarm marker is cleared first, so a later promotePrewarmedAudio() or
        // teardownPrewarm() does nothing.
        prewarmCallId = null
        audioRecordingEscalated = false
        // These values are read before anything is torn down, since the breadcrumb and the outcome
        // latch need the live state.
        val hadActiveCall = activeCallId != null || peerConnection != null
        val audioEnabledAtEnd = localAudioTrack?.enabled() == true
        val activeIdPrefix = activeCallId?.take(8) ?: "null"
        breadcrumbs.mark("stop.begin pc=${peerConnectionState} ice=${iceConnectionState} audioEnabled=${audioEnabledAtEnd} activeId=$activeIdPrefix")
        // The outcome is latched while the ICE, signaling and counter fields still hold this
        // call's values; the resets further down would change the derived outcome.
        if (hadActiveCall) { callEnded = true; activeRole?.let { latchCallOutcome(it) } }
        stopScreenShare(false)
        cancelOfferResendWatchdog()
        stopStatsPolling()
        // Removing the timers stops them from firing against the next call's connection.
        connectionWatchdogRunnable?.let { mainHandler.removeCallbacks(it) }
        connectionWatchdogRunnable = null
        checkpoint5sRunnable?.let { mainHandler.removeCallbacks(it) }
        checkpoint5sRunnable = null
        checkpoint10sRunnable?.let { mainHandler.removeCallbacks(it) }
        checkpoint10sRunnable = null
        // Invalidate any camera init still in flight.
        cameraEpoch.incrementAndGet()
        // The mic track is disabled before the connection is closed and disposed.
        localAudioTrack?.setEnabled(false)
        peerConnection?.close()
        peerConnection?.dispose()
        peerConnection = null
        screenVideoTransceiver = null
        remoteScreenTransceiver = null
        // Renderers and the frame monitor are detached from the tracks before the references are
        // dropped.
        localVideoTrack?.removeSink(localRenderer)
        remoteVideoTrack?.removeSink(remoteRenderer)
        remoteFrameMonitorSink?.let { sink -> remoteVideoTrack?.removeSink(sink) }
        remoteFrameMonitorSink = null
        // Clearing these lets the next call send an answer again.
        answerSent = false
        answerInFlight.set(false)
        remoteVideoTrack = null
        // Snapshot and clear the camera fields, then dispose the snapshot on the camera thread.
        cameraExecutor.execute {
            // Capture is stopped before the capturer and its helpers are disposed; each step
            // swallows its own exception so the rest still runs.
            try { cameraCapturer?.stopCapture() } catch (_: Throwable) {}
            val capturer = cameraCapturer
            val helper = surfaceTextureHelper
            val track = localVideoTrack
            val source = videoSource
            cameraCapturer = null
            surfaceTextureHelper = null
            localVideoTrack = null
            videoSource = null
            // With trackEpoch at -1, no epoch check can treat the disposed track as usable.
            trackEpoch = -1
            try { capturer?.dispose() } catch (_: Throwable) {}
            try { helper?.dispose() } catch (_: Throwable) {}
            try { track?.dispose() } catch (_: Throwable) {}
            try { source?.dispose() } catch (_: Throwable) {}
        }
        // Local audio is disposed after the peer connection that used it.
        localAudioTrack?.dispose()
        localAudioTrack = null
        audioSource?.dispose()
        audioSource = null
        activeCallId = null
        activeRole = null
        onSignal = null
        // Remote signals still queued are dropped here, which is why start() copies them before
        // calling stop().
        pendingRemoteSignals.clear()
        signalingState = "closed"
        iceGatheringState = "closed"
        iceConnectionState = "closed"
        wasIceConnected = false
        peerConnectionState = "closed"
        connectingSinceMs = 0L
        remoteAudioTrackReceived = false
        remoteAudioTrack = null
        videoEnabled = false
        remoteVideoTrackReceived = false
        firstRemoteFrameReceived = false
        remoteOfferHasVideo = false
        lastLocalOfferPayload = null
        localIceCandidatePayloads.clear()
        peerDisconnectGraceRunnable?.let { mainHandler.removeCallbacks(it) }
        peerDisconnectGraceRunnable = null
        cancelIceRestart()
        iceRestartAttempts = 0
        VaskCallForegroundService.stop(context)
        // The snapshot is taken before the counters are nulled below.
        lastCallStatsSnapshot = LastCallStats(
            outboundAudioPacketsSent,
            inboundAudioPacketsReceived,
            outboundAudioBytesSent,
            inboundAudioBytesReceived,
            outboundVideoPacketsSent,
            inboundVideoPacketsReceived,
            outboundVideoBytesSent,
            inboundVideoBytesReceived,
            outboundVideoFramesEncoded,
            inboundVideoFramesDecoded,
            statsPollCount.toInt(),
        )
        outboundAudioPacketsSent = null
        inboundAudioPacketsReceived = null
        outboundAudioBytesSent = null
        inboundAudioBytesReceived = null
        outboundVideoPacketsSent = null
        inboundVideoPacketsReceived = null
        outboundVideoBytesSent = null
        inboundVideoBytesReceived = null
        outboundVideoFramesEncoded = null
        inboundVideoFramesDecoded = null
        statsPollCount = 0L
        abandonAudioFocus()
        releaseWakeLock()
        // Speaker and audio mode are put back to normal whether or not a call was active; failures
        // are ignored.
        runCatching { audioManager.isSpeakerphoneOn = false; audioManager.mode = AudioManager.MODE_NORMAL }
        // Only a stop that ended a real call closes the breadcrumb session with endClean.
        if (hadActiveCall) { breadcrumbs.endClean("stop.end focusGranted=$audioFocusGranted") } else { breadcrumbs.mark("stop.no_active") }

        // Every stop() takes at least 300 ms, and start() pays this too because it calls stop().
        // An interrupt during the sleep is restored on the thread.
        try { System.gc(); Thread.sleep(300) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
    }

    /**
     * Does nothing while there is no local audio track.
     */
    fun setMuted(muted: Boolean) { localAudioTrack?.setEnabled(!muted) }

    fun setRemoteAudioMuted(muted: Boolean) { remoteAudioTrack?.setEnabled(!muted) }

    /**
     * Sets the remote track volume to zero without disabling it, so restoreRemoteAudio can bring
     * it back.
     */
    fun duckRemoteAudio() {
        Log.d("VaskWebRTC", "[DIAG] duckRemoteAudio called, remoteAudioTrack=${if (remoteAudioTrack != null) "present" else "NULL"}")
        remoteAudioTrack?.setVolume(0.0)
        Log.d("VaskWebRTC", "[DIAG] WebRTC remote audio MUTED (0%) for translator")
    }

    fun restoreRemoteAudio() {
        remoteAudioTrack?.setVolume(10.0)
        Log.d("VaskWebRTC", "[DIAG] WebRTC remote audio restored to full volume")
    }

    /**
     * Translator mode disables the mic while active. Turning it off re-enables the local track
     * whatever setMuted last set.
     */
    fun setTranslatorMicMode(translatorActive: Boolean) {
        val before = localAudioTrack?.enabled()
        localAudioTrack?.setEnabled(!translatorActive)
        val after = localAudioTrack?.enabled()
        Log.d("VaskWebRTC", "[DIAG] setTranslatorMicMode translatorActive=$translatorActive before=$before after=$after")
    }

    /**
     * When negotiation is disabled by policy, an enable request is refused: video stays off and
     * lastError is set. Otherwise the flag is stored and, for a running call, a missing track
     * starts a preview while an existing track is offered for late attach.
     */
    fun setCameraEnabled(enabled: Boolean) {
        if (enabled && !VaskAndroidVideoCallPolicy.webRtcVideoNegotiationEnabled) {
            videoEnabled = false
            // The epoch check keeps a track left over from an earlier camera epoch from being
            // toggled.
            if (trackEpoch == cameraEpoch.get()) localVideoTrack?.setEnabled(false)
            lastError = "ANDROID_WEBRTC_VIDEO_NEGOTIATION_DISABLED_ANDROID_VIDEO_BRINGUP"
            return
        }
        videoEnabled = enabled
        if (trackEpoch == cameraEpoch.get()) localVideoTrack?.setEnabled(enabled)
        // Enabling the camera mid-call starts a preview or attaches the existing track.
        if (enabled && !callEnded) {
            if (localVideoTrack == null) startCallPreview(front = true)
            else onLocalVideoTrackReady()
        }
    }

    fun switchCamera() {
        // Only a capturer from the current epoch may be switched; during an init or after stop()
        // this returns without effect.
        if (trackEpoch != cameraEpoch.get()) return  // no capturer / racing init
        val capturer = cameraCapturer ?: return
        runCatching {
            capturer.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
                // The callbacks update selectedCamera or lastError when the switch finishes. A
                // synchronous throw is recorded by onFailure below.
                override fun onCameraSwitchDone(isFrontCamera: Boolean) { selectedCamera = if (isFrontCamera) "front" else "back" }
                override fun onCameraSwitchError(error: String?) { lastError = "ANDROID_WEBRTC_CAMERA_SWITCH_FAILED:${error ?: "unknown"}" }
            })
        }.onFailure { error -> lastError = "ANDROID_WEBRTC_CAMERA_SWITCH_FAILED:${error.message ?: error.javaClass.simpleName}" }
    }

    /**
     * Binds the views that show local and remote video. When policy disables renderers, any bound
     * views are detached and cleared and an error is noted if new ones were offered. Passing the
     * same pair again does nothing.
     */
    fun bindRenderers(local: SurfaceViewRenderer?, remote: SurfaceViewRenderer?) {
        if (!VaskAndroidVideoCallPolicy.videoRenderersEnabled) {
            localRenderer?.let { localVideoTrack?.removeSink(it) }
            remoteRenderer?.let { remoteVideoTrack?.removeSink(it) }
            localRenderer = null
            remoteRenderer = null
            if (local != null || remote != null) lastError = "ANDROID_WEBRTC_VIDEO_RENDERERS_DISABLED_ANDROID_VIDEO_BRINGUP"
            return
        }
        if (localRenderer === local && remoteRenderer === remote) return
        // Old renderers are removed from the tracks before new ones are configured and attached.
        localRenderer?.let { localVideoTrack?.removeSink(it) }
        remoteRenderer?.let { remoteVideoTrack?.removeSink(it) }
        localRenderer = local
        remoteRenderer = remote
        // The local view is mirrored and the remote one is not. A track that does not exist yet
        // gets the renderer later, from ensureLocalVideoTrack or the observer.
        localRenderer?.let { renderer -> configureRenderer(renderer, mirror = true); localVideoTrack?.addSink(renderer) }
        remoteRenderer?.let { renderer -> configureRenderer(renderer, mirror = false); remoteVideoTrack?.addSink(renderer) }
    }

    /**
     * Configuration errors are recorded in lastError rather than thrown.
     */
    private fun configureRenderer(renderer: SurfaceViewRenderer, mirror: Boolean) {
        runCatching {
            // add returns true only the first time, so init runs once per renderer object.
            if (initializedRenderers.add(renderer)) {
                renderer.init(eglBase.eglBaseContext, null)
            }
            renderer.setMirror(mirror)
            renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            renderer.setEnableHardwareScaler(true)
        }.onFailure { error ->
            lastError = "ANDROID_WEBRTC_RENDERER_CONFIG_FAILED:${error.message ?: error.javaClass.simpleName}"
            breadcrumbs.mark("renderer.config.failed")
        }
    }

    /**
     * A failure of configureAudioRoute is turned into a lastError code that depends on the
     * requested direction.
     */
    fun setSpeakerEnabled(enabled: Boolean) {
        runCatching {
            configureAudioRoute(enabled)

        }.onFailure {
            lastError = if (enabled) "ANDROID_WEBRTC_SPEAKER_ENABLE_FAILED" else "ANDROID_WEBRTC_SPEAKER_DISABLE_FAILED"
        }
    }

    @Volatile internal var fallbackReason: String? = null
    @Volatile internal var lastError: String? = null

    /**
     * The call's relay settings are set by start(). The relay string is compared in start() to
     * pick relay-only ICE.
     */
    @Volatile internal var iceTransportPolicy: String = "relay"
    @Volatile internal var selectedCamera: String = "front"
    @Volatile internal var requestedRelayRegion: String? = null
    @Volatile internal var relayRegion: String? = null
    @Volatile internal var selectedTurnHost: String? = null
    @Volatile internal var productionRelayRequired: Boolean = true
    @Volatile internal var autoTurnDiagnostics: VaskAndroidAutoTurnDiagnostics = VaskAndroidAutoTurnDiagnostics()

    fun noteFallback(reason: String) { fallbackReason = reason }

    /**
     * Stores the message in lastError and leaves a breadcrumb without the message text.
     */
    fun noteError(error: String) { lastError = error; breadcrumbs.mark("error.noted") }

    fun noteAutoTurnDiagnostics(diagnostics: VaskAndroidAutoTurnDiagnostics) {
        autoTurnDiagnostics = diagnostics
    }

    /** Derives the call outcome from the current connection facts. */
    internal fun deriveCurrentCallOutcome(role: Role): VaskSignalingCore.CallOutcomeResult {
        // Passes the current connection facts to VaskSignalingCore.deriveCallOutcome. Inbound
        // audio counts only when the packet counter is above zero, with a null counter read as 0.
        val coreRole = if (role == Role.Caller) VaskSignalingCore.CallRole.CALLER else VaskSignalingCore.CallRole.CALLEE
        return VaskSignalingCore.deriveCallOutcome(
            coreRole,
            iceConnectionState,
            signalingState,
            selectedCandidateType != null,
            (inboundAudioPacketsReceived ?: 0L) > 0L,
            remoteDescriptionApplied,
            appliedRemoteAnswerCount,
            callEnded,
        )
    }

    private fun latchCallOutcome(role: Role) {
        val result = deriveCurrentCallOutcome(role)
        // Stores the wire forms so they remain readable after stop() resets the connection state.
        lastCallOutcomeWire = result.outcome.wire
        lastCallOutcomeReasonWire = result.reason.wire
    }

    /**
     * Numbers are truncated and strings parsed. Example: 42 gives 42, 3.9 gives 3, "17" gives 17,
     * and "x" or any other type gives null.
     */
    internal fun Any?.asLongOrNull(): Long? = when (this) {
        is Number -> toLong()
        is String -> toLongOrNull()
        else -> null
    }

    /**
     * Returns true when a current-epoch track exists or an init is queued or running, and false
     * only when camera permission is missing. The track itself appears later on the camera thread.
     */
    fun startCallPreview(front: Boolean = true): Boolean {
        val epoch = cameraEpoch.get()
        if (localVideoTrack != null && trackEpoch == epoch) return true
        if (ContextCompat.checkSelfPermission(context, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
            lastError = "ANDROID_WEBRTC_CAMERA_PERMISSION_NOT_GRANTED"
            breadcrumbs.mark("video.camera.permission_missing")
            return false
        }
        // Claims the idle marker for this epoch. Example: marker -1, epoch 4 means the marker
        // becomes 4 and an init is queued.
        if (!cameraInitEpoch.compareAndSet(-1, epoch)) {
            // An init is already queued; take it over only if it belongs to an older epoch.
            val inFlightEpoch = cameraInitEpoch.get()
            // An init from an older epoch is superseded. Example: marker 3, epoch 4 means the
            // marker becomes 4 and a new init is queued. The old init's final compare-and-set from
            // 3 fails, so the new marker is left alone.
            if (inFlightEpoch != epoch && cameraInitEpoch.compareAndSet(inFlightEpoch, epoch)) {
                breadcrumbs.mark("video.preview.superseded_epoch_queued")
                cameraExecutor.execute { runCameraInit(epoch) }
            } else {
                breadcrumbs.mark("video.preview.already_in_flight")
            }
            return true
        }
        breadcrumbs.mark("video.preview.queued front=$front")
        cameraExecutor.execute { runCameraInit(epoch) }
        return true
    }

    /**
     * Runs on the camera thread. The epoch is checked before opening and after building, so a
     * stop() in between drops the result.
     */
    private fun runCameraInit(epoch: Int) {
        try {
            if (epoch != cameraEpoch.get()) {
                breadcrumbs.mark("video.camera.stale_before_open")
                return
            }
            breadcrumbs.mark("video.preview.start.begin epoch=$epoch")
            val ok = ensureLocalVideoTrack(ensureFactory(), "preview-${System.currentTimeMillis()}", epoch)
            breadcrumbs.mark("video.preview.start.end ok=$ok stale=${epoch != cameraEpoch.get()}")
            if (epoch != cameraEpoch.get()) {
                breadcrumbs.mark("video.camera.stale_after_open")
            } else if (!ok) {
                if (lastError == null) lastError = "ANDROID_WEBRTC_PREVIEW_UNAVAILABLE"
            } else {
                // The attach runs on the main looper, where the peer connection work happens.
                mainHandler.post { onLocalVideoTrackReady() }
            }
        } catch (error: Throwable) {
            lastError = "ANDROID_WEBRTC_CAMERA_INIT_THREW:${error.message ?: error.javaClass.simpleName}"
            breadcrumbs.mark("video.preview.start.threw")
        } finally {
            // Clears the marker only if it still holds this epoch, so a newer init that took over
            // is left untouched.
            cameraInitEpoch.compareAndSet(epoch, -1)
        }
    }

    /**
     * Adds the ready camera track to the live connection and renegotiates with an offer. It
     * returns without effect when there is no connection or track, the track is stale, the call
     * ended, video was already added, or video is off or not allowed.
     */
    internal fun onLocalVideoTrackReady() {
        val pc = peerConnection ?: return
        val track = localVideoTrack ?: return
        if (trackEpoch != cameraEpoch.get()) return
        if (callEnded) return
        if (videoTrackAddedToPeer) return
        if (!videoEnabled || !VaskAndroidVideoCallPolicy.localVideoCaptureEnabled) return
        // Wait for the first SDP exchange, then attach only in a stable signaling state.
        if (!answerSent && appliedRemoteAnswerCount == 0) {
            breadcrumbs.mark("video.late_attach.deferred_to_sdp")
            videoAttachWaitStable = true
            return
        }
        // Outside STABLE, the attach waits; onSignalingChange retries it when STABLE returns.
        if (pc.signalingState() != PeerConnection.SignalingState.STABLE) {
            breadcrumbs.mark("video.late_attach.skipped_state_${pc.signalingState().toString().lowercase()}")
            videoAttachWaitStable = true
            return
        }
        videoAttachWaitStable = false
        runCatching {
            // The track joins the call's shared stream id. createOffer gets a reason string for
            // this renegotiation, and the signaling state is refreshed right after addTrack.
            pc.addTrack(track, listOf("vask-call-${activeCallId ?: ""}"))
            videoTrackAddedToPeer = true
            breadcrumbs.mark("video.late_attach.track_added")
            signalingState = pc.signalingState().toString().lowercase()
            createOffer("video_late_attach")
        }.onFailure { error ->
            lastError = "ANDROID_WEBRTC_LATE_VIDEO_ATTACH_FAILED:${error.message ?: error.javaClass.simpleName}"
            breadcrumbs.mark("video.late_attach.failure")
        }
    }

    /**
     * Opens a camera and builds the capturer, SurfaceTextureHelper, source and track, returning
     * false with lastError set on any failure. It checks the epoch before creating the helper and
     * after creating the track, and disposes everything it made when the epoch moved.
     */
    private fun ensureLocalVideoTrack(peerFactory: PeerConnectionFactory, callId: String, epoch: Int): Boolean {
        if (ContextCompat.checkSelfPermission(context, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
            lastError = "ANDROID_WEBRTC_CAMERA_PERMISSION_NOT_GRANTED"
            breadcrumbs.mark("video.camera.permission_missing")
            return false
        }
        breadcrumbs.mark("video.enumerator.begin")
        val enumerator = Camera2Enumerator(context)
        val deviceNames = enumerator.deviceNames
        // A front-facing camera is preferred, then any camera; with no devices the method fails
        // with a not-found error.
        val deviceName = deviceNames.firstOrNull { enumerator.isFrontFacing(it) } ?: deviceNames.firstOrNull() ?: run {
            lastError = "ANDROID_WEBRTC_CAMERA_NOT_FOUND"
            breadcrumbs.mark("video.camera.not_found")
            return false
        }
        selectedCamera = if (enumerator.isFrontFacing(deviceName)) "front" else "back"
        breadcrumbs.mark("video.capturer.create.begin")
        val capturer: CameraVideoCapturer? = enumerator.createCapturer(deviceName, object : CameraVideoCapturer.CameraEventsHandler {
            override fun onCameraError(errorDescription: String?) {
                lastError = "ANDROID_WEBRTC_CAMERA_ERROR:${errorDescription ?: "unknown"}"
                breadcrumbs.mark("video.camera.error")
            }

            override fun onCameraDisconnected() {
                lastError = "ANDROID_WEBRTC_CAMERA_DISCONNECTED"
                breadcrumbs.mark("video.camera.disconnected")
            }

            override fun onCameraFreezed(errorDescription: String?) {
                lastError = "ANDROID_WEBRTC_CAMERA_FROZEN:${errorDescription ?: "unknown"}"
                breadcrumbs.mark("video.camera.frozen")
            }

            override fun onCameraClosed() {}

            override fun onCameraOpening(cameraName: String?) {}

            override fun onFirstFrameAvailable() {}
        })
        if (capturer == null) {
            lastError = "ANDROID_WEBRTC_CAMERA_CAPTURER_NOT_CREATED"
            breadcrumbs.mark("video.capturer.not_created")
            return false
        }
        breadcrumbs.mark("video.capturer.create.end")
        if (epoch != cameraEpoch.get()) {
            runCatching { capturer.dispose() }
            breadcrumbs.mark("video.camera.abandoned_before_open")
            return false
        }
        breadcrumbs.mark("video.surface_helper.create.begin")
        // The helper shares the service's EGL context, so capture frames and renderers use the
        // same GL context.
        val helper = SurfaceTextureHelper.create("VaskAndroidCamera", eglBase.eglBaseContext)
        breadcrumbs.mark("video.surface_helper.create.end")
        breadcrumbs.mark("video.source.create.begin")
        val source = peerFactory.createVideoSource(false)
        breadcrumbs.mark("video.source.create.end")
        breadcrumbs.mark("video.capturer.initialize.begin")
        try {
            capturer.initialize(helper, context, source.capturerObserver)
            breadcrumbs.mark("video.capturer.initialize.end")
            breadcrumbs.mark("video.capture.start.begin")
            // Capture starts at 480 by 360 pixels and 15 frames per second. A throw here or in
            // initialize disposes the capturer, helper and source.
            capturer.startCapture(480, 360, 15)
            breadcrumbs.mark("video.capture.start.end")
        } catch (error: Throwable) {
            lastError = "ANDROID_WEBRTC_CAMERA_OPEN_THREW:${error.message ?: error.javaClass.simpleName}"
            breadcrumbs.mark("video.camera.open_threw")
            runCatching { capturer.dispose() }
            runCatching { helper.dispose() }
            runCatching { source.dispose() }
            return false
        }
        breadcrumbs.mark("video.track.create.begin")
        val track = peerFactory.createVideoTrack("vask-video-$callId", source)
        if (epoch != cameraEpoch.get()) {
            runCatching { track.dispose() }
            runCatching { capturer.dispose() }
            runCatching { helper.dispose() }
            runCatching { source.dispose() }
            breadcrumbs.mark("video.camera.abandoned_after_open_disposed")
            return false
        }
        // The enabled state follows videoEnabled as it is now, which may have changed while the
        // camera was opening.
        track.setEnabled(videoEnabled)
        cameraCapturer = capturer
        surfaceTextureHelper = helper
        videoSource = source
        localVideoTrack = track
        // trackEpoch is written last. A main-thread reader that sees the new track with the old
        // epoch treats it as not ready rather than using a half-published set.
        trackEpoch = epoch
        val renderer = localRenderer
        if (renderer != null) {
            // The renderer is attached on the main looper, and only if this track is still the
            // current one for the current epoch.
            mainHandler.post {
                if (localVideoTrack === track && trackEpoch == cameraEpoch.get()) {
                    runCatching { track.addSink(renderer) }
                }
            }
        }
        breadcrumbs.mark("video.track.create.end")
        return true
    }

    /**
     * Double-checked lazy creation. The volatile read avoids the lock once the factory exists, and
     * the locked re-check keeps two threads from both initialising WebRTC.
     */
    internal fun ensureFactory(): PeerConnectionFactory {
        factory?.let { return it }
        return synchronized(factoryLock) {
            factory ?: run {
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(context)
                        .setEnableInternalTracer(false)
                        .createInitializationOptions()
                )
                // The two boolean flags turn on the Intel VP8 encoder and H.264 high profile in
                // the default encoder factory.
                val encoderFactory = DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true)
                val decoderFactory = DefaultVideoDecoderFactory(eglBase.eglBaseContext)
                PeerConnectionFactory.builder()
                    .setVideoEncoderFactory(encoderFactory)
                    .setVideoDecoderFactory(decoderFactory)
                    .createPeerConnectionFactory()
                    .also { factory = it }
            }
        }
    }

    /**
     * A fresh observer is attached to each peer connection. All callbacks write into this
     * service's shared fields, so a callback from a closed connection still updates them.
     */
    internal fun observer(): PeerConnection.Observer = object : PeerConnection.Observer {
        override fun onSignalingChange(state: PeerConnection.SignalingState?) {
            signalingState = state?.name?.lowercase() ?: "unknown"
            breadcrumbs.mark("observer.signaling.$signalingState")
            // A late video attach deferred by onLocalVideoTrackReady is retried on the main looper
            // once signaling is STABLE again.
            if (state == PeerConnection.SignalingState.STABLE && videoAttachWaitStable) {
                breadcrumbs.mark("video.late_attach.retry_on_stable")
                mainHandler.post { onLocalVideoTrackReady() }
            }
        }

        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
            val elapsed = System.currentTimeMillis() - callStartTimeMs
            iceConnectionState = state?.name?.lowercase() ?: "unknown"
            breadcrumbs.mark("observer.ice_connection.${iceConnectionState}_at_${elapsed}ms")
            VaskMessengerRuntimeDiagnosticsStore.markString(context, "webrtcIceConnection", iceConnectionState)
            when (state) {
                PeerConnection.IceConnectionState.CHECKING -> scheduleInitialIceCheckRestart()
                PeerConnection.IceConnectionState.CONNECTED -> {
                    VaskMessengerRuntimeDiagnosticsStore.mark(context, "webrtcIceConnected", true)
                    // The reconnecting tone is stopped only when this CONNECTED follows an earlier
                    // connection.
                    if (wasIceConnected) VaskCallSoundPlayer.stopReconnecting()
                    wasIceConnected = true
                    iceRestartAttempts = 0
                    reconnecting = false
                }
                PeerConnection.IceConnectionState.DISCONNECTED -> {
                    VaskMessengerRuntimeDiagnosticsStore.mark(context, "webrtcIceDisconnected", true)
                    // A disconnect before the first connection is only recorded. After a
                    // connection, it starts the reconnecting tone and schedules an ICE restart.
                    if (wasIceConnected) {
                        VaskCallSoundPlayer.startReconnecting()
                        scheduleIceRestart()
                    }
                }
                PeerConnection.IceConnectionState.FAILED -> {
                    // Example: after a connection with 1 restart used, FAILED schedules another
                    // restart. If the call never connected, or 3 restarts are used, it records the
                    // error, and only a call that had connected invokes onPeerDisconnected.
                    if (wasIceConnected && iceRestartAttempts < ICE_RESTART_MAX_ATTEMPTS) {
                        scheduleIceRestart()
                    } else {
                        lastError = "ANDROID_WEBRTC_ICE_FAILED_TURN_REQUIRED_OR_NETWORK_BLOCKED"
                        VaskMessengerRuntimeDiagnosticsStore.mark(context, "webrtcIceFailed", true)
                        VaskCallSoundPlayer.stopReconnecting()
                        if (wasIceConnected) onPeerDisconnected?.invoke()
                    }
                }
                else -> {}
            }
        }

        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {
            val elapsed = System.currentTimeMillis() - callStartTimeMs
            iceGatheringState = state?.name?.lowercase() ?: "unknown"
            breadcrumbs.mark("observer.ice_gathering.${iceGatheringState}_at_${elapsed}ms")
            VaskMessengerRuntimeDiagnosticsStore.markString(context, "webrtcIceGathering", iceGatheringState)
            if (iceGatheringState == "complete") {
                VaskMessengerRuntimeDiagnosticsStore.mark(context, "webrtcIceGatheringComplete", true)
            }
        }

        override fun onIceCandidate(candidate: IceCandidate?) {
            if (candidate == null) return
            val elapsed = System.currentTimeMillis() - callStartTimeMs
            val sdp = candidate.sdp
            // The candidate type is read from the typ token. Anything else is reported as unknown
            // in the breadcrumb.
            val candidateKind = when {
                sdp.contains(" typ relay ") -> "relay"
                sdp.contains(" typ srflx ") -> "srflx"
                sdp.contains(" typ host ") -> "host"
                else -> "unknown"
            }
            breadcrumbs.mark("observer.local_ice_candidate_${candidate.sdpMid}_${candidateKind}_at_${elapsed}ms")
            // This holds the type of the most recently gathered local candidate, not of a pair
            // chosen by ICE. An unknown type keeps the previous value.
            selectedCandidateType = when {
                sdp.contains(" typ relay ") -> "relay"
                sdp.contains(" typ srflx ") -> "srflx"
                sdp.contains(" typ host ") -> "host"
                else -> selectedCandidateType
            }
            // The third SDP field of a candidate line is the transport protocol.
            selectedCandidateProtocol = sdp.split(" ").getOrNull(2)?.lowercase()?.takeIf { it == "udp" || it == "tcp" }
                ?: selectedCandidateProtocol
            // The candidate is kept and forwarded as an ice signal. After stop() clears onSignal,
            // forwarding stops.
            val payload = VaskWebRTCSignalPayload(candidate.sdp, candidate.sdpMid, candidate.sdpMLineIndex)
            localIceCandidatePayloads.add(payload)
            onSignal?.invoke("ice", payload)
        }

        // Marks remote audio and video and captures the first track of each kind. For video, a
        // frame-counting sink and the bound remote renderer are added.
        override fun onAddStream(stream: MediaStream?) {
            val hasAudio = !stream?.audioTracks.isNullOrEmpty()
            breadcrumbs.mark("observer.add_stream audio=$hasAudio video=${!stream?.videoTracks.isNullOrEmpty()}")
            if (!stream?.audioTracks.isNullOrEmpty()) {
                remoteAudioTrackReceived = true
                remoteAudioTrack = stream?.audioTracks?.firstOrNull()
            }
            stream?.videoTracks?.firstOrNull()?.let { track ->
                remoteVideoTrackReceived = true
                firstRemoteFrameReceived = true
                remoteVideoTimeoutFired = false
                breadcrumbs.mark("screenShare.remote.trackReceived")
                breadcrumbs.mark("screenShare.remote.firstFrame")
                breadcrumbs.mark("screenShare.remote.rendering")
                remoteVideoTrack = track
                remoteFrameCount = 0L
                remoteLastFrameAtMs = System.currentTimeMillis()
                remoteFrameStallCount = 0
                remoteFrameRecoveryAttempts = 0
                remoteFrameMonitorSink?.let { sink -> runCatching { track.removeSink(sink) } }
                // The monitor sink only counts frames and stamps the time of the latest one.
                val monitorSink = VideoSink {
                    remoteFrameCount += 1L
                    remoteLastFrameAtMs = System.currentTimeMillis()
                }
                remoteFrameMonitorSink = monitorSink
                track.addSink(monitorSink)
                remoteRenderer?.let { track.addSink(it) }
            }
        }

        // Renegotiation is not started from here; offers come only from start() and the late video
        // attach. Screen sharing only leaves a breadcrumb.
        override fun onRenegotiationNeeded() {
            if (screenSharing) breadcrumbs.mark("screenShare.webrtc.renegotiationNeeded")
        }

        override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
            // Video receivers get the same frame monitor and renderer setup as onAddStream. Any
            // other kind still sets the remote audio flag.
            breadcrumbs.mark("observer.add_track.${receiver?.track()?.kind() ?: "unknown"}")
            when (receiver?.track()?.kind()) {
                "audio" -> remoteAudioTrackReceived = true
                "video" -> {
                    remoteVideoTrackReceived = true
                    firstRemoteFrameReceived = true
                    remoteVideoTimeoutFired = false
                    breadcrumbs.mark("screenShare.remote.trackReceived")
                    breadcrumbs.mark("screenShare.remote.firstFrame")
                    breadcrumbs.mark("screenShare.remote.rendering")
                    (receiver?.track() as? VideoTrack)?.let { track ->
                        remoteVideoTrack = track
                        remoteFrameCount = 0L
                        remoteLastFrameAtMs = System.currentTimeMillis()
                        remoteFrameStallCount = 0
                        remoteFrameRecoveryAttempts = 0
                        remoteFrameMonitorSink?.let { sink -> runCatching { track.removeSink(sink) } }
                        val monitorSink = VideoSink {
                            remoteFrameCount += 1L
                            remoteLastFrameAtMs = System.currentTimeMillis()
                        }
                        remoteFrameMonitorSink = monitorSink
                        track.addSink(monitorSink)
                        remoteRenderer?.let { track.addSink(it) }
                    }
                }
                else -> remoteAudioTrackReceived = true
            }
        }

        // Same track handling as onAddTrack, but it also keeps the remote audio track for volume
        // and mute control. A video transceiver is stored as remoteScreenTransceiver.
        override fun onTrack(transceiver: RtpTransceiver?) {
            breadcrumbs.mark("observer.track.${transceiver?.receiver?.track()?.kind() ?: "unknown"}")
            when (transceiver?.receiver?.track()?.kind()) {
                "audio" -> {
                    remoteAudioTrackReceived = true
                    (transceiver?.receiver?.track() as? AudioTrack)?.let { remoteAudioTrack = it }
                }
                "video" -> {
                    remoteVideoTrackReceived = true
                    firstRemoteFrameReceived = true
                    remoteVideoTimeoutFired = false
                    breadcrumbs.mark("screenShare.remote.trackReceived")
                    breadcrumbs.mark("screenShare.remote.firstFrame")
                    breadcrumbs.mark("screenShare.remote.rendering")
                    remoteScreenTransceiver = transceiver
                    (transceiver?.receiver?.track() as? VideoTrack)?.let { track ->
                        remoteVideoTrack = track
                        remoteFrameCount = 0L
                        remoteLastFrameAtMs = System.currentTimeMillis()
                        remoteFrameStallCount = 0
                        remoteFrameRecoveryAttempts = 0
                        remoteFrameMonitorSink?.let { sink -> runCatching { track.removeSink(sink) } }
                        val monitorSink = VideoSink {
                            remoteFrameCount += 1L
                            remoteLastFrameAtMs = System.currentTimeMillis()
                        }
                        remoteFrameMonitorSink = monitorSink
                        track.addSink(monitorSink)
                        remoteRenderer?.let { track.addSink(it) }
                    }
                }
            }
        }

        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
            val elapsed = System.currentTimeMillis() - callStartTimeMs
            peerConnectionState = newState?.name?.lowercase() ?: "unknown"
            breadcrumbs.mark("observer.peer_connection.${peerConnectionState}_at_${elapsed}ms")
            // connectingSinceMs marks when the current connecting phase began and is cleared on
            // connected.
            if (peerConnectionState == "connecting") {
                connectingSinceMs = System.currentTimeMillis()
            } else if (peerConnectionState == "connected") {
                connectingSinceMs = 0L
            }
            VaskMessengerRuntimeDiagnosticsStore.markString(context, "webrtcPeerConnection", peerConnectionState)
            if (newState == PeerConnection.PeerConnectionState.CONNECTED) {
                // Reaching CONNECTED cancels the 15-second watchdog so it leaves no timeout
                // breadcrumb.
                connectionWatchdogRunnable?.let { mainHandler.removeCallbacks(it) }
                connectionWatchdogRunnable = null
                VaskMessengerRuntimeDiagnosticsStore.mark(context, "webrtcPeerConnected", true)
                Log.d("VaskWebRTC", "callConnectedWithAudio=true")
                Log.d("VaskWebRTC", "webRtcAudioTrackState=playing")
                Log.d("VaskWebRTC", "webRtcAudioRecordState=recording")
                Log.d("VaskWebRTC", "mediaStreamActive=true")
                breadcrumbs.mark("connected.audio outSent=$outboundAudioPacketsSent inRecv=$inboundAudioPacketsReceived focus=$audioFocusGranted trackEnabled=${localAudioTrack?.enabled()}")
            }
            if (newState == PeerConnection.PeerConnectionState.FAILED) {
                lastError = "ANDROID_WEBRTC_PEER_CONNECTION_FAILED"
                VaskMessengerRuntimeDiagnosticsStore.mark(context, "webrtcPeerFailed", true)
            }
            if (newState == PeerConnection.PeerConnectionState.CONNECTED) {
                // A connection that comes back before the grace expires cancels the pending
                // disconnect callback.
                peerDisconnectGraceRunnable?.let {
                    mainHandler.removeCallbacks(it)
                    breadcrumbs.mark("observer.peer_connection.recovered_during_grace")
                }
                peerDisconnectGraceRunnable = null
            }
            if (newState == PeerConnection.PeerConnectionState.DISCONNECTED) {
                breadcrumbs.mark("observer.peer_connection.remote_hangup")
                Log.d("VaskWebRTC", "peerConnectionRemoteHangup=true state=$peerConnectionState")
                VaskMessengerRuntimeDiagnosticsStore.mark(context, "webrtcPeerDisconnectedOrClosed", true)
                VaskMessengerRuntimeDiagnosticsStore.markString(context, "webrtcPeerDisconnectState", peerConnectionState)
                // A new disconnect restarts the grace from zero. Example: with reconnecting false
                // and 3 restarts used, the callback fires after 6000 ms; otherwise after 15000 ms.
                peerDisconnectGraceRunnable?.let { mainHandler.removeCallbacks(it) }
                // Shorter grace once ICE restarts are exhausted and no reconnect is running.
                val graceMs = if (!reconnecting && iceRestartAttempts >= ICE_RESTART_MAX_ATTEMPTS) 6_000L else PEER_DISCONNECT_RESTART_GRACE_MS
                val graceRunnable = Runnable {
                    breadcrumbs.mark("observer.peer_connection.grace_period_expired")
                    onPeerDisconnected?.invoke()
                }
                peerDisconnectGraceRunnable = graceRunnable
                mainHandler.postDelayed(graceRunnable, graceMs)
            } else if (newState == PeerConnection.PeerConnectionState.CLOSED) {
                breadcrumbs.mark("observer.peer_connection.closed_terminal")
                Log.d("VaskWebRTC", "peerConnectionClosedTerminal=true state=$peerConnectionState")
                VaskMessengerRuntimeDiagnosticsStore.mark(context, "webrtcPeerDisconnectedOrClosed", true)
                VaskMessengerRuntimeDiagnosticsStore.markString(context, "webrtcPeerDisconnectState", peerConnectionState)
                peerDisconnectGraceRunnable?.let { mainHandler.removeCallbacks(it) }
                peerDisconnectGraceRunnable = null
                onPeerDisconnected?.invoke()
            }
        }

        override fun onDataChannel(channel: DataChannel?) {}

        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}

        override fun onIceConnectionReceivingChange(receiving: Boolean) {}

        override fun onRemoveStream(stream: MediaStream?) {}
    }

    /**
     * True while an ICE reconnect is in progress; start() and every CONNECTED state clear it.
     */
    fun isReconnecting(): Boolean = reconnecting

}
