package com.lorranex.android.media

/** Currently-playing metadata read from the page's media session. */
data class VaskWebMediaNowPlaying(
    val label: String,
    val artist: String,
    val artworkURL: String,
    val isPlaying: Boolean,
    val position: Double,
    val duration: Double,
)
