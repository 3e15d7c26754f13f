/*
 * Holds a chat ID and a message ID; two instances are equal only when both IDs match.
 */
package com.lorranex.android.data

data class VaskPlaylistTrackRef(
    val chatId: String,
    val messageId: String,
)
