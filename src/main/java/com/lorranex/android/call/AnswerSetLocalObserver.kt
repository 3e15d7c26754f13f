/*
 * Handles the result of applying a locally created answer: success marks it sent, clears the
 * in-flight flag and hands the SDP to onSignal, while failure records lastError and clears the
 * flag.
 */
package com.lorranex.android.call

internal class AnswerSetLocalObserver(
    private val service: VaskAndroidWebRTCCallService,
    private val answerSdp: String,
) : SimpleSdpObserver() {
    override fun onSetSuccess() {
        service.breadcrumbs.mark("answer.set_local.success")
        service.answerSent = true
        // Cleared on both success and failure, so an answer attempt never leaves the flag set once
        // this observer fires.
        service.answerInFlight.set(false)
        service.reattachRemoteScreenTrackIfNew()
        service.onSignal?.invoke("answer", VaskWebRTCSignalPayload(sdp = answerSdp))
        service.breadcrumbs.mark("answer.signal.sent_callback")
        service.mainHandler.post { service.onLocalVideoTrackReady() }
    }

    override fun onSetFailure(error: String?) {
        service.lastError = "ANDROID_WEBRTC_SET_LOCAL_ANSWER_FAILED:${error ?: "unknown"}"
        service.breadcrumbs.mark("answer.set_local.failure")
        service.answerInFlight.set(false)
    }
}
