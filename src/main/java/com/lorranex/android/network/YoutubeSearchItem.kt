package com.lorranex.android.network

/** A video row. [author], [durationText] and [thumbnail] can be absent. */
data class YoutubeSearchItem(
    val videoId: String,
    val title: String,
    val author: String?,
    val durationText: String?,
    val thumbnail: String?,
)
