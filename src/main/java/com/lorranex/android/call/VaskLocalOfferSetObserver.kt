/*
 * Runs after a local offer has been applied. On success it caches and sends the payload, then arms
 * the offer resend watchdog. For reasons starting with screen_share it first starts the screen
 * capturer and raises the screen sender's encoding limits. Failure only records lastError and a
 * breadcrumb, so no signal is sent and no watchdog is scheduled.
 */
package com.lorranex.android.call

import org.webrtc.SessionDescription

internal class VaskLocalOfferSetObserver(
    private val service: VaskAndroidWebRTCCallService,
    private val h264Description: SessionDescription,
    private val reason: String,
) : SimpleSdpObserver() {
    override fun onSetSuccess() {
        service.breadcrumbs.mark("offer.set_local.success")
        // Cache the locally-set offer payload on the service before sending it.
        val offerPayload = VaskWebRTCSignalPayload(sdp = h264Description.description)
        service.lastLocalOfferPayload = offerPayload
        service.sendOfferSignal(offerPayload, reason)
        // This is a prefix match, so any reason beginning with screen_share takes this branch, and
        // every other reason goes straight to the watchdog.
        if (reason.startsWith("screen_share")) {
            service.breadcrumbs.mark("screenShare.webrtc.offerSent")
            android.util.Log.d("VaskWebRTC", "screenShare: offer sent, starting capturer + BWE kick")
            // The capture size is the display's pixel size raised to at least 360x640, at 15 fps.
            // For example, a 320x480 display is captured at 360x640. Nothing is started when no
            // capturer is set.
            service.screenCapturer?.let { capturer ->
                capturer.startCapture(
                    service.context.resources.displayMetrics.widthPixels.coerceAtLeast(360),
                    service.context.resources.displayMetrics.heightPixels.coerceAtLeast(640),
                    15,
                )
                // Cleared only when a capturer existed and startCapture returned without throwing.
                service.screenShareProjectionErrorCode = null
                service.breadcrumbs.mark("screenShare.projection.captureStarted")
            }
            // BWE kick: explicitly set maxBitrateBps on the screen sender
            // immediately after the offer SDP is set-local.
            runCatching {
                val vt = service.screenVideoTransceiver
                // Prefers the transceiver's sender and falls back to the stored screen sender when
                // the transceiver or its sender is null.
                val sender = vt?.sender ?: service.screenVideoSender
                if (sender != null) {
                    val p = sender.parameters
                    // Only the first encoding is changed: a 5 Mbps cap, 15 fps to match the
                    // capture rate, and halved resolution. For example, a 1080x2400 capture is
                    // encoded at 540x1200.
                    if (p.encodings.isNotEmpty()) {
                        p.encodings[0].maxBitrateBps = 5_000_000
                        p.encodings[0].maxFramerate = 15
                        p.encodings[0].scaleResolutionDownBy = 2.0
                        sender.setParameters(p)
                        android.util.Log.d("VaskWebRTC", "screenShare: BWE kick applied maxBitrate=5000000")
                        service.breadcrumbs.mark("screenShare.webrtc.bweKickApplied")
                    } else {
                        android.util.Log.d("VaskWebRTC", "screenShare: BWE kick skipped — encodings empty")
                    }
                }
            }.onFailure { service.breadcrumbs.mark("screenShare.webrtc.bweKick.failure") }
        }
        // Scheduled for every reason, after any screen-share setup. Because runCatching above
        // absorbs exceptions from the sender parameters, the watchdog is still armed when they
        // fail.
        service.scheduleOfferResendWatchdog()
    }

    override fun onSetFailure(error: String?) {
        service.lastError = "ANDROID_WEBRTC_SET_LOCAL_OFFER_FAILED:${error ?: "unknown"}"
        service.breadcrumbs.mark("offer.set_local.failure")
    }
}
