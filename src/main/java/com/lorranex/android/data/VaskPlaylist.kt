/*
 * Playlist record: the id defaults to a random UUID, each timestamp defaults to its own
 * Instant.now() in ISO-8601 text, and the track list defaults to empty.
 */
package com.lorranex.android.data

import java.time.Instant
import java.util.UUID

data class VaskPlaylist(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val createdAt: String = Instant.now().toString(),
    val updatedAt: String = Instant.now().toString(),
    val trackRefs: List<VaskPlaylistTrackRef> = emptyList()
)
