/*
 * Handles the created answer. On success it logs the video m-line directions, and on the first
 * answer per service it latches them together with the current video transceiver directions. It
 * then applies the answer locally through AnswerSetLocalObserver, which continues the flow. A null
 * description or a creation failure records lastError instead.
 */
package com.lorranex.android.call

import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

internal class VaskRTCSignalingCreateAnswerClosure2(
    private val service: VaskAndroidWebRTCCallService,
    private val peer: PeerConnection,
) : SimpleSdpObserver() {
    override fun onCreateSuccess(description: SessionDescription?) {
        service.breadcrumbs.mark("answer.create.success")
        if (description == null) {
            service.lastError = "ANDROID_WEBRTC_CREATE_ANSWER_EMPTY"
            service.breadcrumbs.mark("answer.create.empty")
            return
        }
        // Log the per-m-line directions (sendrecv/sendonly/recvonly) of the
        // video sections in the answer SDP.
        service.breadcrumbs.mark("answer.video_sections_${videoSectionDirections(description.description)}")
        // Latched only on the first answer: later answers still log their directions but leave
        // both fields unchanged.
        if (service.answerVideoSectionsLatch == null) {
            service.answerVideoSectionsLatch = videoSectionDirections(description.description)
            // Snapshot the video transceiver directions at the answer-create
            // latch point for post-mortem.
            service.videoTransceiverDirsAtAnswerLatch = peer.transceivers
                .filter { t ->
                    val isVideo = runCatching { t.sender.track()?.kind() }.getOrNull() == "video" ||
                        runCatching { t.receiver.track()?.kind() }.getOrNull() == "video"
                    isVideo
                }
                .joinToString(",") { t ->
                    runCatching { t.direction.name }.getOrElse { "?" }
                }
        }
        service.breadcrumbs.mark("answer.set_local.begin")
        // Applies a new SessionDescription with the same type and SDP. The observer also receives
        // the SDP text so it can signal it after success.
        peer.setLocalDescription(
            AnswerSetLocalObserver(service, answerSdp = description.description),
            SessionDescription(description.type, description.description),
        )
    }

    override fun onCreateFailure(error: String?) {
        service.lastError = "ANDROID_WEBRTC_CREATE_ANSWER_FAILED:${error ?: "unknown"}"
        service.breadcrumbs.mark("answer.create.failure")
        service.answerInFlight.set(false)
    }
}
