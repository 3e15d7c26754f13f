/*
 * Pairs a VaskMediaItem with a chat name, usable only inside this file.
 */
package com.lorranex.android.media

private data class PlaylistTrack(
    val item: VaskMediaItem,
    val chatName: String
)
