package com.lorranex.android.call

import org.webrtc.VideoSink

/**
 * Periodic stats poller. Runs every second while a peer connection exists,
 * logs audio packet counts + focus state + remote-video frame cadence, and
 * resets the remote video track when its frames stall.
 */
internal class VaskRTCStatsStartStatsPollingPollerClosure(
    private val service: VaskAndroidWebRTCCallService,
) : Runnable {
    override fun run() {
        val pc = service.peerConnection ?: return
        // Errors thrown synchronously by getStats are recorded in lastError. Failures inside the
        // async callback are not caught by this block.
        runCatching {
            pc.getStats { report ->
                service.statsPollCount += 1
                service.updateMediaStats(report)
                // Emit the stats.audio breadcrumb at a coarser cadence
                // (every 5 polls = ~5s) so the capture stays reviewable.
                if (service.statsPollCount % 5L == 1L) {
                    service.breadcrumbs.mark(
                        "stats.audio outSent=${service.outboundAudioPacketsSent} " +
                            "inRecv=${service.inboundAudioPacketsReceived} " +
                            "outBytes=${service.outboundAudioBytesSent} " +
                            "inBytes=${service.inboundAudioBytesReceived} " +
                            "focus=${service.audioFocusGranted}",
                    )
                    // Remote-video cadence: frame count and age of the last frame.
                    if (service.remoteFrameCount > 0L) {
                        val lastFrameAge = System.currentTimeMillis() - service.remoteLastFrameAtMs
                        service.breadcrumbs.mark(
                            "stats.remote_video frames=${service.remoteFrameCount} " +
                                "lastFrameAgeMs=$lastFrameAge",
                        )
                        // Stall watchdog: if the remote track has been silent
                        // for >800ms, disable the remote video track, detach
                        // its sinks and re-enable it after a short delay.
                        if (lastFrameAge > 800L) {
                            service.remoteFrameStallCount += 1
                            // Only attempt recovery after 2 consecutive stall
                            // checks, and at most 10 times.
                            if (service.remoteFrameStallCount >= 2 &&
                                service.remoteFrameRecoveryAttempts < 10
                            ) {
                                val attemptIndex = service.remoteFrameRecoveryAttempts + 1
                                service.remoteFrameRecoveryAttempts = attemptIndex
                                service.breadcrumbs.mark(
                                    "remote_video.stall_detected attempt=$attemptIndex " +
                                        "frames=${service.remoteFrameCount} ageMs=$lastFrameAge",
                                )
                                val track = service.remoteVideoTrack
                                val renderer = service.remoteRenderer
                                if (track != null) {
                                    // Disable the track, then re-enable it
                                    // after 500ms.
                                    track.setEnabled(false)
                                    // Remove BOTH the SurfaceViewRenderer and
                                    // the frame-monitor VideoSink from the
                                    // disabled track.
                                    service.remoteFrameMonitorSink?.let { sink ->
                                        runCatching { track.removeSink(sink) }
                                    }
                                    if (renderer != null) {
                                        runCatching { track.removeSink(renderer) }
                                    }
                                    // The closure captures this track and renderer. If the service
                                    // swaps tracks within the 500ms, the old track is re-enabled
                                    // and resubscribed, not the new one.
                                    service.mainHandler.postDelayed(
                                        {
                                            track.setEnabled(true)
                                            // Re-register the frame sink so
                                            // subsequent frames continue
                                            // ticking the remoteFrameCount.
                                            val monitor = VideoSink { _ ->
                                                service.remoteFrameCount += 1
                                                service.remoteLastFrameAtMs = System.currentTimeMillis()
                                            }
                                            service.remoteFrameMonitorSink = monitor
                                            track.addSink(monitor)
                                            if (renderer != null) {
                                                track.addSink(renderer)
                                            }
                                            service.breadcrumbs.mark(
                                                "remote_video.stall_recovery " +
                                                    "decoder_reset complete",
                                            )
                                        },
                                        500,
                                    )
                                }
                                // Reset the stall counter so a new attempt
                                // needs two more consecutive stall checks.
                                service.remoteFrameStallCount = 0
                            }
                        } else {
                            if (service.remoteFrameStallCount > 0) {
                                // Stall recovered without a reset — log
                                // for post-mortem visibility.
                                service.breadcrumbs.mark(
                                    "remote_video.stall_recovered frames=" +
                                        "${service.remoteFrameCount} ageMs=$lastFrameAge",
                                )
                            }
                            // Any check with fresh frames clears the streak, so stalls must be
                            // back-to-back checks to trigger recovery.
                            service.remoteFrameStallCount = 0
                        }
                    }
                }
            }
        }.onFailure { error ->
            service.lastError = "ANDROID_WEBRTC_STATS_FAILED:${error.message ?: error.javaClass.simpleName}"
        }
        // The poller reschedules itself only while a peer connection exists. Once it is cleared,
        // the loop ends after this run. A second start would run two loops in parallel.
        if (service.peerConnection != null) {
            service.mainHandler.postDelayed(this, 1000L)
        }
    }
}
