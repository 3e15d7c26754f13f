package com.lorranex.android.network

/**
 * Full video detail: metadata, available formats and related items.
 */
data class YoutubeVideoInfo(
    val videoId: String,
    val title: String,
    val author: String?,
    val durationSeconds: Double?,
    val thumbnail: String?,
    val formats: List<YoutubeFormat>,
    val related: List<YoutubeSearchItem>,
    val description: String? = null,
    val viewCount: Long? = null,
    val uploadDate: String? = null,
    val subscriberCount: Long? = null,
)
