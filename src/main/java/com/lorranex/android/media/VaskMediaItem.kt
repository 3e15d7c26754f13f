/*
 * Immutable record of one playable entry tied to a message and chat, with optional library and
 * remote sources.
 */
package com.lorranex.android.media

data class VaskMediaItem(
    val uri: String?,
    val messageId: String,
    val chatId: String,
    val title: String,
    val subtitle: String,
    val avatarUri: String?,
    val isVoice: Boolean,
    val durationMs: Long = 0L,
    val libraryId: String? = null,
    val libraryFileName: String? = null,
    val remoteUrl: String? = null
)
