/*
 * Drives screen sharing on a call by adding functions to VaskAndroidWebRTCCallService: it records
 * permission UI events, starts capture from a MediaProjection grant, and tears everything down.
 * Start checks for a peer connection and an active call, then waits for the foreground service. It
 * then builds a surface texture helper, a video source, a screen capturer, a track and a send-only
 * transceiver, and finally asks for a new offer. All these objects live in the service's screen*
 * fields and the screenSharing flag. stopScreenShare releases them and is reached on stop
 * requests, when the projection stops, and when start fails.
 */
package com.lorranex.android.call

import android.content.Intent
import android.media.projection.MediaProjection
import org.webrtc.CapturerObserver
import org.webrtc.RtpTransceiver
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoFrame

internal fun VaskAndroidWebRTCCallService.noteScreenShareUiVisible() {
    breadcrumbs.mark("screenShare.ui.buttonVisible")
}

/**
 * screenSharePermissionState is set to "prompt_begin" here and is later overwritten with "granted"
 * by startScreenShare or with an error code by noteScreenSharePermissionDenied.
 */
internal fun VaskAndroidWebRTCCallService.noteScreenSharePermissionPromptBegin() {
    screenSharePermissionState = "prompt_begin"
    breadcrumbs.mark("screenShare.ui.tap")
    breadcrumbs.mark("screenShare.permission.prompt.begin")
}

/**
 * Only the exact code "denied" gives the denied breadcrumb, and any other code is marked as
 * cancelled. The raw code is still stored and marked, so "timeout" yields "cancelled" and
 * "errorCode.timeout".
 */
internal fun VaskAndroidWebRTCCallService.noteScreenSharePermissionDenied(errorCode: String = "cancelled") {
    screenSharePermissionState = errorCode
    breadcrumbs.mark(if (errorCode == "denied") "screenShare.permission.denied" else "screenShare.permission.cancelled")
    breadcrumbs.mark("screenShare.permission.errorCode.$errorCode")
}

/**
 * A missing peer connection or call id fails before any state changes. A call while already
 * sharing returns success without building a second capturer. Any exception inside runCatching
 * becomes a failure, after cleanup with renegotiation turned off.
 */
internal fun VaskAndroidWebRTCCallService.startScreenShare(resultCode: Int, data: Intent): Result<Unit> {
    val connection = peerConnection ?: return Result.failure(IllegalStateException("screen_share_no_peer_connection"))
    val callId = activeCallId ?: return Result.failure(IllegalStateException("screen_share_no_active_call"))
    if (screenSharing) {
        breadcrumbs.mark("screenShare.projection.create.skipped_already_started")
        return Result.success(Unit)
    }
    return runCatching {
        screenSharePermissionState = "granted"
        screenShareLastError = null
        screenShareProjectionErrorCode = null
        screenShareForegroundServiceError = null
        breadcrumbs.mark("screenShare.permission.granted")
        breadcrumbs.mark("screenShare.foregroundService.start.begin")
        // The projection capture is built only after the foreground service is running. On failure
        // the service fields are filled in first, and then the throw sends control to onFailure,
        // which keeps the specific "foreground_service_failed" code.
        VaskScreenShareForegroundService.startAndWait(context).getOrElse { error ->
            screenShareForegroundServiceStarted = false
            screenShareForegroundServiceType = "none"
            screenShareForegroundServiceError = error.message ?: error.javaClass.simpleName
            screenShareProjectionErrorCode = "foreground_service_failed"
            breadcrumbs.mark("screenShare.foregroundService.start.failure")
            throw IllegalStateException(screenShareForegroundServiceError ?: "foreground_service_failed")
        }
        screenShareForegroundServiceStarted = true
        screenShareForegroundServiceType = "mediaProjection"
        breadcrumbs.mark("screenShare.foregroundService.start.success")
        breadcrumbs.mark("screenShare.projection.create.begin")

        // Records the audio route before capture begins, so that stopScreenShare can restore it.
        captureScreenShareAudioRouteBefore()
        val factory = ensureFactory()
        // The helper must exist before capturer.initialize, which receives it below.
        screenSurfaceTextureHelper = SurfaceTextureHelper.create("VaskAndroidScreenShare", eglBase.eglBaseContext)
        breadcrumbs.mark("screenShare.webrtc.sourceCreated")
        // The true argument marks this source as a screencast in WebRTC.
        screenVideoSource = factory.createVideoSource(true)
        // When the system ends the projection, stopScreenShare runs with its default
        // renegotiation, so an offer follows if signaling is stable.
        val capturer = ScreenCapturerAndroid(data, object : MediaProjection.Callback() {
            override fun onStop() {
                breadcrumbs.mark("screenShare.projection.stopped")
                stopScreenShare()
            }
        })
        screenCapturer = capturer
        // The non-null assertion relies on the assignment two steps above.
        val realObserver = screenVideoSource!!.capturerObserver
        // Forwards to the source's observer while tracking capture state and frame timing.
        val observer = object : CapturerObserver {
            override fun onCapturerStarted(success: Boolean) {
                realObserver.onCapturerStarted(success)
                screenShareProjectionStarted = success
                breadcrumbs.mark(if (success) "screenShare.projection.started" else "screenShare.projection.create.failure")
            }

            override fun onCapturerStopped() {
                realObserver.onCapturerStopped()
                screenShareProjectionStarted = false
                breadcrumbs.mark("screenShare.projection.stopped")
            }

            override fun onFrameCaptured(frame: VideoFrame?) {
                if (frame != null) {
                    val now = System.currentTimeMillis()
                    // A frame count of zero marks the first frame, so only that frame sets
                    // screenShareFirstFrameAtMs.
                    if (screenShareFrameCount == 0L) {
                        screenShareFirstFrameAtMs = now
                        breadcrumbs.mark("screenShare.projection.firstFrameAt")
                    }
                    screenShareFrameCount += 1L
                    screenShareLastFrameAtMs = now
                }
                // Frames are forwarded even when null, and only after they are counted.
                realObserver.onFrameCaptured(frame)
            }
        }
        capturer.initialize(screenSurfaceTextureHelper, context, observer)
        val metrics = context.resources.displayMetrics
        val width = metrics.widthPixels.coerceAtLeast(360)
        val height = metrics.heightPixels.coerceAtLeast(640)
        breadcrumbs.mark("screenShare.projection.create.success")
        // The track id carries the call id, so call 42 gives "vask-screen-42".
        val track = factory.createVideoTrack("vask-screen-${callId}", screenVideoSource)
        track.setEnabled(true)
        screenVideoTrack = track
        localRenderer?.let { renderer -> track.addSink(renderer) }
        breadcrumbs.mark("screenShare.webrtc.trackCreated")

        // A transceiver left by an earlier share, which stopScreenShare set to INACTIVE with no
        // track, is reused. The track is reattached and the direction set back to SEND_ONLY, and
        // each step's failure is swallowed separately.
        val existingTransceiver = screenVideoTransceiver
        if (existingTransceiver != null) {
            runCatching { existingTransceiver.sender.setTrack(track, false) }
            runCatching { existingTransceiver.direction = RtpTransceiver.RtpTransceiverDirection.SEND_ONLY }
            screenVideoSender = existingTransceiver.sender
            breadcrumbs.mark("screenShare.webrtc.transceiverReused")
        } else {
            // A new transceiver uses the stream id "vask-call-<callId>". A null result leaves
            // screenVideoSender null, and that is reported below.
            val transceiver = connection.addTransceiver(
                track,
                RtpTransceiver.RtpTransceiverInit(
                    RtpTransceiver.RtpTransceiverDirection.SEND_ONLY,
                    listOf("vask-call-$callId"),
                ),
            )
            screenVideoTransceiver = transceiver
            screenVideoSender = transceiver?.sender
            breadcrumbs.mark(if (transceiver != null) "screenShare.webrtc.transceiverCreated" else "screenShare.webrtc.transceiverCreate.failure")
        }
        breadcrumbs.mark(if (screenVideoSender != null) "screenShare.webrtc.transceiverAdded" else "screenShare.webrtc.senderReplaceTrack.failure")
        // The sharing flags are set only after every object is wired, and then an offer
        // renegotiates the added or reused sender.
        screenSharing = true
        videoEnabled = true
        screenShareAudioRouteDuring = currentAudioRouteLabel()
        breadcrumbs.mark("screenShare.audioRoute.during.${screenShareAudioRouteDuring ?: "unknown"}")
        breadcrumbs.mark("screenShare.webrtc.renegotiationNeeded")
        createOffer(reason = "screen_share")
    }.onFailure { error ->
        screenShareLastError = error.message ?: error.javaClass.simpleName
        // A code set earlier, such as the foreground service failure, is kept, and only otherwise
        // does the exception's class name fill it.
        if (screenShareProjectionErrorCode == null) {
            screenShareProjectionErrorCode = error.javaClass.simpleName
        }
        lastError = "ANDROID_SCREEN_SHARE_START_FAILED:${screenShareLastError ?: "unknown"}"
        breadcrumbs.mark("screenShare.projection.create.failure")
        breadcrumbs.mark("screenShare.projection.errorCode.${screenShareLastError ?: "unknown"}")
        stopScreenShare(requestRenegotiation = false)
    }
}

/**
 * Returns early only when nothing is left to release. The service's own isStarted check means a
 * running service is stopped even if the local flag says otherwise.
 */
internal fun VaskAndroidWebRTCCallService.stopScreenShare(requestRenegotiation: Boolean = true) {
    if (!screenSharing && screenCapturer == null && screenVideoTrack == null && !screenShareForegroundServiceStarted && !VaskScreenShareForegroundService.isStarted()) return
    breadcrumbs.mark("screenShare.stop.tap")
    breadcrumbs.mark("screenShare.stop.projectionStopRequested")
    screenSharing = false
    screenShareProjectionStarted = false
    // stopCapture is guarded against exceptions, so dispose and the rest of the teardown still
    // run.
    runCatching { screenCapturer?.stopCapture() }
    screenCapturer?.dispose()
    screenCapturer = null
    screenShareForegroundServiceStarted = false
    screenShareForegroundServiceType = "none"
    // The foreground service is stopped after capture ends.
    VaskScreenShareForegroundService.stop(context)
    breadcrumbs.mark("screenShare.stop.projectionStopped")
    screenVideoTrack?.let { track ->
        track.removeSink(localRenderer)
        track.dispose()
    }
    screenVideoTrack = null
    breadcrumbs.mark("screenShare.stop.trackStopped")
    // The transceiver is kept rather than removed. It is emptied and made INACTIVE so that the
    // next start can reuse it.
    screenVideoTransceiver?.let { transceiver ->
        runCatching { transceiver.sender.setTrack(null, false) }
        runCatching { transceiver.direction = RtpTransceiver.RtpTransceiverDirection.INACTIVE }
    }
    screenVideoSender = null
    breadcrumbs.mark("screenShare.stop.senderRestored")
    screenVideoSource?.dispose()
    screenVideoSource = null
    screenSurfaceTextureHelper?.dispose()
    screenSurfaceTextureHelper = null
    // The route in use when sharing ends is recorded before the saved route is restored.
    screenShareAudioRouteAfter = currentAudioRouteLabel()
    restoreScreenShareAudioRoute()
    breadcrumbs.mark("screenShare.stop.cameraRestore.skipped")
    if (peerConnection != null) {
        breadcrumbs.mark("screenShare.stop.callStillActive")
    }
    // An offer is made only when asked, while a connection exists and signaling is "stable".
    // Failure cleanup and other states send no offer.
    if (requestRenegotiation && peerConnection != null && signalingState == "stable") {
        breadcrumbs.mark("screenShare.webrtc.renegotiationNeeded")
        createOffer(reason = "screen_share_stop")
    }
}
