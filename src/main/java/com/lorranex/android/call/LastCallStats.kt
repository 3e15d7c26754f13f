/*
 * Carries call media counters for audio and video, inbound and outbound, plus a poll count.
 */
package com.lorranex.android.call

/**
 * Counters are nullable, so a missing value stays distinct from zero.
 */
data class LastCallStats(
    val outboundAudioPackets: Long?,
    val inboundAudioPackets: Long?,
    val outboundAudioBytes: Long?,
    val inboundAudioBytes: Long?,
    val outboundVideoPackets: Long?,
    val inboundVideoPackets: Long?,
    val outboundVideoBytes: Long?,
    val inboundVideoBytes: Long?,
    val outboundVideoFrames: Long?,
    val inboundVideoFrames: Long?,
    val pollCount: Int
)
