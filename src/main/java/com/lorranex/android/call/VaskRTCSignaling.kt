package com.lorranex.android.call

import android.util.Log
import com.lorranex.android.call.VaskAndroidWebRTCCallService.Role
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

private const val TAG = "VaskWebRTC"

internal const val ANSWER_CAMERA_WAIT_MS = 2000L

internal fun VaskAndroidWebRTCCallService.handleRemoteSignal(type: String, payload: VaskWebRTCSignalPayload) {
        breadcrumbs.mark("remote_signal.$type.received")
        val peer = peerConnection
        if (peer == null) {
            // Signals that arrive before the peer exists are queued in arrival order. They are
            // replayed by flushPendingRemoteSignals once a peer is available.
            pendingRemoteSignals.add(type to payload)
            breadcrumbs.mark("remote_signal.$type.queued count=${pendingRemoteSignals.size}")
            return
        }
        when (type) {
            "offer" -> {
                breadcrumbs.mark("offer.video_track_added=$videoTrackAddedToPeer trackNull=${localVideoTrack == null}")
                // Only the first offer records whether the video track was already on the peer.
                // Later renegotiation offers keep that first value.
                if (videoTrackAddedAtOffer == null) videoTrackAddedAtOffer = videoTrackAddedToPeer
                val sdp = payload.sdp
                if (sdp == null) {
                    lastError = "ANDROID_WEBRTC_REMOTE_OFFER_MISSING_SDP"
                    breadcrumbs.mark("remote_offer.missing_sdp")
                    return
                }
                // Duplicate/race protection. If an identical remote offer
                // arrives again (e.g. resend) once we've already reached
                // STABLE, ignore it. If we are HAVE_LOCAL_OFFER (glare: both
                // sides offered) we roll back our local offer first.
                val currentState = peer.signalingState()
                // The identical-SDP check compares against the raw remote SDP. A resend that
                // differs only in whitespace or ordering is still applied.
                if (currentState == PeerConnection.SignalingState.STABLE &&
                    peer.remoteDescription != null &&
                    peer.remoteDescription.description == sdp
                ) {
                    breadcrumbs.mark("remote_offer.ignored_duplicate_identical")
                    Log.d(TAG, "handleRemoteSignal: offer ignored — identical duplicate SDP")
                    return
                }
                if (currentState == PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
                    breadcrumbs.mark("remote_offer.collision_detected_rolling_back")
                    peer.setLocalDescription(object : SimpleSdpObserver() {
                        override fun onSetSuccess() {
                            breadcrumbs.mark("remote_offer.rollback.success")
                            // The rollback brings the state back to STABLE, so the remote offer is
                            // applied only after it succeeds. If the offer were applied first, it
                            // would hit HAVE_LOCAL_OFFER.
                            applyRemoteOffer(peer, sdp)
                        }
                        override fun onSetFailure(error: String?) {
                            // A failed rollback is an error — do not proceed
                            // with the remote offer.
                            breadcrumbs.mark("remote_offer.rollback.failure:${error ?: "unknown"}")
                            lastError = "ANDROID_WEBRTC_ROLLBACK_FAILED:${error ?: "unknown"}"
                        }
                    }, SessionDescription(SessionDescription.Type.ROLLBACK, ""))
                    // The offer is applied from the rollback callback. Falling through here would
                    // apply it twice.
                    return
                }
                applyRemoteOffer(peer, sdp)
            }
            "answer" -> {
                val sdp = payload.sdp
                if (sdp == null) {
                    lastError = "ANDROID_WEBRTC_REMOTE_ANSWER_MISSING_SDP"
                    breadcrumbs.mark("remote_answer.missing_sdp")
                    return
                }
                // Ignore an answer once signaling is already STABLE (e.g. a
                // duplicate resend).
                if (peer.signalingState() == PeerConnection.SignalingState.STABLE) {
                    breadcrumbs.mark("remote_answer.ignored_stable_state")
                    Log.d(TAG, "handleRemoteSignal: answer ignored — signaling state is STABLE")
                    return
                }
                breadcrumbs.mark("remote_answer.set.begin")
                peer.setRemoteDescription(object : SimpleSdpObserver() {
                    override fun onSetSuccess() {
                        breadcrumbs.mark("remote_answer.set.success")
                        remoteDescriptionApplied = true
                        // A count above 1 means more than one answer was applied for this peer.
                        // The STABLE check above only drops answers that arrive after the state
                        // settled.
                        appliedRemoteAnswerCount += 1
                        if (appliedRemoteAnswerCount > 1) {
                            breadcrumbs.mark("remote_answer.duplicate_applied count=$appliedRemoteAnswerCount")
                        }
                        Log.d(TAG, "mediaStreamActive=true")
                        // Screen share: answer received + remote description set
                        // breadcrumbs (only when a share is active).
                        if (screenSharing) breadcrumbs.mark("screenShare.webrtc.answerReceived")
                        if (screenSharing) breadcrumbs.mark("screenShare.webrtc.remoteDescriptionSet")
                        // Once an answer is set, there is nothing left to resend. Clearing the
                        // payload makes any pending resend a no-op, and the watchdog is cancelled
                        // as well.
                        lastLocalOfferPayload = null
                        cancelOfferResendWatchdog()
                        mainHandler.post { onLocalVideoTrackReady() }
                    }

                    override fun onSetFailure(error: String?) {
                        lastError = "ANDROID_WEBRTC_SET_REMOTE_ANSWER_FAILED:${error ?: "unknown"}"
                        breadcrumbs.mark("remote_answer.set.failure")
                    }
                }, SessionDescription(SessionDescription.Type.ANSWER, sdp))
            }
            "ice" -> {
                val sdp = payload.sdp
                val index = payload.sdpMLineIndex
                if (sdp == null || index == null) {
                    lastError = "ANDROID_WEBRTC_REMOTE_ICE_MISSING_FIELDS"
                    breadcrumbs.mark("remote_ice.missing_fields")
                    return
                }
                val elapsed = System.currentTimeMillis() - callStartTimeMs
                breadcrumbs.mark("remote_ice_received_at_${elapsed}ms")
                breadcrumbs.mark("remote_ice.add.begin mid=${payload.sdpMid != null} line=true")
                // A null sdpMid is allowed. The candidate is then matched by sdpMLineIndex alone.
                peer.addIceCandidate(IceCandidate(payload.sdpMid, index, sdp))
                breadcrumbs.mark("remote_ice.add.end")
            }
            "video_state" -> {
                // The peer's camera state changed; record it.
                breadcrumbs.mark("remote_video_state.camera_${payload.cameraEnabled ?: "unknown"}")
            }
        }
}

internal fun VaskAndroidWebRTCCallService.applyRemoteOffer(peer: PeerConnection, sdp: String) {
        val patchedSdp = prepareRemoteOfferSdp(sdp)
        breadcrumbs.mark("remote_offer.set.begin")
        peer.setRemoteDescription(object : SimpleSdpObserver() {
            override fun onSetSuccess() {
                breadcrumbs.mark("remote_offer.set.success")
                remoteDescriptionApplied = true
                // If the remote screen transceiver is not our own screen-share
                // transceiver and carries no local track, make it receive-only.
                remoteScreenTransceiver?.let { transceiver ->
                    if (transceiver != screenVideoTransceiver &&
                        transceiver.sender.track() == null
                    ) {
                        // The direction change is best-effort. A failure here must not stop the
                        // answer from being scheduled below.
                        runCatching {
                            transceiver.direction = RtpTransceiver.RtpTransceiverDirection.RECV_ONLY
                        }
                    }
                }
                scheduleAnswerWhenVideoReady()
            }

            override fun onSetFailure(error: String?) {
                lastError = "ANDROID_WEBRTC_SET_REMOTE_OFFER_FAILED:${error ?: "unknown"}"
                breadcrumbs.mark("remote_offer.set.failure")
            }
        }, SessionDescription(SessionDescription.Type.OFFER, patchedSdp))
}

internal fun VaskAndroidWebRTCCallService.createOffer(reason: String = "initial") {
        val peer = peerConnection ?: return
        // Only create an offer from the stable signaling state.
        if (signalingState != "stable") {
            breadcrumbs.mark("offer.create.$reason.skipped_state_${signalingState}")
            return
        }
        breadcrumbs.mark("offer.create.begin video=$videoEnabled reason=$reason at=${System.currentTimeMillis() - callStartTimeMs}ms")
        // Screen share: an offer is being created for a share.
        if (reason.startsWith("screen_share")) breadcrumbs.mark("screenShare.webrtc.offerCreated")
        // Screen-share offers do not ask to receive video.
        val offerToReceiveVideo = videoEnabled && !reason.startsWith("screen_share")
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(
                MediaConstraints.KeyValuePair(
                    "OfferToReceiveVideo",
                    if (offerToReceiveVideo) "true" else "false",
                ),
            )
        }
        peer.createOffer(object : SimpleSdpObserver() {
            override fun onCreateSuccess(description: SessionDescription?) {
                breadcrumbs.mark("offer.create.success")
                if (description == null) {
                    lastError = "ANDROID_WEBRTC_CREATE_OFFER_EMPTY"
                    breadcrumbs.mark("offer.create.empty")
                    return
                }
                breadcrumbs.mark("offer.set_local.begin")
                // H264 is moved to the front before setLocalDescription. The local description and
                // the signalled offer therefore carry the same reordered SDP.
                val h264Preferred = preferH264Codec(description.description)
                val finalDescription = SessionDescription(description.type, h264Preferred)
                peer.setLocalDescription(
                    VaskLocalOfferSetObserver(this@createOffer, finalDescription, reason),
                    finalDescription,
                )
            }

            override fun onCreateFailure(error: String?) {
                lastError = "ANDROID_WEBRTC_CREATE_OFFER_FAILED:${error ?: "unknown"}"
                breadcrumbs.mark("offer.create.failure")
            }
        }, constraints)
}

internal fun VaskAndroidWebRTCCallService.createAnswer() {
        val peer = peerConnection
        if (peer == null) {
            // Every early return clears answerInFlight. Otherwise a later trigger in
            // scheduleAnswerWhenVideoReady would be refused as "already waiting".
            answerInFlight.set(false)
            return
        }
        // Only answer while a remote offer is pending.
        if (peer.signalingState() != PeerConnection.SignalingState.HAVE_REMOTE_OFFER) {
            breadcrumbs.mark("answer.create.skipped_state_${peer.signalingState().toString().lowercase()}")
            answerInFlight.set(false)
            return
        }
        // Make sure the local video track is on the peer before answering.
        if ((videoEnabled || remoteOfferHasVideo) && VaskAndroidVideoCallPolicy.localVideoCaptureEnabled &&
            localVideoTrack != null && !videoTrackAddedToPeer
        ) {
            runCatching {
                peer.addTrack(localVideoTrack!!, listOf("vask-call-${activeCallId ?: ""}"))
                videoTrackAddedToPeer = true
                breadcrumbs.mark("answer.video_track_added_defensive")
            }
        }
        breadcrumbs.mark("answer.create.begin video=$videoEnabled remoteHasVideo=$remoteOfferHasVideo")
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(MediaConstraints.KeyValuePair(
                "OfferToReceiveVideo",
                if (videoEnabled || remoteOfferHasVideo) "true" else "false",
            ))
        }
        peer.createAnswer(VaskRTCSignalingCreateAnswerClosure2(this, peer), constraints)
}

/**
 * Answers the remote offer. When a video answer needs the local camera and its
 * track is not there yet, the preview is started and a background thread waits
 * up to [ANSWER_CAMERA_WAIT_MS] for the track before answering on the main
 * thread. `answerInFlight` keeps a second trigger from answering twice.
 */
internal fun VaskAndroidWebRTCCallService.scheduleAnswerWhenVideoReady() {
        val needsCapture = !answerSent && videoEnabled && VaskAndroidVideoCallPolicy.localVideoCaptureEnabled
        if (!needsCapture || localVideoTrack != null) {
            // No capture needed, or the camera track is already there.
            if (needsCapture && !answerInFlight.compareAndSet(false, true)) {
                breadcrumbs.mark("answer.wait_camera.already_waiting")
                return
            }
            createAnswer()
            return
        }
        // Start the camera and wait for its track.
        if (!answerInFlight.compareAndSet(false, true)) {
            breadcrumbs.mark("answer.wait_camera.already_waiting")
            return
        }
        breadcrumbs.mark("answer.wait_camera.begin")
        startCallPreview(true)
        val startedAt = System.currentTimeMillis()
        val waiter = Thread({
            // The thread polls every 50 ms for up to 2000 ms, about 40 polls. It answers even if
            // the track never arrives, so a missing camera only delays the answer.
            while (System.currentTimeMillis() - startedAt < ANSWER_CAMERA_WAIT_MS &&
                localVideoTrack == null
            ) {
                try {
                    Thread.sleep(50)
                } catch (_: InterruptedException) {
                    break
                }
            }
            breadcrumbs.mark(
                "answer.wait_camera.end waited=${System.currentTimeMillis() - startedAt}ms track=${localVideoTrack != null}"
            )
            // The answer is created on the main thread, not on the waiter thread.
            mainHandler.post { createAnswer() }
        }, "vask-answer-camera-wait")
        waiter.start()
}

internal fun VaskAndroidWebRTCCallService.flushPendingRemoteSignals() {
        if (pendingRemoteSignals.isEmpty()) return
        // The queue is copied and cleared before replay. If the peer is still null,
        // handleRemoteSignal queues items again, and they must not be re-read in the same loop.
        val pending = pendingRemoteSignals.toList()
        pendingRemoteSignals.clear()
        pending.forEach { (type, payload) -> handleRemoteSignal(type, payload) }
}

internal fun VaskAndroidWebRTCCallService.sendOfferSignal(payload: VaskWebRTCSignalPayload, reason: String) {
        onSignal?.invoke("offer", payload)
        breadcrumbs.mark("offer.signal.$reason")
}

internal fun VaskAndroidWebRTCCallService.scheduleOfferResendWatchdog() {
        // Cancelling first means each new offer has at most the two retries it schedules itself.
        cancelOfferResendWatchdog()
        // Both delays are counted from now: the retries fire about 1.5 s and 3.5 s after
        // scheduling, not 3.5 s after the first retry.
        scheduleOfferResend(delayMs = 1_500L, reason = "retry_1500")
        scheduleOfferResend(delayMs = 3_500L, reason = "retry_3500")
}

internal fun VaskAndroidWebRTCCallService.scheduleOfferResend(delayMs: Long, reason: String) {
        lateinit var runnable: Runnable
        // A lateinit variable lets the runnable remove itself from the list once it has run.
        runnable = Runnable {
            offerResendRunnables.remove(runnable)
            resendOfferIfStillWaiting(reason)
        }
        offerResendRunnables.add(runnable)
        mainHandler.postDelayed(runnable, delayMs)
}

internal fun VaskAndroidWebRTCCallService.cancelOfferResendWatchdog() {
        for (runnable in offerResendRunnables) mainHandler.removeCallbacks(runnable)
        offerResendRunnables.clear()
}

internal fun VaskAndroidWebRTCCallService.resendOfferIfStillWaiting(reason: String) {
        val payload = lastLocalOfferPayload ?: run {
            breadcrumbs.mark("offer.resend.$reason.skipped_no_offer")
            return
        }
        // Resend only while the caller still waits for an answer
        // (HAVE_LOCAL_OFFER with an open peer); the local ICE candidates are
        // sent again as well.
        if (activeRole == Role.Caller && peerConnection != null && signalingState == "have_local_offer") {
            sendOfferSignal(payload, reason)
            // The ICE candidates are sent again with the offer, since the far side may have
            // dropped the first ones along with the offer.
            for (candidate in localIceCandidatePayloads) onSignal?.invoke("ice", candidate)
            breadcrumbs.mark("local_ice.resend_count_${localIceCandidatePayloads.size}")
            return
        }
        breadcrumbs.mark("offer.resend.$reason.skipped_state_${signalingState}")
}

// ── ICE Restart ─────────────────────────────────────────────────────────────

internal fun VaskAndroidWebRTCCallService.scheduleInitialIceCheckRestart() {
        if (callEnded || wasIceConnected || initialIceCheckScheduled) return
        // Only the caller triggers the initial ICE restart.
        if (activeRole != Role.Caller) {
            breadcrumbs.mark("ice_restart.skipped_role=$activeRole")
            return
        }
        initialIceCheckScheduled = true
        breadcrumbs.mark("ice_restart.initial_check_scheduled")
        // The flag is cleared before any check, so a later call can schedule a new check even when
        // this one does nothing.
        initialIceCheckRunnable = Runnable {
            initialIceCheckScheduled = false
            if (callEnded || wasIceConnected) return@Runnable
            if (iceConnectionState == "checking") {
                breadcrumbs.mark("ice_restart.initial_check_fired still=checking attempts=$iceRestartAttempts")
                scheduleIceRestart()
            }
        }
        mainHandler.postDelayed(initialIceCheckRunnable!!, ICE_INITIAL_CHECK_DELAY_MS)
}

internal fun VaskAndroidWebRTCCallService.scheduleIceRestart() {
        if (callEnded || iceRestartScheduled) return
        if (iceRestartAttempts >= ICE_RESTART_MAX_ATTEMPTS) return
        // Only the caller restarts ICE and re-offers.
        if (activeRole != Role.Caller) {
            breadcrumbs.mark("ice_restart.skipped_role=$activeRole")
            return
        }
        iceRestartScheduled = true
        reconnecting = true
        breadcrumbs.mark("ice_restart.scheduled attempts=${iceRestartAttempts + 1}")
        iceRestartRunnable = Runnable {
            iceRestartScheduled = false
            val peer = peerConnection ?: return@Runnable
            if (callEnded) return@Runnable
            // Attempts are counted when the restart runs, not when it is scheduled. A cancelled
            // restart uses up no attempt.
            iceRestartAttempts += 1
            breadcrumbs.mark("ice_restart.begin attempt=$iceRestartAttempts")
            // A failed restartIce is only logged. The offer is still created, since createOffer
            // checks the signaling state on its own.
            runCatching { peer.restartIce() }.onFailure {
                breadcrumbs.mark("ice_restart.restartIce.failed:${it.message ?: "unknown"}")
            }
            createOffer(reason = "ice_restart")
        }
        mainHandler.postDelayed(iceRestartRunnable!!, ICE_RESTART_DELAY_MS)
}

internal fun VaskAndroidWebRTCCallService.cancelIceRestart() {
        iceRestartRunnable?.let { mainHandler.removeCallbacks(it) }
        initialIceCheckRunnable?.let { mainHandler.removeCallbacks(it) }
        iceRestartRunnable = null
        iceRestartScheduled = false
        // Only iceRestartScheduled is reset here. initialIceCheckScheduled stays true after its
        // runnable is removed, so no new initial check is scheduled later.
        reconnecting = false
}

// ── Region-pin helpers ──────────────────────────────────────────────────────

internal fun VaskAndroidWebRTCCallService.noteRelayRegion(region: String?) {
        currentRelayRegion = region
        // A null region clears the current region but keeps the last known relayRegion.
        if (region != null) relayRegion = region
}

internal fun VaskAndroidWebRTCCallService.applyPinnedRegion(
        regionId: String,
        iceServers: List<VaskWebRTCIceServer>,
        force: Boolean = false,
    ) {
        if (callEnded) return
        // No-op – same region as currently in use.
        if (currentRelayRegion == regionId) {
            breadcrumbs.mark("region_pin.matches_current $regionId")
            return
        }
        val peer = peerConnection ?: return
        val currentState = peer.iceConnectionState()
        // Unless forced, keep a connected peer and only record the new region.
        if (!force && (currentState == PeerConnection.IceConnectionState.CONNECTED ||
                currentState == PeerConnection.IceConnectionState.COMPLETED)
        ) {
            currentRelayRegion = regionId
            relayRegion = regionId
            breadcrumbs.mark("region_pin.ignored_connected $regionId")
            return
        }
        if (regionPinRecreateInProgress) {
            breadcrumbs.mark("region_pin.recreate.already_in_progress $regionId")
            return
        }
        // The flag is set before the rebuild and cleared after it on both success and failure,
        // because runCatching catches the exceptions.
        regionPinRecreateInProgress = true
        // Pin the new region id right away so double-event races don't trigger
        // two recreates.
        currentRelayRegion = regionId
        relayRegion = regionId
        // Keep the previous host when no server has one.
        selectedTurnHost = iceServers.firstNotNullOfOrNull { it.host?.takeIf(String::isNotBlank) }
            ?: selectedTurnHost
        breadcrumbs.mark("region_pin.recreate.begin $regionId ice=${currentState.name.lowercase()}")
        runCatching {
            // Capture current tracks so they can be handed off to the new
            // PeerConnection without re-acquiring camera/mic devices.
            val factory = ensureFactory()
            localVideoTrack?.removeSink(localRenderer)
            screenVideoTrack?.removeSink(localRenderer)
            // Detach renderer sinks before tearing down.
            remoteVideoTrack?.removeSink(remoteRenderer)
            // The old peer is closed before the new one is built. If creation fails,
            // peerConnection still points at the closed peer.
            runCatching { peer.close() }

            val webRtcIceServers = iceServers.flatMap { server ->
                server.urls.map { url ->
                    PeerConnection.IceServer.builder(url)
                        .setUsername(server.username.orEmpty())
                        .setPassword(server.credential.orEmpty())
                        .createIceServer()
                }
            }
            val rebuiltConfig = PeerConnection.RTCConfiguration(webRtcIceServers).apply {
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                iceTransportsType = if (iceTransportPolicy == "relay") {
                    PeerConnection.IceTransportsType.RELAY
                } else PeerConnection.IceTransportsType.ALL
            }
            val rebuilt = factory.createPeerConnection(rebuiltConfig, observer())
                ?: throw IllegalStateException("region_pin_recreate_failed")
            peerConnection = rebuilt

            // Re-attach existing tracks (audio + video if video call).
            val negotiateVideo = videoEnabled && VaskAndroidVideoCallPolicy.webRtcVideoNegotiationEnabled
            localAudioTrack?.let { runCatching { rebuilt.addTrack(it, listOf("vask-call-${activeCallId ?: ""}")) } }
            // While screen sharing, re-attach the screen track as a send-only
            // transceiver.
            if (screenSharing) {
                val screen = screenVideoTrack
                if (screen != null) {
                    val transceiver = runCatching {
                        rebuilt.addTransceiver(
                            screen,
                            org.webrtc.RtpTransceiver.RtpTransceiverInit(
                                org.webrtc.RtpTransceiver.RtpTransceiverDirection.SEND_ONLY,
                                listOf("vask-call-${activeCallId ?: ""}"),
                            ),
                        )
                    }.getOrNull()
                    screenVideoTransceiver = transceiver
                }
            } else if (negotiateVideo && VaskAndroidVideoCallPolicy.localVideoCaptureEnabled) {
                localVideoTrack?.let { runCatching { rebuilt.addTrack(it, listOf("vask-video-${activeCallId ?: ""}")) } }
            }

            breadcrumbs.mark("region_pin.recreate.peer_rebuilt")

            // Caller is responsible for re-offering. If we are the caller,
            // create a fresh offer; the callee is expected to accept it and
            // produce a fresh answer.
            if (activeRole == Role.Caller && signalingState == "stable") {
                createOffer(reason = "region_pin")
            } else {
                breadcrumbs.mark("region_pin.recreate.waiting_role=$activeRole state=$signalingState")
                // If we're the caller still waiting for an answer, resend the
                // pending offer.
                if (activeRole == Role.Caller) {
                    resendOfferIfStillWaiting(reason = "region_pin")
                }
            }
        }.onFailure { throwable ->
            breadcrumbs.mark("region_pin.recreate.failed ${throwable.message ?: "unknown"}")
            lastError = "REGION_PIN_RECREATE_FAILED:${throwable.message}"
        }
        regionPinRecreateInProgress = false
}

/**
 * Opus FEC enforcement.
 *
 * Modifies the SDP to enable Opus in-band Forward Error Correction:
 * - Adds `useinbandfec=1` to the Opus fmtp line (a=fmtp:N ...)
 * - If no Opus fmtp line exists, adds one after the Opus rtpmap line
 */
internal fun enableOpusFec(sdp: String): String {
        val lines = sdp.split("\r\n")
        // Find Opus payload type
        val opusPt = lines.firstOrNull { it.startsWith("a=rtpmap:") && it.contains("opus", ignoreCase = true) }
            ?.let { it.substringAfter("a=rtpmap:").substringBefore(" ").trim() }
            ?: return sdp
        val result = mutableListOf<String>()
        // This is computed up front, so an fmtp line placed after the rtpmap line still stops a
        // second fmtp line from being inserted.
        var fmtpFound = lines.any { it.startsWith("a=fmtp:$opusPt") }
        for (line in lines) {
            // The prefix match "a=fmtp:$opusPt" also matches longer payload numbers. For example,
            // Opus type 11 matches "a=fmtp:111".
            if (line.startsWith("a=fmtp:$opusPt")) {
                fmtpFound = true
                result.add(
                    if (line.contains("useinbandfec")) {
                        // Replace or add useinbandfec=1
                        if (line.contains("useinbandfec=1")) line
                        else line.replace(Regex("useinbandfec=\\d"), "useinbandfec=1")
                    } else {
                        // Add useinbandfec=1 to existing fmtp line
                        "$line;useinbandfec=1"
                    }
                )
            } else {
                result.add(line)
                // Insert fmtp line right after the Opus rtpmap line
                if (!fmtpFound && line.startsWith("a=rtpmap:$opusPt")) {
                    result.add("a=fmtp:$opusPt useinbandfec=1")
                }
            }
        }
        // The SDP is split and joined on "\r\n". Input that uses bare "\n" stays as one line, so
        // no rtpmap prefix matches past its first line.
        return result.joinToString("\r\n")
}

/**
 * Moves the H264 payload types to the front of each `m=video` line's payload
 * list, keeping the order of the rest. Other lines are left unchanged; without
 * H264 the SDP comes back as it was.
 */
internal fun preferH264Codec(sdp: String): String {
    val lines = sdp.split("\r\n").toMutableList()
    val out = mutableListOf<String>()
    var i = 0
    while (i < lines.size) {
        val line = lines[i]
        if (line.startsWith("m=video")) {
            // Collect the a= lines that follow the m-line.
            val block = mutableListOf<String>()
            i++
            while (i < lines.size && lines[i].startsWith("a=")) {
                block.add(lines[i])
                i++
            }
            // m-line: "m=video 9 UDP/TLS/RTP/SAVPF 96 98 97 ..."
            val prefix = line.substringBefore("SAVPF")
            // Everything after the first "SAVPF" is taken as the payload list. An m-line without
            // that token yields the whole line as one entry, and the prefix then holds the whole
            // line too.
            val pts = line.substringAfter("SAVPF").trim().split(Regex("\\s+")).filter { it.isNotBlank() }
            // H264 payload types from a=rtpmap:N H264/90000 ...
            val h264Pts = block.filter { it.startsWith("a=rtpmap:") && it.contains("H264", ignoreCase = true) }
                .map { it.substringAfter("a=rtpmap:").substringBefore(" ") }
            if (h264Pts.isNotEmpty()) {
                // A payload type is listed at most once. H264 types keep their rtpmap order, and
                // the rest keep their m-line order.
                val reordered = (h264Pts + pts.filterNot { h264Pts.contains(it) })
                    .joinToString(" ")
                out.add(prefix + "SAVPF " + reordered)
            } else {
                out.add(line)
            }
            // Only the m-line is rewritten. The collected attribute lines come back unchanged and
            // in their original order.
            out.addAll(block)
        } else {
            out.add(line)
            i++
        }
    }
    return out.joinToString("\r\n")
}

/**
 * Re-attaches the remote screen transceiver's video track to `remoteRenderer`
 * when it differs from the current `remoteVideoTrack`, and re-installs the
 * frame monitor sink on the new track.
 */
internal fun VaskAndroidWebRTCCallService.reattachRemoteScreenTrackIfNew() {
    val transceiver = remoteScreenTransceiver ?: return
    val receiver = runCatching { transceiver.receiver }.getOrNull() ?: return
    val candidate = runCatching { receiver.track() as? VideoTrack }.getOrNull() ?: return
    // Reference equality is used, so the same track object is never attached twice.
    if (candidate === remoteVideoTrack) return

    // Detach from existing renderer if the track was previously attached.
    remoteVideoTrack?.let { existing ->
        runCatching { remoteRenderer?.let { existing.removeSink(it) } }
    }
    remoteVideoTrack = candidate
    // The counters are reset, so frame stalls are measured against the new track only.
    remoteFrameCount = 0L
    remoteLastFrameAtMs = System.currentTimeMillis()
    // Re-install the non-rendering frame monitor on the new track.
    remoteFrameMonitorSink?.let { runCatching { candidate.removeSink(it) } }
    val newSink = org.webrtc.VideoSink { _ ->
        remoteFrameCount += 1
        remoteLastFrameAtMs = System.currentTimeMillis()
    }
    remoteFrameMonitorSink = newSink
    candidate.addSink(newSink)
    remoteRenderer?.let { candidate.addSink(it) }
    breadcrumbs.mark("screenShare.remote.reattached")
}
