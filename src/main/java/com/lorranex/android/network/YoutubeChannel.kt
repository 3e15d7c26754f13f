/*
 * Value holder for a channel's id and title, with an optional handle and avatar URL.
 */
package com.lorranex.android.network

data class YoutubeChannel(
    val channelId: String,
    val title: String,
    val handle: String?,
    val avatarUrl: String?,
)
