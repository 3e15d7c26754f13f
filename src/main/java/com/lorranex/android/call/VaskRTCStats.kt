package com.lorranex.android.call

import org.webrtc.RTCStats
import org.webrtc.RTCStatsReport

/**
 * Starts the once-a-second stats poller; it reschedules itself while a peer connection exists.
 * stop() ends it through stopStatsPolling().
 */
internal fun VaskAndroidWebRTCCallService.startStatsPolling() {
    val poller = VaskRTCStatsStartStatsPollingPollerClosure(this)
    statsPollRunnable = poller
    mainHandler.postDelayed(poller, 1000L)
}

internal fun VaskAndroidWebRTCCallService.stopStatsPolling() {
    statsPollRunnable?.let { mainHandler.removeCallbacks(it) }
    statsPollRunnable = null
}

/**
 * Copies the media counters of one stats report onto the service: the selected candidate pair
 * (RTT, candidate type and protocol), inbound and outbound audio and video RTP counters, and the
 * screen-share sender's counters. Fields missing from the report keep their previous values.
 */
internal fun VaskAndroidWebRTCCallService.updateMediaStats(report: RTCStatsReport) {
    val stats = report.statsMap
    // The transport names the selected pair; without it, a nominated succeeded pair is used.
    val selectedPairId = stats.values
        .firstOrNull { it.type == "transport" }
        ?.members?.get("selectedCandidatePairId") as? String
    val pair = selectedPairId?.let { stats[it] }
        ?: stats.values.firstOrNull {
            it.type == "candidate-pair" && it.members["state"] == "succeeded" && it.members["nominated"] == true
        }
    if (pair != null) {
        (pair.members["currentRoundTripTime"] as? Number)?.toDouble()?.let { rttSeconds ->
            val rttMs = rttSeconds * 1000.0
            rttMsCurrent = rttMs
            rttMinMs = rttMinMs?.let { minOf(it, rttMs) } ?: rttMs
            rttMaxMs = rttMaxMs?.let { maxOf(it, rttMs) } ?: rttMs
            rttSumMs += rttMs
            rttSampleCount += 1
        }
        val local = (pair.members["localCandidateId"] as? String)?.let { stats[it] }
        if (local != null) {
            (local.members["candidateType"] as? String)?.let { selectedCandidateType = it.lowercase() }
            (local.members["protocol"] as? String)?.lowercase()
                ?.takeIf { it == "udp" || it == "tcp" }
                ?.let { selectedCandidateProtocol = it }
        }
    }
    val screenTrackId = runCatching { screenVideoTrack?.id() }.getOrNull()
    for (entry in stats.values) {
        val kind = (entry.members["kind"] ?: entry.members["mediaType"]) as? String
        when (entry.type) {
            "inbound-rtp" -> if (kind == "audio") {
                entry.members["packetsReceived"].asLongOrNull()?.let { inboundAudioPacketsReceived = it }
                entry.members["bytesReceived"].asLongOrNull()?.let { inboundAudioBytesReceived = it }
                entry.members["packetsLost"].asLongOrNull()?.let { audioPacketsLost = it }
                (entry.members["jitter"] as? Number)?.toDouble()?.let { audioJitterMs = it * 1000.0 }
            } else if (kind == "video") {
                entry.members["packetsReceived"].asLongOrNull()?.let { inboundVideoPacketsReceived = it }
                entry.members["bytesReceived"].asLongOrNull()?.let { inboundVideoBytesReceived = it }
                entry.members["framesDecoded"].asLongOrNull()?.let { inboundVideoFramesDecoded = it }
            }
            "outbound-rtp" -> if (kind == "audio") {
                entry.members["packetsSent"].asLongOrNull()?.let { outboundAudioPacketsSent = it }
                entry.members["bytesSent"].asLongOrNull()?.let { outboundAudioBytesSent = it }
            } else if (kind == "video") {
                if (screenTrackId != null && mediaSourceTrackId(stats, entry) == screenTrackId) {
                    entry.members["framesEncoded"].asLongOrNull()?.let { screenShareOutboundFramesEncoded = it }
                    entry.members["packetsSent"].asLongOrNull()?.let { screenShareOutboundPacketsSent = it }
                    entry.members["bytesSent"].asLongOrNull()?.let { screenShareOutboundBytesSent = it }
                } else {
                    entry.members["framesEncoded"].asLongOrNull()?.let { outboundVideoFramesEncoded = it }
                    entry.members["packetsSent"].asLongOrNull()?.let { outboundVideoPacketsSent = it }
                    entry.members["bytesSent"].asLongOrNull()?.let { outboundVideoBytesSent = it }
                }
            }
        }
    }
}

/** The track id behind an outbound RTP entry, read through its media-source entry. */
private fun mediaSourceTrackId(stats: Map<String, RTCStats>, outbound: RTCStats): String? {
    val sourceId = outbound.members["mediaSourceId"] as? String ?: return null
    return stats[sourceId]?.members?.get("trackIdentifier") as? String
}
