/*
 * Holds a URI with display name and content type, none nullable.
 */
package com.lorranex.android.chat

import android.net.Uri

data class PendingChatAttachment(
    val uri: Uri,
    val displayName: String,
    val contentType: String,
)
