/*
 * Describes a URI with name, content type, nullable size and video flag.
 */
package com.lorranex.android.chat

import android.net.Uri

data class RecentAttachmentItem(
    val uri: Uri,
    val displayName: String,
    val contentType: String,
    val sizeBytes: Long?,
    val isVideo: Boolean,
)
