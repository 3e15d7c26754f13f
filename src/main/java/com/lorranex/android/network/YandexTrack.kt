/*
 * Describes one track: a required path and name, nullable file and tag details, and a cover flag.
 * Only rootFolder has a default, which is null.
 */
package com.lorranex.android.network

data class YandexTrack(
    val path: String,
    val name: String,
    val folder: String?,
    val rootFolder: String? = null,
    val size: Long?,
    val modified: String?,
    val title: String?,
    val artist: String?,
    val album: String?,
    val genre: String?,
    val year: String?,
    val hasCover: Boolean,
)
