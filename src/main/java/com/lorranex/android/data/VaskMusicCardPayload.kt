/*
 * Holds a music card's path, title, artist and optional cover flag.
 */
package com.lorranex.android.data

data class VaskMusicCardPayload(
    val path: String,
    val title: String,
    val artist: String,
    val hasCover: Boolean?
)
