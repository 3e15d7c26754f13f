package com.lorranex.android.network

/** Watch-history row — video + progress + channel. */
data class YoutubeWatchEntry(
    val videoId: String,
    val title: String,
    val channelName: String?,
    val channelId: String?,
    val durationSec: Int?,
    val positionSec: Int,
    val thumbnail: String?,
) {
    /** 0..1 progress; null when duration unknown/zero. */
    val fraction: Float?
        get() = durationSec?.takeIf { it > 0 }?.let { (positionSec.toFloat() / it).coerceIn(0f, 1f) }

    /** Worth resuming: started and not already ~finished. */
    val resumable: Boolean get() {
        // With no duration, only the 5-second start threshold applies.
        val d = durationSec ?: return positionSec > 5
        // Resumable from 6 seconds up to 16 seconds before the end. With d = 600, positions 6..584
        // qualify, and a video of 20 seconds or less never does.
        return positionSec > 5 && positionSec < d - 15
    }

    /** The same video as a search item, without duration text. */
    fun toSearchItem() = YoutubeSearchItem(
        videoId = videoId,
        title = title,
        author = channelName,
        durationText = null,
        thumbnail = thumbnail,
    )
}
