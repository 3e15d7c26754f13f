package com.lorranex.android.call

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.lorranex.android.diagnostics.AndroidWebRTCSnapshot

/**
 * Diagnostic view of the current WebRTC session. running is true while a peer connection exists;
 * once stop() has run, the snapshot describes the idle service, with the last call's outcome
 * kept in callOutcome.
 */
internal fun VaskAndroidWebRTCCallService.snapshot(): AndroidWebRTCSnapshot {
    val role = activeRole
    // A live call derives its outcome on the fly; after stop() the latched outcome is reported.
    val liveOutcome = role?.let { runCatching { deriveCurrentCallOutcome(it) }.getOrNull() }
    val auto = autoTurnDiagnostics
    return AndroidWebRTCSnapshot(
        boundCallId = activeCallId,
        running = peerConnection != null,
        role = role?.name?.lowercase() ?: "none",
        signalingState = signalingState,
        iceGatheringState = iceGatheringState,
        iceConnectionState = iceConnectionState,
        peerConnectionState = peerConnectionState,
        // A disposed track throws, so every track read is guarded.
        localAudioTrackEnabled = runCatching { localAudioTrack?.enabled() }.getOrNull() == true,
        remoteAudioTrackReceived = remoteAudioTrackReceived,
        audioFocusGranted = audioFocusGranted,
        videoEnabled = videoEnabled,
        cameraPermission = if (
            ContextCompat.checkSelfPermission(context, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED
        ) "granted" else "denied",
        localVideoTrackEnabled = runCatching { localVideoTrack?.enabled() }.getOrNull() == true,
        videoTrackAddedAtOffer = videoTrackAddedAtOffer,
        answerVideoSections = answerVideoSectionsLatch,
        videoTransceiverDirsAtAnswer = videoTransceiverDirsAtAnswerLatch,
        remoteVideoTrackReceived = remoteVideoTrackReceived,
        firstRemoteFrameReceived = firstRemoteFrameReceived,
        remoteFrameCount = remoteFrameCount,
        remoteLastFrameAtMs = remoteLastFrameAtMs.takeIf { it > 0L },
        remoteFrameStallCount = remoteFrameStallCount,
        remoteVideoTimedOut = remoteVideoTimeoutFired,
        selectedCamera = selectedCamera,
        selectedCandidateType = selectedCandidateType,
        selectedCandidateProtocol = selectedCandidateProtocol,
        iceTransportPolicy = iceTransportPolicy,
        productionRelayRequired = productionRelayRequired,
        productionRelayUsed = selectedCandidateType == "relay",
        requestedRelayRegion = requestedRelayRegion,
        relayRegion = relayRegion,
        selectedTurnHost = selectedTurnHost,
        rttMsCurrent = rttMsCurrent,
        rttMinMs = rttMinMs,
        rttMaxMs = rttMaxMs,
        rttAvgMs = if (rttSampleCount > 0L) rttSumMs / rttSampleCount else null,
        rttSampleCount = rttSampleCount,
        audioJitterMs = audioJitterMs,
        audioPacketsLost = audioPacketsLost,
        androidAutoTurnEnabled = auto.enabled,
        androidAutoTurnUseCache = auto.useCache,
        androidTurnCacheRegion = auto.cacheRegion,
        androidTurnFallbackRegion = auto.fallbackRegion,
        androidTurnSelectionSource = auto.selectionSource,
        androidAutoTurnUsedCache = auto.usedCache,
        androidSelectedRelayRegion = auto.selectedRegion,
        androidSelectedCandidatePairProtocol = selectedCandidateProtocol,
        androidTurnCacheUpdated = auto.cacheUpdated,
        androidTurnCacheInvalidated = auto.cacheInvalidated,
        androidTurnSelectionError = auto.selectionError,
        androidAutoTurnRttUsMs = auto.rttUsMs,
        androidAutoTurnRttEuMs = auto.rttEuMs,
        outboundAudioPacketsSent = outboundAudioPacketsSent,
        inboundAudioPacketsReceived = inboundAudioPacketsReceived,
        outboundAudioBytesSent = outboundAudioBytesSent,
        inboundAudioBytesReceived = inboundAudioBytesReceived,
        outboundVideoPacketsSent = outboundVideoPacketsSent,
        inboundVideoPacketsReceived = inboundVideoPacketsReceived,
        outboundVideoBytesSent = outboundVideoBytesSent,
        inboundVideoBytesReceived = inboundVideoBytesReceived,
        outboundVideoFramesEncoded = outboundVideoFramesEncoded,
        inboundVideoFramesDecoded = inboundVideoFramesDecoded,
        statsPollCount = statsPollCount,
        screenSharing = screenSharing,
        screenSharePermissionState = screenSharePermissionState,
        screenShareForegroundServiceStarted = screenShareForegroundServiceStarted,
        screenShareForegroundServiceType = screenShareForegroundServiceType,
        screenShareForegroundServiceError = screenShareForegroundServiceError,
        screenShareProjectionStarted = screenShareProjectionStarted,
        screenShareProjectionErrorCode = screenShareProjectionErrorCode,
        screenShareFrameCount = screenShareFrameCount,
        screenShareFirstFrameAtMs = screenShareFirstFrameAtMs,
        screenShareLastFrameAtMs = screenShareLastFrameAtMs,
        screenShareOutboundFramesEncoded = screenShareOutboundFramesEncoded,
        screenShareOutboundPacketsSent = screenShareOutboundPacketsSent,
        screenShareOutboundBytesSent = screenShareOutboundBytesSent,
        screenShareAudioRouteBefore = screenShareAudioRouteBefore,
        screenShareAudioRouteDuring = screenShareAudioRouteDuring,
        screenShareAudioRouteAfter = screenShareAudioRouteAfter,
        screenShareAutoSpeakerEnabled = screenShareAutoSpeakerEnabled,
        screenShareAudioRouteUserChangedDuringShare = screenShareAudioRouteUserChangedDuringShare,
        screenShareAudioRouteRestoreResult = screenShareAudioRouteRestoreResult,
        screenShareLastError = screenShareLastError,
        fallbackReason = fallbackReason,
        callOutcome = liveOutcome?.outcome?.wire ?: lastCallOutcomeWire,
        callOutcomeReason = liveOutcome?.reason?.wire ?: lastCallOutcomeReasonWire,
        lastError = lastError,
        breadcrumbs = breadcrumbs.snapshot(),
    )
}

/** True while a remote video track (camera or shared screen) is attached. */
internal fun VaskAndroidWebRTCCallService.hasRemoteVideo(): Boolean = remoteVideoTrack != null

/**
 * Detaches the remote video track from the renderer and the frame monitor after the peer stops
 * sharing its screen, and resets the remote-frame counters; the renderer is cleared so no frozen
 * frame stays on screen. A later track is picked up again by onTrack or
 * reattachRemoteScreenTrackIfNew.
 */
internal fun VaskAndroidWebRTCCallService.clearRemoteVideo() {
    val track = remoteVideoTrack
    if (track != null) {
        remoteRenderer?.let { renderer -> runCatching { track.removeSink(renderer) } }
        remoteFrameMonitorSink?.let { sink -> runCatching { track.removeSink(sink) } }
    }
    remoteFrameMonitorSink = null
    remoteVideoTrack = null
    remoteVideoTrackReceived = false
    firstRemoteFrameReceived = false
    remoteFrameCount = 0L
    remoteLastFrameAtMs = 0L
    remoteFrameStallCount = 0
    remoteFrameRecoveryAttempts = 0
    remoteRenderer?.let { renderer -> runCatching { renderer.clearImage() } }
    breadcrumbs.mark("screenShare.remote.cleared")
}
