/*
 * Immutable track record; artist and album are its only nullable fields, and no field has a
 * default.
 */
package com.lorranex.android.data

data class VaskLibraryTrackDto(
    val id: String,
    val title: String,
    val artist: String?,
    val album: String?,
    val durationMs: Long,
    val fileName: String,
    val contentType: String,
    val source: String,
    val createdAt: String,
    val hasCover: Boolean
)
