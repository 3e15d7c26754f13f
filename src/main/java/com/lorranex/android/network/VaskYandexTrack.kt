/*
 * One search result track; album, duration and cover may be absent.
 */
package com.lorranex.android.network

data class VaskYandexTrack(
    val id: String,
    val title: String,
    val artists: String,
    val album: String?,
    val durationSec: Int?,
    val coverUrl: String?,
)
